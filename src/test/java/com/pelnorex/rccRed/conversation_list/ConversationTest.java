/*
 * Exercises chatting between the app, logged in as ME, and OTHER, whose side is played by calling
 * the app's own ConnectHelper and Encryption classes directly against the server. setUp starts a
 * fresh server, clears Decryption's static key, builds a Host, logs in with ContactListTest.login,
 * and then registers and activates OTHER; the tests rely on that order. Tests send from OTHER's
 * side with otherSends or SendMsg_ConnectTask, drive screens with Host's launch, step, until and
 * skip, and read the results from the conversation database, adapters, toasts, notifications and a
 * poll as OTHER. The camera and gallery apps are replaced by results handed back to the chat with
 * receiveResult.
 */
package com.pelnorex.rccRed.conversation_list;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnorex.rccRed.AsyncTask.SendMsg_ConnectTask;
import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.Host;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.connect_helper.ConnectHelper_SendOrRecieveMsg;
import com.pelnorex.rccRed.contact_list.ContactListForShare_Activity;
import com.pelnorex.rccRed.emoji.EmojiEditText;
import com.pelnorex.rccRed.emoji.EmojiSet;
import com.pelnorex.rccRed.emoji.EmojiTextView;
import com.pelnorex.rccRed.emoji.EmojiUtils;
import com.pelnorex.rccRed.encryption.Decryption;
import com.pelnorex.rccRed.encryption.Encryption;
import com.pelnorex.rccRed.gallery.MediaGallery_Fragment;
import com.pelnorex.rccRed.gallery.MediaGallery_FragmentActivity;
import com.pelnorex.rccRed.gallery.MediaList_Activity;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.MessageObj;
import com.pelnorex.rccRed.rc_object.PersonObj;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import static com.pelnorex.rccRed.contact_list.ContactListTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6-J13 and J21: chatting between the app, logged in as cfs.howl on the default phone, and
 * cfs.chantm on a phone of his own, through the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Phone.class)
public class ConversationTest {
	/**
	 * The user setUp logs in as; public so that other tests can use the same login.
	 */
	public static final String ME = "cfs.howl";
	/**
	 * SMILE is an emoji in its tag form; the tests expect this form in stored content and the
	 * emoji's character on the wire.
	 */
	static final String OTHER = "cfs.chantm", SMILE = "<img src=\"e415\"/>";
	/** The other's phone. The app decrypts message bodies with its own device's key (its IMEI), so this phone has the same IMEI and the app's ConnectHelper can read for it. */
	static final String OTHER_UDID = "454009876543210" + Host.Phone.IMEI;
	Host host;
	MainApplication app;
	/**
	 * Real time of the login, so receivedByPollingShownCountedAndRead can wait out whatever is
	 * left of the 10 s after it.
	 */
	long loggedIn;

	@Before
	public void setUp() throws Exception {
		Host.freshServer();
		// the key is kept in a static field for the process; each test's app reads its phone again
		ReflectionHelpers.setStaticField(Decryption.class, "keyInString", null);
		// Built after the key is cleared, so this test's app reads the phone's identity again.
		host = new Host();
		app = (MainApplication) host.app;
		login(host, ME, "pass4567");
		loggedIn = System.currentTimeMillis();
		// Runs after ME's login; it also runs again whenever a test restarts the server, as
		// failedSendStaysNotSentAndResends does, since a fresh server has no record of OTHER.
		activateOther();
	}

	/** The other registers as staff on his phone and enters the code of his SMS, as his own app does. */
	static void activateOther() throws Exception {
		// Registers OTHER with OTHER_UDID as his device; call encrypts the query with the app's
		// Encryption before putting it in the URL.
		call("http://mapp.registration.example:20001/rccRest/registerstaff?data=", "isStaff=true&un=" + OTHER + "&pw=pass1234&devicetoken=&udid=" + OTHER_UDID);
		// The activation code is read from the server object, then sent back in the same way.
		call("http://activation.example:20001/rccRest/activate?data=", "code=" + Host.server().activationCode(OTHER) + "&userid=" + OTHER);
	}

	static void call(String url, String data) throws Exception {
		// Appends the encrypted data to the URL and reads the whole body, so the request has
		// completed before the next call; the reply itself is ignored.
		try (InputStream in = new URL(url + Encryption.encrypt(data)).openStream()) {
			in.readAllBytes();
		}
	}

