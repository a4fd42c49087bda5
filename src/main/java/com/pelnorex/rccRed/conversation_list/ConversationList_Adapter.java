/*
 * Shows one row per conversation, built from LastMsgObj entries, with the name, the last message
 * or draft, the time, the unread count and a status icon, and lets a text query narrow the rows.
 * Three lists take part: _arrayList is shown for an empty query, _fullArrayList is searched for a
 * non-empty one, and _filteredArrayList is what the row methods serve. setNewDatasource refreshes
 * the first two and updateFullList the third, so callers must call both to keep searches and the
 * unfiltered view in step.
 */
package com.pelnorex.rccRed.conversation_list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.AsyncTask.StaffImage_Downloader;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.emoji.EmojiTextView;
import com.pelnorex.rccRed.rc_object.LastMsgObj;
import com.pelnorex.rccRed.rc_object.MessageObj;

import java.util.ArrayList;
import java.util.Date;

public class ConversationList_Adapter extends ArrayAdapter<LastMsgObj> implements
		Filterable {
	private ArrayList<LastMsgObj> _arrayList;
	private ArrayList<LastMsgObj> _filteredArrayList;
	/**
	 * Searched for non-empty queries. Only the constructor and updateFullList set it, so
	 * setNewDatasource does not change what a search finds.
	 */
	private ArrayList<LastMsgObj> _fullArrayList;

	private Context _context;
	private LayoutInflater _mInflater;
	/**
	 * The conversation currently being bound. It is a shared field, overwritten on every getView
	 * call.
	 */
	private LastMsgObj _lastMsg;
	private Filter _filter;

	public ConversationList_Adapter(Context context, ArrayList<LastMsgObj> items) {
		super(context, R.layout.conversation_list_row, items);
		_context = context;
		_mInflater = LayoutInflater.from(context);
		_arrayList = new ArrayList<LastMsgObj>();
		_filteredArrayList = new ArrayList<LastMsgObj>();
		_fullArrayList = new ArrayList<LastMsgObj>();

		_arrayList.addAll(items);
		_filteredArrayList.addAll(items);
		_fullArrayList.addAll(items);
	}

	public Filter getFilter() {
		if (_filter == null) {
			_filter = new LastMsgArrayFilter();
		}
		return _filter;
	}

	public void setNewDatasource(ArrayList<LastMsgObj> items) {
		_arrayList = new ArrayList<LastMsgObj>();
		_filteredArrayList = new ArrayList<LastMsgObj>();
		_arrayList.addAll(items);
		_filteredArrayList.addAll(items);
	}

	public void updateFullList(ArrayList<LastMsgObj> items) {
		_fullArrayList = new ArrayList<LastMsgObj>();
		_fullArrayList.addAll(items);
	}

	@Override
	public int getCount() {
		// Locks the list object that is current at call time; publishResults replaces the field,
		// so a later call may lock a different object.
		synchronized (_filteredArrayList) {
			return _filteredArrayList.size();
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public LastMsgObj getItem(int position) {
		synchronized (_filteredArrayList) {
			return _filteredArrayList.get(position);
		}
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View hView = convertView;
		// If anything fails while binding, the catch returns the recycled row, or a freshly
		// inflated blank one, so the list still gets a view.
		try {
			final ViewHolder viewHolder;
			_lastMsg = _filteredArrayList.get(pos);

			// View lookups run once per inflated row and are kept in a ViewHolder stored as the
			// row's tag, which recycled rows read back.
			if (hView == null) {
				hView = _mInflater
						.inflate(R.layout.conversation_list_row, null);
				viewHolder = new ViewHolder();

				viewHolder.chinNameView = (TextView) hView
						.findViewById(R.id.conversation_list_row_ChinName);
				viewHolder.engNameView = (TextView) hView
						.findViewById(R.id.conversation_list_row_EngName);
				viewHolder.descriptionView = (EmojiTextView) hView
						.findViewById(R.id.conversation_list_row_Position);
				viewHolder.descriptionView.setSingleLine();
				viewHolder.dateView = (TextView) hView
						.findViewById(R.id.conversation_list_row_Date);
				viewHolder.noOfUnreadView = (TextView) hView
						.findViewById(R.id.conversation_list_row_Unread_TV);
				viewHolder.photoView = (ImageView) hView
						.findViewById(R.id.conversation_list_row_photo);
				viewHolder.statusView = (ImageView) hView
						.findViewById(R.id.ConversationListRow_Image);
				hView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) hView.getTag();
			}

			viewHolder.chinNameView.setText(_lastMsg.getPersonChinName());
			viewHolder.engNameView.setText(_lastMsg.getPersonName() + " "
					+ _lastMsg.getPersonLastName());

			// A pending draft turns the preview text red; otherwise it is gray.
			if (_lastMsg.getDraftMsg().equals("")) {
				viewHolder.descriptionView.setTextColor(_context
						.getResources().getColor(R.color.color_Gray_2));
			} else {
				viewHolder.descriptionView.setTextColor(_context.getResources()
						.getColor(R.color.red));
			}
			viewHolder.descriptionView.setEmojiText(_lastMsg);

			// A date from today shows as a time and any other date as a day.
			if (isToday(_lastMsg.getDate())) // compare with todays date
				viewHolder.dateView.setText(RcEnum.TIME_FORMAT.format(_lastMsg
						.getDate()));
			else
				viewHolder.dateView.setText(RcEnum.DAY_FORMAT.format(_lastMsg
						.getDate()));

			if (_lastMsg.getNoOfUnreadMsg() != 0) {
				viewHolder.noOfUnreadView.setVisibility(View.VISIBLE);
				// Concatenating with "" turns the count into text; setText with a plain int would
				// look it up as a resource id.
				viewHolder.noOfUnreadView.setText(""
						+ _lastMsg.getNoOfUnreadMsg());
			} else {
				viewHolder.noOfUnreadView.setVisibility(View.INVISIBLE);
			}
			// Clears the previous photo of a recycled row before the new download, leaving the
			// type icon set as background as a placeholder.
			viewHolder.photoView.setImageDrawable(null);
			viewHolder.photoView.setTag(_lastMsg.getUserID());

			// A person type of 1 gets the group icon as its background, and any other value gets
			// the user icon.
			if (_lastMsg.getPersonType() == 1) {
				viewHolder.photoView
						.setBackgroundResource(R.drawable.group_icon);
			} else
				viewHolder.photoView
						.setBackgroundResource(R.drawable.user_icon);

			setPhoto(_lastMsg.getUserID(), viewHolder.photoView);

			// Cleared first so rows that match no case below, such as an empty description or an
			// unlisted status, show no leftover icon.
			viewHolder.statusView.setImageDrawable(null);

			// A draft takes precedence and always shows the draft icon. Otherwise a status icon is
			// set only when the description is non-empty, and both received statuses share the
			// incoming icon.
			if (_lastMsg.getDraftMsg().equals("")) {
				if (!_lastMsg.getDescription().equals("")) {
					switch (_lastMsg.getMsgStatus()) {
					case MessageObj.STATUS_NOT_SENT:
						viewHolder.statusView.setImageResource(R.drawable.fail);
						break;
					case MessageObj.STATUS_SENDING:
						viewHolder.statusView
								.setImageResource(R.drawable.sending);
						break;
					case MessageObj.STATUS_SENT:
						viewHolder.statusView
								.setImageResource(R.drawable.outcome);
						break;
					case MessageObj.STATUS_RECEIVED_AND_READ:
					case MessageObj.STATUS_RECEIVED_NOT_READ:
						viewHolder.statusView
								.setImageResource(R.drawable.income);
						break;
					default:
						break;
					}
				}
			} else {
				viewHolder.statusView.setImageResource(R.drawable.draft);
			}

			return hView;
		} catch (Exception e) {
			if (hView == null) {
				hView = _mInflater
						.inflate(R.layout.conversation_list_row, null);

			}
			return hView;
		}
	}

	private static class ViewHolder {
		public TextView chinNameView, engNameView, dateView, noOfUnreadView;
		public EmojiTextView descriptionView;
		public ImageView photoView, statusView;
	}

	/**
	 * Synchronized on the adapter instance, which is a different lock from the one getCount and
	 * getItem take.
	 */
	public synchronized void update() {
		this.notifyDataSetChanged();
	}

	private void setPhoto(final CharSequence userID, final ImageView photoView) {
		// each conversation is with a contact in the database
		new StaffImage_Downloader(userID.toString(), photoView, null, true).execute();
	}

	private class LastMsgArrayFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			LastMsgObj m;
			FilterResults result = new FilterResults();
			if (constraint != null && constraint.toString().length() > 0) {
				// Same word splitting as the contact filter: "  chan   hr " yields ["chan", "hr"],
				// and a row matches if it contains either word.
				String[] samplingStrings = constraint.toString().toLowerCase()
						.trim().split(" +");
				ArrayList<LastMsgObj> filteredItems = new ArrayList<LastMsgObj>();

				for (int i = 0, l = _fullArrayList.size(); i < l; i++) {
					m = _fullArrayList.get(i);
					String samplingName = (m.getPersonName() + " "
							+ m.getPersonLastName() + " "
							+ m.getPersonChinName() + " " + m.getDescription())
							.toLowerCase();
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
				// An empty or null query returns _arrayList itself, not a copy, so the shown list
				// and _arrayList become the same object.
				synchronized (this) {
					result.values = _arrayList;
					result.count = _arrayList.size();
				}
			}
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			_filteredArrayList = (ArrayList<LastMsgObj>) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}

	/**
	 * Compares day of month, month and year from the deprecated Date getters, which use the local
	 * time zone, so times of day are ignored.
	 */
	private boolean isToday(Date date) {
		Date today = new Date();
		return today.getDate() == date.getDate()
				&& today.getMonth() == date.getMonth()
				&& today.getYear() == date.getYear();
	}
}
