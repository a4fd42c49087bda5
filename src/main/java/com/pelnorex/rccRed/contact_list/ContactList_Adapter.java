/*
 * Turns a list of contacts into list rows and lets a text query narrow them. The adapter keeps two
 * lists of its own: _contactList, the full set that the filter searches, and _filteredContactList,
 * which getCount, getItem and getView serve. ContactListFilter builds the narrowed list on the
 * Filter worker thread, and publishResults swaps it in on the UI thread. Tapping a row's photo
 * opens an individual or group detail screen, and each bound row starts a photo download into its
 * image view.
 */
package com.pelnorex.rccRed.contact_list;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.AsyncTask.StaffImage_Downloader;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.rc_object.PersonObj;
import com.pelnorex.rccRed.show_contact.ShowGroup_Activity;
import com.pelnorex.rccRed.show_contact.ShowIndividual_Activity;

import java.util.ArrayList;

public class ContactList_Adapter extends ArrayAdapter<PersonObj>implements
		Filterable {
	/**
	 * The full set that the filter searches. It is a new list holding the same elements as the one
	 * given to the superclass, so later changes to the caller's list do not reach it.
	 */
	private ArrayList<PersonObj> _contactList;
	/**
	 * Rows currently shown. publishResults replaces it with the filter's result, which for an
	 * empty query is _contactList itself, so both fields can then point to the same list.
	 */
	private ArrayList<PersonObj> _filteredContactList;
	private Context _context;
	private LayoutInflater _mInflater;
	private Filter _filter;

	public ContactList_Adapter(Context context, ArrayList<PersonObj> items) {
		super(context, R.layout.contact_list_row, items);
		_context = context;
		_mInflater = LayoutInflater.from(context);
		_contactList = new ArrayList<PersonObj>();
		_filteredContactList = new ArrayList<PersonObj>();

		_contactList.addAll(items);
		_filteredContactList.addAll(items);
	}

	/**
	 * Created on first use and reused, so one filter instance handles every query.
	 */
	public Filter getFilter() {
		if (_filter == null) {
			_filter = new ContactListFilter();
		}
		return _filter;
	}

	/**
	 * Replaces both lists with fresh copies of items, which shows every contact again. Nothing
	 * here notifies the list view, so update() is needed afterwards for it to redraw.
	 */
	public void setNewDatasource(ArrayList<PersonObj> items) {
		_contactList = new ArrayList<PersonObj>();
		_filteredContactList = new ArrayList<PersonObj>();

		_contactList.addAll(items);
		_filteredContactList.addAll(items);
	}

	@Override
	public int getCount() {
		return _filteredContactList.size();
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever filtering changes the row order.
		return position;
	}

	@Override
	public PersonObj getItem(int position) {
		return _filteredContactList.get(position);
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		View view = convertView;

		// Reuses the recycled row when one is given and inflates a new one only otherwise.
		if (view == null) {
			view = _mInflater.inflate(R.layout.contact_list_row, null);
		}
		final PersonObj person = getItem(pos);
		if (person != null) {
			TextView chinNameView = (TextView) view
					.findViewById(R.id.contact_list_row_ChinName);
			TextView engNameView = (TextView) view
					.findViewById(R.id.contact_list_row_EngName);
			TextView positionView = (TextView) view
					.findViewById(R.id.contact_list_row_Position);
			ImageView photoView = (ImageView) view
					.findViewById(R.id.contact_list_row_photo);
			ImageView photoCustomVibrateView = (ImageView) view
					.findViewById(R.id.contact_list_row_CustomVibrateImage);

			TableLayout bubbleLayout = (TableLayout) view
					.findViewById(R.id.contact_list_row_bubble_tablelayout);

			chinNameView.setText(person.getChinName());

			// An empty Chinese name hides its view with GONE so it takes no space in the row.
			if (person.getChinName().equals(""))
				chinNameView.setVisibility(View.GONE);
			else
				chinNameView.setVisibility(View.VISIBLE);

			engNameView.setText(person.getName() + " " + person.getLastName());

			positionView.setText(person.getDescription());

			// Groups always get black names and the group icon. Individuals get the user icon and
			// black names when registered, and a gray icon and gray names when not.
			if (person.getType() == PersonObj.TYPE_GROUP) { // Group
				chinNameView.setTextColor(_context.getResources().getColor(
						R.color.Black));
				engNameView.setTextColor(_context.getResources().getColor(
						R.color.Black));

				if (person.getIsCorpGroup()) {
					photoView.setImageDrawable(_context.getResources()
							.getDrawable(R.drawable.group_icon));
				} else {
					photoView.setImageDrawable(_context.getResources()
							.getDrawable(R.drawable.group_icon));
				}
			} else { // Individual
				if (person.getIsRegistered()) {
					photoView.setImageDrawable(_context.getResources()
							.getDrawable(R.drawable.user_icon));
					chinNameView.setTextColor(_context.getResources().getColor(
							R.color.Black));
					engNameView.setTextColor(_context.getResources().getColor(
							R.color.Black));
				} else { // not registered
					photoView.setImageDrawable(_context.getResources()
							.getDrawable(R.drawable.user_unregis_icon));
					chinNameView.setTextColor(_context.getResources().getColor(
							R.color.color_Gray_2));
					engNameView.setTextColor(_context.getResources().getColor(
							R.color.color_Gray_2));
				}
			}

			// Tags the photo view with the user it now shows, and setPhoto hands this same view to
			// the downloader.
			photoView.setTag(person.getUserID());
			photoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openShowContactPage(person, _context);
				}
			});
			setPhoto(person.getUserID(), photoView);

			// The bubble shows only for registered contacts that are individuals, or groups that
			// allow the user to read. INVISIBLE rather than GONE keeps its space so rows stay
			// aligned.
			if (person.getIsRegistered()
					&& (person.getType() == PersonObj.TYPE_INDIVIDUAL || person
							.getIsUserAllowRead()))
				bubbleLayout.setVisibility(View.VISIBLE);
			else
				bubbleLayout.setVisibility(View.INVISIBLE);

			// A custom sound takes precedence: a contact with both a sound and a vibration shows
			// only the music icon.
			if (person.getCustomSound()) {
				photoCustomVibrateView.setVisibility(View.VISIBLE);
				photoCustomVibrateView.setImageResource(R.drawable.utilities_music);
			} else if (person.getCustomVibrate()) {
				photoCustomVibrateView.setVisibility(View.VISIBLE);
				photoCustomVibrateView.setImageResource(R.drawable.utilities_vibrate);
			} else {
				photoCustomVibrateView.setVisibility(View.GONE);
			}

		}

		return view;
	}
	
	

	/**
	 * Any exception while starting the screen is caught and shown as a short toast instead of
	 * ending the app.
	 */
	private void openShowContactPage(PersonObj person, Context context) {
		try {
			Intent intent;

			if (person.getType() == PersonObj.TYPE_INDIVIDUAL) {
				intent = new Intent(context, ShowIndividual_Activity.class);
			} else {
				intent = new Intent(context, ShowGroup_Activity.class);
			}
			intent.putExtra(RcEnum.INTENT_EXTRA_EMPLOYEE_ID, person.getUserID());

			context.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(context, "Error2", Toast.LENGTH_SHORT).show();
		}
	}

	public void update() {
		this.notifyDataSetChanged();
	}

	/**
	 * Starts a new download task on every getView call, including calls that rebind a recycled
	 * row.
	 */
	private void setPhoto(final CharSequence userID, final ImageView photoView) {
		// the contacts of this list are in the database
		new StaffImage_Downloader(userID.toString(), photoView, null, true).execute();
	}

	private class ContactListFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			PersonObj m;
			FilterResults result = new FilterResults();
			// Words are split on runs of spaces, leading and trailing ones dropped, and a row
			// matches if any word appears in its name, Chinese name or description. For example,
			// "chan hr" keeps contacts matching either "chan" or "hr".
			if (constraint != null && constraint.toString().length() > 0) {
				// Trimming before splitting on runs of spaces drops empty words, e.g. "  chan   hr
				// " becomes ["chan", "hr"].
				String[] samplingStrings = constraint.toString().toLowerCase()
						.trim().split(" +");
				ArrayList<PersonObj> filteredItems = new ArrayList<PersonObj>();

				for (int i = 0, l = _contactList.size(); i < l; i++) {
					m = _contactList.get(i);
					// Both the joined fields and the query words are lowercased, so matching
					// ignores case.
					String samplingName = (m.getName() + " "
							+ m.getLastName() + " " + m.getChinName() + " " + m
							.getDescription()).toLowerCase();
					for (String s : samplingStrings) {
						if (samplingName.toLowerCase().contains(s)) {
							filteredItems.add(m);
							break;
						}
					}
				}
				result.count = filteredItems.size();
				result.values = filteredItems;

			} else {
				// An empty or null query returns _contactList itself, not a copy, as the result.
				synchronized (this) {
					result.values = _contactList;
					result.count = _contactList.size();
				}
			}
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			_filteredContactList = (ArrayList<PersonObj>) results.values;
			// With zero matches the adapter is invalidated rather than just told the data changed.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