	/** The other sends text (emoji as tags) to the app's user, converted for the wire as SendMsg_ConnectTask does. */
	static void otherSends(String text) {
		String content = EmojiUtils.covertTags(text, EmojiSet.getEmojiScrs(), EmojiSet.getEmojiCharacters());
		// A fresh random message id, from OTHER to ME; a result above zero counts as sent.
		assertTrue(ConnectHelper_SendOrRecieveMsg.sendMsg(UUID.randomUUID().toString(), OTHER, ME, content, 2) > 0);
	}

	/** What a poll of the server gives the user on the phone now. */
	static List<MessageObj> poll(String user, String udid) {
		ArrayList<MessageObj> msgs = new ArrayList<>();
		// Fills msgs in place; the assertion fails the test if the poll itself fails, so an empty
		// list means no messages rather than an error.
		assertTrue(ConnectHelper_SendOrRecieveMsg.receiveMsg(user, udid, null, "(null)", msgs));
		return msgs;
	}

	List<MessageObj> stored(String contact) {
		// Up to 100 messages with this contact from the app's conversation database, starting at
		// 0; the tests take get(0) as the first one stored.
		return app.getConversationDBHelper().getMsgArrayByID(contact, 0, 100);
	}

	Conversation_Activity chat(String contact) throws Exception {
		// Launched directly with the contact's id and a display name; Host.launch returns the
		// activity once it is set up.
		return host.launch(new Intent(host.app, Conversation_Activity.class).putExtra(RcEnum.INTENT_EXTRA_RECEIVER_ID, contact)
				.putExtra(RcEnum.INTENT_EXTRA_CONTACT_PERSON_NAME, "Tai Man Chan"));
	}

	/** A photo in the phone's storage, size w x h. */
	static File photo(String dir, int w, int h) throws Exception {
		// A random file name, so photos from different calls and tests never overwrite each other.
		File file = new File(dir, UUID.randomUUID() + ".jpg");
		file.getParentFile().mkdirs();
		// A new BufferedImage is all zeros, so this is a black JPEG; the tests check only its
		// width.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	static int width(File image) throws Exception {
		return ImageIO.read(image).getWidth();
	}

	/** The row views the list shows now. */
	static List<View> shown(ListView list) {
		// Only the children attached now, that is the rows laid out, not every item in the
		// adapter.
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
		return rows;
	}

	/** Long-presses the chat's message at index i and picks the menu item. */
	static void longPress(ListActivity chat, int i, int item) {
		ListView list = chat.getListView();
		// The chat list has header views, so the message index is shifted by their count; with one
		// header, message 0 is at position 1.
		int position = i + list.getHeaderViewsCount();
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Finds the entry by its text rather than a fixed position; if the text is missing,
		// indexOf gives -1.
		shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(chat.getString(item)));
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void receivedByPollingShownCountedAndRead() throws Exception {
		// Sent before the tab opens, so the message waits on the server until the app polls.
		otherSends("Hi " + SMILE);
		StarredConversationList_Activity list = (StarredConversationList_Activity) host.tab(0);
		// the service polls on its alarm, but no sooner than 10 s of real time after the last poll
		host.run(10500 - (System.currentTimeMillis() - loggedIn));
		// Then moves the device clock forward so the service's alarm comes due; Host.step fires
		// alarms that are due and starts the services the app asks for.
		host.skip(Duration.ofSeconds(10));
		// The unread count reaching 1 shows that the poll stored the message.
		assertTrue(host.until(() -> app.getLastMsgNoOfUnread() == 1, 10000));
		MessageObj msg = stored(OTHER).get(0);
		assertEquals("Hi " + SMILE, msg.getContent());
		// Status 4 is what the test expects for the received, unread message; after the chat has
		// been opened below, it expects 3.
		assertEquals(4, msg.getStatus());
		// acknowledged: a later poll no longer returns it
		assertTrue(host.until(() -> poll(ME, app.getUUID()).isEmpty(), 10000));

		ListView rows = list.findViewById(R.id.lv_traditionalList);
		// Builds row 0 fresh from the adapter rather than reading a laid-out child.
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("1", text(row, R.id.conversation_list_row_Unread_TV));
		assertEquals("陳大文", text(row, R.id.conversation_list_row_ChinName));
		ListView options = list.findViewById(R.id.lv_priorityList);
		// The priority list's first row, Unread, shows the same count of 1.
		assertEquals("1", text(options.getAdapter().getView(0, null, options), R.conversation_list_row.Unread));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looked up by the id the app posts its notification under; the expected text is the count
		// placed between two string resources.
		Notification notification = shadowOf(notifications).getNotification(20110802);
		assertEquals(app.getString(R.string.you_have) + 1 + app.getString(R.string.new_message), shadowOf(notification).getContentText().toString());

		// reading it: the row opens the chat, which marks it read
		rows.performItemClick(row, 0, 0);
		// Waits for both conditions: the chat is in front, and the unread count is back to 0.
		assertTrue(host.until(() -> host.top() instanceof Conversation_Activity && app.getLastMsgNoOfUnread() == 0, 10000));
		assertEquals(3, stored(OTHER).get(0).getStatus());
		// Back finishes the chat; Host.step then destroys it and resumes the tab activity below,
		// whose shown tab is the conversation list.
		host.top().onBackPressed();
		assertTrue(host.until(() -> host.top() instanceof StarredConversationList_Activity, 5000));
		rows = host.top().findViewById(R.id.lv_traditionalList);
		// After reading, the unread badge is hidden but keeps its space: INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.conversation_list_row_Unread_TV).getVisibility());
	}

