package com.pelnorex.rccRed.show_contact;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.rc_object.PersonObj;

/**
 * Hands a person to the phone's own contacts app; the results come back to the calling
 * activity's onActivityResult under the RcEnum.ACTIVITY_RESULT_* request codes.
 */
public class SaveContactHelper {

	/**
	 * Opens the contacts app on a new contact filled with the person's name, phone, e-mail and
	 * position.
	 */
	public static void SaveNewContact(Activity activity, PersonObj person) {
		Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		// the name as the contact page shows it: name, surname, then the Chinese name
		String name = person.getName() + " " + person.getLastName() + " " + person.getChinName();
		intent.putExtra(ContactsContract.Intents.Insert.NAME, name.trim());
		intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, person.getDescription());
		putPhoneAndEmail(intent, person);
		activity.startActivityForResult(intent, RcEnum.ACTIVITY_RESULT_SAVE_NEW_CONTACT);
	}

	/**
	 * Lets the user pick an existing contact; the picked contact's Uri comes back in the result
	 * data and is passed on to SaveExistingContact.
	 */
	public static void SearchContact(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		activity.startActivityForResult(intent, RcEnum.ACTIVITY_RESULT_SEARCH_CONTACT);
	}

	/**
	 * Opens the picked contact for editing with the person's phone and e-mail added to it.
	 */
	public static void SaveExistingContact(Activity activity, PersonObj person, Uri contactUri) {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setDataAndType(contactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		putPhoneAndEmail(intent, person);
		// return to the caller once the edit is saved
		intent.putExtra("finishActivityOnSaveCompleted", true);
		activity.startActivityForResult(intent, RcEnum.ACTIVITY_RESULT_SAVE_EXISTING_CONTACT);
	}

	private static void putPhoneAndEmail(Intent intent, PersonObj person) {
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, person.getPhone());
		intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
				ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
		intent.putExtra(ContactsContract.Intents.Insert.EMAIL, person.getEmail());
		intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE,
				ContactsContract.CommonDataKinds.Email.TYPE_WORK);
	}
}