	@Test
	public void textWithImgTagsShown() throws Exception {
		// an img tag that is no emoji, beside an emoji
		otherSends("see <img src=\"logo.png\"/> " + SMILE);
		Conversation_Activity chat = chat(OTHER);
		List<ImageSpan[]> spans = new ArrayList<>();
		// Retried on each step, so spans is cleared first and holds only the rows shown now; the
		// wait ends when exactly one text bubble is shown.
		assertTrue(host.until(() -> {
			spans.clear();
			for (View row : shown(chat.getListView())) {
				TextView bubble = row.findViewById(R.id.BubbleRow_MsgContentTV);
				// Each bubble's image spans, in text order, so index 0 is the non-emoji tag and
				// index 1 is the emoji.
				if (bubble != null) spans.add(((Spanned) bubble.getText()).getSpans(0, bubble.length(), ImageSpan.class));
			}
			return spans.size() == 1;
		}, 10000));
		assertEquals("logo.png", spans.get(0)[0].getSource());
		assertEquals("e415", spans.get(0)[1].getSource());

		// a message whose text holds an emoji character shows the emoji's image
		MessageObj msg = new MessageObj();
		// Built by hand rather than received: the content holds the first emoji character itself,
		// and the view is expected to show the e415 image for it.
		msg.setContent("hi " + EmojiSet.getEmojiCharacters().get(0));
		msg.setHasEmoji(true);
		EmojiTextView view = new EmojiTextView(chat);
		view.setEmojiText(msg);
		assertEquals("e415", ((Spanned) view.getText()).getSpans(0, view.length(), ImageSpan.class)[0].getSource());
	}

	@Test
	public void failedSendStaysNotSentAndResends() throws Exception {
		// Stopped before the chat opens, so the send has no server to reach.
		Host.server().stop();
		Conversation_Activity chat = chat(OTHER);
		((EditText) chat.findViewById(R.id.conversation_EditText)).setText("Hello " + SMILE);
		chat.findViewById(R.id.conversation_EnterBtn).performClick();
		// Waits up to 15 s for status 0 on the failed message.
		assertTrue(host.until(() -> stored(OTHER).get(0).getStatus() == 0, 15000));
		MessageObj msg = stored(OTHER).get(0);
		assertEquals("Hello " + SMILE, msg.getContent());
		// The stored content keeps the emoji as its tag, with the emoji flag set.
		assertTrue(msg.getHasEmoji());

		// A fresh server has no record of OTHER, so he is registered and activated again before
		// the resend.
		Host.freshServer();
		activateOther();
		// Long-presses message 0 and picks the resend entry; the test then waits for status 2.
		longPress(chat, 0, R.string.builder_resend);
		assertTrue(host.until(() -> stored(OTHER).get(0).getStatus() == 2, 15000));
		List<MessageObj> received = poll(OTHER, OTHER_UDID);
		assertEquals(1, received.size());
		// On the wire, the tag has become the emoji's character.
		assertEquals("Hello " + EmojiSet.getEmojiCharacters().get(0), received.get(0).getContent());

		// an image to someone the server doesn't know is uploaded, but not sent
		Conversation_Activity nobody = chat("cfs.nobody");
		// Calls the chat's method with a file path directly, skipping the picker and the preview
		// dialog.
		nobody.sendImageAfterUserApproved(photo(Environment.getExternalStorageDirectory() + "/DCIM", 40, 30).getPath());
		// Waits for the status to move off 1, then requires 0 for this unknown receiver.
		assertTrue(host.until(() -> stored("cfs.nobody").get(0).getStatus() != 1, 15000));
		assertEquals(0, stored("cfs.nobody").get(0).getStatus());
	}

	@Test
	public void imageArrivesWithThumbnailOpensFullSizeAndIsInMediaList() throws Exception {
		// the other's phone sends a photo from its gallery
		MessageObj msg = new MessageObj();
		msg.setMsgID(UUID.randomUUID().toString());
		msg.setSenderID(OTHER);
		msg.setReceiverID(ME);
		msg.setContent(photo(Environment.getExternalStorageDirectory() + "/DCIM", 240, 160).getPath());
		msg.setIsImage(true);
		msg.setSendType((short) 2);
		msg.setSendOrRevTime(new Date());
		// Runs the app's own send task on OTHER's behalf, from a local file path; the task updates
		// msg itself, which the wait below watches.
		new SendMsg_ConnectTask(app, SendMsg_ConnectTask.TASK_SEND_IMAGE, msg, -1, app.getConversationDBHelper()).execute();
		assertTrue(host.until(() -> msg.getStatus() == 2, 15000));

		// the chat fetches it on opening and shows its thumbnail
		Conversation_Activity chat = chat(OTHER);
		// Opening the chat fetches the message from the server into the database.
		assertTrue(host.until(() -> stored(OTHER).size() == 1, 10000));
		String url = stored(OTHER).get(0).getContent();
		// The stored content is now the server's image URL rather than the sender's path; url is
		// the assertion's message if it fails.
		assertTrue(url, url.startsWith("http://media.host.example:20001/fileservice/ImageStore/"));
		// The file name after the last slash; the thumbnail and the full-size copy are both
		// checked under this name.
		String name = url.substring(url.lastIndexOf('/') + 1);
		List<ImageView> images = new ArrayList<>();
		assertTrue(host.until(() -> {
			images.clear();
			for (View row : shown(chat.getListView())) {
				ImageView image = row.findViewById(R.id.BubbleRow_MsgContentImage);
				if (image != null && image.getDrawable() != null) images.add(image);
			}
			return images.size() == 1;
		}, 10000));
		// The thumbnail is 100 pixels wide, made from the 240 pixel photo.
		assertEquals(100, width(new File(Feeds.MSG_IMAGE_THUMBNAIL_PATH + name)));

		// a tap opens it full size
		images.get(0).performClick();
		assertTrue(host.until(() -> host.top() instanceof ImageView_Activity, 5000));
		File full = new File(Feeds.TAKE_PHOTO_DIRECTORY + name);
		WebView web = host.top().findViewById(R.id.image_view_WebView);
		assertTrue(host.until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000));
		// The viewer's page refers to the full-size file, which keeps the original 240 pixel
		// width.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(full.getPath()));
		assertEquals(240, width(full));

		// the media list of the chat's menu, then the gallery
		host.top().onBackPressed();
		assertTrue(host.until(() -> host.top() == chat, 5000));
		// Menu item 1 is expected to open the media list, as the wait below checks.
		shadowOf(chat).clickMenuItem(1);
		assertTrue(host.until(() -> host.top() instanceof MediaList_Activity, 5000));
		GridView grid = host.top().findViewById(R.mediaList.gv);
		// One image in the chat gives one grid cell.
		assertTrue(host.until(() -> grid.getAdapter().getCount() == 1, 5000));
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		assertTrue(host.until(() -> host.top() instanceof MediaGallery_FragmentActivity, 5000));
		Activity gallery = host.top();
		// The gallery's counter reads 1/1 for the single image.
		assertTrue(host.until(() -> text(gallery.getWindow().getDecorView(), R.mediaList.tv_ImageOrder).equals("1/1"), 5000));
		assertTrue(text(gallery.getWindow().getDecorView(), R.mediaList.tv_ImageDescription).startsWith("陳大文"));
		ImageView page = gallery.findViewById(R.mediaList.pager).findViewById(R.mediaList.iv);
		// The gallery page holds the full-size bitmap, 240 wide, not the thumbnail.
		assertEquals(240, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
	}

	/** An image the user sent to the other, stored with its thumbnail. */
	MessageObj storedImage() throws Exception {
		File image = photo(Environment.getExternalStorageDirectory() + "/DCIM", 240, 160);
		File thumbnail = new File(Feeds.MSG_IMAGE_THUMBNAIL_PATH + image.getName());
		thumbnail.getParentFile().mkdirs();
		// The thumbnail is written by hand at 100x66 under the photo's name, so screens that show
		// thumbnails find one.
		ImageIO.write(new BufferedImage(100, 66, BufferedImage.TYPE_INT_RGB), "jpg", thumbnail);
		MessageObj msg = new MessageObj();
		msg.setMsgID(UUID.randomUUID().toString());
		msg.setSenderID(ME);
		msg.setReceiverID(OTHER);
		msg.setContent(image.getPath());
		msg.setIsImage(true);
		msg.setStatus((short) 2);
		msg.setSendOrRevTime(new Date());
		// Inserted straight into the conversation database; nothing is sent.
		app.getConversationDBHelper().insertMsgIntoDb(msg, -1);
		return msg;
	}

	Intent gallery(MessageObj msg) {
		// Passes an empty message id when no message is given.
		return new Intent(app, MediaGallery_FragmentActivity.class).putExtra(RcEnum.INTENT_EXTRA_CONTACT_PERSON_ID, OTHER)
				.putExtra(RcEnum.INTENT_EXTRA_MESSAGE_ID, msg == null ? "" : msg.getMsgID());
	}

	@Test
	public void mediaListResumedWhileLoadingShowsEachImageOnce() throws Exception {
		storedImage();
		// Reads the app's private database field so that a transaction can be held open on it.
		SQLiteDatabase db = ReflectionHelpers.getField(app, "_dataBase");
		db.beginTransaction(); // the list's loading waits for the database
		Activity list = host.launch(new Intent(app, MediaList_Activity.class).putExtra(RcEnum.INTENT_EXTRA_CONTACT_PERSON_ID, OTHER));
		// left and returned to before the first loading ends
		host.stack.get(host.stack.size() - 1).controller.pause().resume();
		// The sleep lets both loads, the first one and the one started by the resume, reach the
		// database before the transaction ends; a single cell afterwards means the image was not
		// added twice.
		Thread.sleep(300);
		db.endTransaction();
		host.run(1000);
		assertEquals(1, ((GridView) list.findViewById(R.mediaList.gv)).getAdapter().getCount());
	}

	@Test
	public void galleryWithoutImagesLeftWhileLoadingAndReturnedTo() throws Exception {
		// no image in the chat: an empty gallery
		Activity empty = host.launch(gallery(null));
		// Assumes a latest dialog exists; the wait ends when the gallery's waiting dialog has
		// closed.
		assertTrue(host.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
		assertEquals("", text(empty.getWindow().getDecorView(), R.mediaList.tv_ImageOrder));
		// Finished and stepped so that Host removes it from the stack before the next launch.
		empty.finish();
		host.step();

		// left while its list loads: its waiting dialog goes with it
		MessageObj msg = storedImage();
		SQLiteDatabase db = ReflectionHelpers.getField(app, "_dataBase");
		db.beginTransaction();
		Activity left = host.launch(gallery(msg));
		Dialog waiting = ShadowDialog.getLatestDialog();
		// Finished while its load is still blocked on the transaction; Host.step destroys it, and
		// its waiting dialog has to be gone.
		left.finish();
		host.step();
		assertTrue(!waiting.isShowing());
		db.endTransaction();
		// Lets the blocked load complete after the activity is gone.
		host.run(500);

		// a page of the gallery keeps its image when the user leaves and comes back
		FragmentActivity shown = host.launch(gallery(msg));
		MediaGallery_Fragment page = MediaGallery_Fragment.create(msg);
		// The page fragment is added to the content view by hand; the controller then runs a full
		// stop and restart on the activity.
		shown.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		host.step();
		host.stack.get(host.stack.size() - 1).controller.pause().stop().restart().start().resume();
		ImageView image = page.getView().findViewById(R.mediaList.iv);
		// After the restart, the page's bitmap must still be usable, not recycled.
		assertTrue(!((BitmapDrawable) image.getDrawable()).getBitmap().isRecycled());
	}

	/** Opens the image viewer on url and gives the page it shows. */
	String viewImage(String url) throws Exception {
		WebView web = host.launch(new Intent(app, ImageView_Activity.class).putExtra(RcEnum.INTENT_EXTRA_URL, url)).findViewById(R.id.image_view_WebView);
		// The viewer loads its page as data; this waits until the WebView's shadow has recorded a
		// load.
		assertTrue(host.until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000));
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void imageViewer() throws Exception {
		// the first view fails, as the image is not on the server yet; later views download it
		String dir = Environment.getExternalStorageDirectory() + "/DCIM", name = UUID.randomUUID() + ".jpg", other = UUID.randomUUID() + ".jpg";
		String url = "http://media.host.example:20001/fileservice/ImageStore/", first = url + name, second = url + other;
		host.launch(new Intent(app, ImageView_Activity.class).putExtra(RcEnum.INTENT_EXTRA_URL, first));
		// Compared with the latest toast's text.
		assertTrue(host.until(() -> app.getString(R.string.image_is_not_found).equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Uploaded through the app's helper under the names used in the two URLs, so the later
		// views find them on the server.
		assertTrue(ConnectHelper_SendOrRecieveMsg.uploadImage(app, photo(dir, 40, 30).getPath(), name));
		assertTrue(ConnectHelper_SendOrRecieveMsg.uploadImage(app, photo(dir, 40, 30).getPath(), other));
		// Each view's page names the downloaded file under the photo directory.
		assertTrue(viewImage(first).contains(Feeds.TAKE_PHOTO_DIRECTORY + name));
		assertTrue(viewImage(second).contains(Feeds.TAKE_PHOTO_DIRECTORY + other));
		// each download's notification opens its own image
		List<String> opened = new ArrayList<>();
		for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			// The URL extra of each notification's pending intent; notifications without it are
			// skipped.
			String extra = shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(RcEnum.INTENT_EXTRA_URL);
			if (extra != null) opened.add(extra);
		}
		// Compared as sets: order is ignored, but each URL has to appear.
		assertEquals(new HashSet<>(Arrays.asList(first, second)), new HashSet<>(opened));

		// a progressive JPEG keeps its shape
		File progressive = new File(dir, UUID.randomUUID() + ".jpg");
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
		try (ImageOutputStream out = ImageIO.createImageOutputStream(progressive)) {
			writer.setOutput(out);
			// Written progressive, 200x100, a 2:1 shape.
			writer.write(null, new IIOImage(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), null, null), param);
		}
		// The page is expected to give WIDTH= and HEIGHT= values; 200 by 100 means the width
		// equals twice the height, within 0.01.
		Matcher size = Pattern.compile("WIDTH=(\\S+) HEIGHT=(\\S+)").matcher(viewImage(progressive.getPath()));
		assertTrue(size.find());
		assertEquals(Double.parseDouble(size.group(1)), 2 * Double.parseDouble(size.group(2)), 0.01);
	}

	@Test
	public void imageSentFromTheGallery() throws Exception {
		// a photo in the phone's media store, which the gallery app answers the chat's pick with
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The media store gives the inserted row a data path, read back below; the photo file is
		// then written at that path.
		Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Cursor stored = app.getContentResolver().query(picked, null, null, null, null);
		stored.moveToFirst();
		File photo = new File(stored.getString(stored.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
		stored.close();
		photo.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		Conversation_Activity chat = chat(OTHER);
		chat.findViewById(R.id.TitleBar_RightImageBtn).performClick();
		// Child 1 of the share-media panel starts the pick; Host.step puts the intent, which
		// leaves the app, into outside.
		chat.findViewById(R.id.conversation_sharemedia_layout).findViewById(1).performClick();
		host.step();
		// The first intent that left the app, the pick request the results are answered to.
		Intent pick = host.outside.get(0);
		// an answer naming no item in the store: nothing to preview
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 9999)));
		assertEquals(app.getString(R.string.image_is_not_found), ShadowToast.getTextOfLatestToast());
		// A result naming the inserted photo; the preview dialog's send button confirms it.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowDialog.getLatestDialog().findViewById(R.dialog.btn_Send).performClick();
		assertTrue(host.until(() -> stored(OTHER).size() == 1 && stored(OTHER).get(0).getStatus() == 2, 15000));
		// The stored content is the photo's file path.
		assertEquals(photo.getPath(), stored(OTHER).get(0).getContent());

		// the other's phone has it from the server
		List<MessageObj> received = poll(OTHER, OTHER_UDID);
		assertTrue(received.get(0).getContent().startsWith("http://media.host.example:20001/fileservice/ImageStore/"));
	}

	@Test
	public void photoTakenWithTheCamera() throws Exception {
		Conversation_Activity chat = chat(OTHER);
		// Looked up once and clicked three times below, each time after the panel is opened.
		View camera = chat.findViewById(R.id.conversation_sharemedia_layout).findViewById(0);
		chat.findViewById(R.id.TitleBar_RightImageBtn).performClick();
		camera.performClick();
		host.step();
		// outside keeps each outside request in order: index 0 here, then 1 and 2 below.
		Intent capture = host.outside.get(0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// A cancelled capture stores nothing.
		shadowOf(chat).receiveResult(capture, Activity.RESULT_CANCELED, null);
		host.run(500);
		assertEquals(0, stored(OTHER).size());

		// the camera writes its photo to the path that the app asked for
		chat.findViewById(R.id.TitleBar_RightImageBtn).performClick();
		camera.performClick();
		host.step();
		// The path the chat kept for the capture, read from its field, since no camera writes the
		// file here.
		File photo = new File((String) ReflectionHelpers.getField(chat, "curImageUri"));
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(chat).receiveResult(host.outside.get(1), Activity.RESULT_OK, null);
		assertTrue(host.until(() -> stored(OTHER).size() == 1 && stored(OTHER).get(0).getStatus() == 2, 15000));
		assertEquals(photo.getPath(), stored(OTHER).get(0).getContent());
		assertTrue(poll(OTHER, OTHER_UDID).get(0).getContent().startsWith("http://media.host.example:20001/fileservice/ImageStore/"));

		// the chat is recreated while the camera is in front
		chat.findViewById(R.id.TitleBar_RightImageBtn).performClick();
		camera.performClick();
		host.step();
		File again = new File((String) ReflectionHelpers.getField(chat, "curImageUri"));
		// Recreated while the capture is still out; the result then goes to the new activity from
		// top(), which has to still know the path.
		host.stack.get(host.stack.size() - 1).controller.recreate();
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", again);
		shadowOf(host.top()).receiveResult(host.outside.get(2), Activity.RESULT_OK, null);
		// The second stored message is at index 1.
		assertTrue(host.until(() -> stored(OTHER).size() == 2 && stored(OTHER).get(1).getStatus() == 2, 15000));
		assertEquals(again.getPath(), stored(OTHER).get(1).getContent());
	}

	@Test
	public void unreadAndImportantRows() throws Exception {
		otherSends("one");
		otherSends("two");
		StarredConversationList_Activity list = (StarredConversationList_Activity) host.tab(0);
		// The menu's refresh fetches both messages without waiting for the service's alarm.
		shadowOf(list).clickMenuItem(StarredConversationList_Activity.MENU_REFRESH);
		assertTrue(host.until(() -> app.getLastMsgNoOfUnread() == 2, 10000));
		// Option 0 opens the Unread list, which stays on the stack above the conversation list.
		assertEquals(Arrays.asList("one", "two"), starred(list, 0));

		Conversation_Activity chat = chat(OTHER);
		assertTrue(host.until(() -> chat.getListAdapter().getCount() == 2, 5000));
		// Marks message 1, "two", as important before going back.
		longPress(chat, 1, R.string.builder_setImportance);
		chat.onBackPressed();
		assertTrue(host.until(() -> host.top() instanceof StarredConversationList_Activity, 5000));
		// From the conversation list again, option 1 shows only the marked message.
		assertEquals(Arrays.asList("two"), starred(host.top(), 1));
		host.top().onBackPressed();
		assertTrue(host.until(() -> host.top() instanceof StarredConversationList_Activity, 5000));
		// The chat has been opened, so the Unread list is now empty.
		assertEquals(Arrays.asList(), starred(host.top(), 0));
	}

	/** The messages under a priority row of the conversation list (0 Unread, 1 Important). */
	List<String> starred(Activity list, int option) throws Exception {
		ListView options = list.findViewById(R.id.lv_priorityList);
		// Clicked by position with a null view; the id passed is the position too.
		options.performItemClick(null, option, option);
		assertTrue(host.until(() -> host.top() instanceof StarredConversation_Activity, 5000));
		ListAdapter rows = ((ListActivity) host.top()).getListAdapter();
		List<String> contents = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++) contents.add(((MessageObj) rows.getItem(i)).getContent());
		return contents;
	}

	@Test
	public void chatRefreshDeleteOneAndAll() throws Exception {
		Conversation_Activity chat = chat(OTHER);
		otherSends("one");
		otherSends("two");
		// The device clock moves 3 s before the refresh.
		host.skip(Duration.ofSeconds(3));
		// the menu's refresh fetches them and has the service poll again 10 s on
		shadowOf(chat).clickMenuItem(3);
		host.step();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The next alarm is exactly 10 s after the device's clock now; Host.step runs the looper
		// without moving that clock.
		assertEquals(SystemClock.elapsedRealtime() + 10000, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
		assertTrue(host.until(() -> chat.getListAdapter().getCount() == 2, 5000));

		// Removes the second message, "two".
		longPress(chat, 1, R.string.remove_message);
		assertEquals(1, stored(OTHER).size());
		assertEquals(1, chat.getListAdapter().getCount());
		// The contact's last-message summary falls back to the remaining message.
		assertEquals("one", app.getLastMsgByContactPersonID(OTHER).getDescription());

		// After menu item 5, the adapter, the database and the summary are all expected empty.
		shadowOf(chat).clickMenuItem(5);
		assertTrue(host.until(() -> chat.getListAdapter().getCount() == 0, 5000));
		assertEquals(0, stored(OTHER).size());
		assertEquals("", app.getLastMsgByContactPersonID(OTHER).getDescription());
	}

	@Test
	public void pollingRepeatsAgainAfterAChat() throws Exception {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// the poll's interval grows to 15 min, which then repeats
		for (int i = 0; i < 20; i++) host.skip(Duration.ofMinutes(15));
		assertEquals(900000, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());
		// a chat starts it over at 10 s; after it, it grows and repeats again
		Conversation_Activity chat = chat(OTHER);
		// Time passes while the chat is in front, then it is closed.
		host.skip(Duration.ofMinutes(15));
		chat.onBackPressed();
		assertTrue(host.until(() -> !(host.top() instanceof Conversation_Activity), 5000));
		for (int i = 0; i < 20; i++) host.skip(Duration.ofMinutes(15));
		assertEquals(900000, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void groupChatNotInTheContactsFetchesOnOpening() throws Exception {
		String group = "5d1a7f4e-3c2b-4a8e-9f10-2b6c1d0e7a01";
		// Sent by OTHER with the group id as the receiver.
		assertTrue(ConnectHelper_SendOrRecieveMsg.sendMsg(UUID.randomUUID().toString(), OTHER, group, "all here", 1) > 0);
		// Opened with the group flag for a group that is not among ME's contacts.
		Conversation_Activity chat = host.launch(new Intent(host.app, Conversation_Activity.class).putExtra(RcEnum.INTENT_EXTRA_RECEIVER_ID, group)
				.putExtra(RcEnum.INTENT_EXTRA_IS_RECEIVER_A_GROUP, true));
		// fetched well before the service's own poll, 10 s after the login, and shown
		assertTrue(host.until(() -> stored(group).size() == 1, 3000));
		assertTrue(host.until(() -> chat.getListAdapter().getCount() == 1, 3000));
	}

	@Test
	public void draftKept() throws Exception {
		Conversation_Activity chat = chat(OTHER);
		((EditText) chat.findViewById(R.id.conversation_EditText)).setText("see you " + SMILE);
		chat.onBackPressed();
		assertTrue(host.until(() -> host.top() instanceof StarredConversationList_Activity, 5000));
		ListView rows = host.top().findViewById(R.id.lv_traditionalList);
		View row = rows.getAdapter().getView(0, null, rows);
		// The row of a chat with a draft shows its position text in red.
		assertEquals(app.getResources().getColor(R.color.red), ((TextView) row.findViewById(R.id.conversation_list_row_Position)).getCurrentTextColor());
		rows.performItemClick(row, 0, 0);
		assertTrue(host.until(() -> host.top() instanceof Conversation_Activity, 5000));
		// getScrText gives the draft with the emoji as its tag, as it was typed.
		assertEquals("see you " + SMILE, ((EmojiEditText) host.top().findViewById(R.id.conversation_EditText)).getScrText());
	}

	@Test
	public void sharedTextAndImageFromAnotherApp() throws Exception {
		// The shared text carries the emoji character; it is expected to be stored as the tag.
		share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look " + EmojiSet.getEmojiCharacters().get(0)));
		assertTrue(host.until(() -> stored(OTHER).size() == 1 && stored(OTHER).get(0).getStatus() == 2, 10000));
		assertEquals("look " + SMILE, stored(OTHER).get(0).getContent());

		File photo = photo(Environment.getExternalStorageDirectory() + "/DCIM", 40, 30);
		// The photo is shared as a file: URI; the stored content is expected to be its file path.
		share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
		assertTrue(host.until(() -> stored(OTHER).size() == 2 && stored(OTHER).get(1).getStatus() == 2, 10000));
		assertEquals(photo.getPath(), stored(OTHER).get(1).getContent());
		// A poll as OTHER finds both shared messages.
		assertEquals(2, poll(OTHER, OTHER_UDID).size());
	}

	/** Another app's share: the picker (which refreshes its contacts on first use), the other, confirm. */
	void share(Intent send) throws Exception {
		// setClass sends the incoming share intent to the picker.
		ListActivity picker = host.launch(send.setClass(app, ContactListForShare_Activity.class));
		List<String> ids = new ArrayList<>();
		assertTrue(host.until(() -> {
			ids.clear();
			for (int i = 0; i < picker.getListAdapter().getCount(); i++) ids.add(((PersonObj) picker.getListAdapter().getItem(i)).getUserID());
			// Waits until OTHER is in the picker's list, with ids recorded in adapter order.
			return ids.contains(OTHER);
		}, 10000));
		// Clicks OTHER's row by its index; the confirm dialog's positive button then sends.
		picker.getListView().performItemClick(null, ids.indexOf(OTHER), 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming opens the chat with OTHER in front.
		assertTrue(host.until(() -> host.top() instanceof Conversation_Activity, 5000));
	}
}
