/*
 * Binds one message bubble per MessageObj in a MessageArray: green for messages by the phone
 * owner, grey for the rest, with a day separator above the first message of each calendar day.
 * Selection state lives in the caller's _isSelectedArray, indexed by position, which update()
 * refills with false. Checkbox visibility comes from the hosting Conversation_Activity, so the
 * context must be one. Image messages show a thumbnail loaded by a background task and open
 * ImageView_Activity on tap, which sets a flag the caller can read and reset.
 */
package com.pelnorex.rccRed.conversation_list;

import android.content.Context;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnorex.rccRed.AsyncTask.MsgThumbnail_AsyncTask;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.emoji.EmojiTextView;
import com.pelnorex.rccRed.rc_object.MessageArray;
import com.pelnorex.rccRed.rc_object.MessageObj;

import java.util.ArrayList;
import java.util.Date;

public class Conversation_Adapter extends BaseAdapter {
	/**
	 * One entry per message position. getView reads the entry at its position, so the list must
	 * hold at least getCount() entries, which update() ensures.
	 */
	private ArrayList<Boolean> _isSelectedArray;
	private MessageArray _messageArray;
	private LayoutInflater _mInflater;
	/**
	 * The _cur fields below hold the message and views of the row being bound. Each getView call
	 * overwrites them, so they mean something only during that call.
	 */
	private MessageObj _msg;
	private boolean _isReceiverAGroup;

	private LinearLayout _curBubbleLayout;
	private EmojiTextView _curBubbleView;
	private LinearLayout _curDateLayout;
	private TextView _curDateView;
	private ImageView _curTickView;
	private TextView _curSeperatorView;
	private LinearLayout _curSeperatorLinearLayout;
	private TextView _curSenderNameView;
	private ImageView _curImageButton, _curImportantImageIcon;

	private static final int GREEN_LAYOUT = R.layout.bubble_row_green;
	private static final int GREY_LAYOUT = R.layout.bubble_row_grey;

	/**
	 * Set when an image message is tapped and cleared only by resetHaveDisplayingImage.
	 */
	private boolean _haveDisplayingImage;

	private Context _context;

	public Conversation_Adapter(Context context, MessageArray items,
			boolean isReceiverAGroup, ArrayList<Boolean> isSelectedArray) {
		_messageArray = items;
		_mInflater = LayoutInflater.from(context);
		_isReceiverAGroup = isReceiverAGroup;
		_isSelectedArray = isSelectedArray;

		_context = context;
	}

	@Override
	public int getCount() {
		return _messageArray.size();
	}

	@Override
	public Object getItem(int position) {
		return _messageArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parentView) {
		_msg = (MessageObj) getItem(position);

		if (_msg != null) {
			// Always inflates a new row and ignores convertView, because owner and non-owner
			// messages use different layouts. Every row is therefore fresh and starts from its
			// layout defaults.
			if (_msg.getType() == MessageObj.TYPE_BY_PHONE_OWNER)
				convertView = _mInflater.inflate(GREEN_LAYOUT, null);
			else
				convertView = _mInflater.inflate(GREY_LAYOUT, null);

			_curBubbleLayout = (LinearLayout) convertView
					.findViewById(R.id.BubbleRow_MsgContentTV_Layout);
			_curBubbleView = (EmojiTextView) convertView
					.findViewById(R.id.BubbleRow_MsgContentTV);
			_curDateLayout = (LinearLayout) convertView
					.findViewById(R.id.BubbleRow_Date_Layout);
			_curDateView = (TextView) convertView
					.findViewById(R.id.BubbleRow_Date_TV);
			_curTickView = (ImageView) convertView
					.findViewById(R.id.BubbleRow_TickImage);
			_curSeperatorView = (TextView) convertView
					.findViewById(R.id.BubbleRow_SeperatorTV);
			_curSeperatorLinearLayout = (LinearLayout) convertView
					.findViewById(R.id.BubbleRow_TopLayout);
			_curSenderNameView = (TextView) convertView
					.findViewById(R.id.BubbleRow_MsgSenderTV);
			_curImageButton = (ImageView) convertView
					.findViewById(R.id.BubbleRow_MsgContentImage);
			_curImportantImageIcon = (ImageView) convertView
					.findViewById(R.id.BubbleRow_ImportantMsgIcon);

			CheckBox rowCheckBox = (CheckBox) convertView
					.findViewById(R.id.BubbleRow_checkBox);
			rowCheckBox.setChecked(_isSelectedArray.get(position));

			if (getIsMultiSelectMode())
				rowCheckBox.setVisibility(View.VISIBLE);
			else
				rowCheckBox.setVisibility(View.GONE);

			// The listener captures position, flips that entry in the array and then sets the
			// checkbox from the array, so the box and the array stay in step.
			rowCheckBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					_isSelectedArray.set(position,
							!_isSelectedArray.get(position));
					((CheckBox) v).setChecked(_isSelectedArray.get(position));
				}
			});

			if (_msg.getIsImportant())
				_curImportantImageIcon.setVisibility(View.VISIBLE);
			else
				_curImportantImageIcon.setVisibility(View.INVISIBLE);

			// A message not yet sent shows the unread icon, sending shows the sending icon, and
			// every sent or received status shares the ok icon. Other values keep the layout's
			// image.
			switch (_msg.getStatus()) {
			case MessageObj.STATUS_NOT_SENT:
				_curTickView.setImageResource(R.drawable.unreadicon);
				break;
			case MessageObj.STATUS_SENDING:
				_curTickView.setImageResource(R.drawable.sending);
				break;
			case MessageObj.STATUS_SENT:
			case MessageObj.STATUS_RECEIVED_AND_READ:
			case MessageObj.STATUS_RECEIVED_NOT_READ:
				_curTickView.setImageResource(R.drawable.ok);
				break;
			default:
			}

			// Only received unread messages change the bubble background. Other rows need no reset
			// because each row is freshly inflated.
			if (_msg.getStatus() == MessageObj.STATUS_RECEIVED_NOT_READ) {
				_curBubbleLayout
						.setBackgroundResource(R.drawable.bubble_theirs_unread);
			}

			_curDateView.setText(RcEnum.TIME_FORMAT.format(_msg
					.getSendOrRevTime()));

			// For an image, the content string is the image URL. The button is tagged with the
			// message id, and the thumbnail task gets the same id and button.
			if (_msg.getIsImage()) {
				final String imageURL = _msg.getContent();
				_curImageButton.setTag(_msg.getMsgID());
				_curImageButton.setVisibility(View.VISIBLE);
				_curBubbleView.setVisibility(View.GONE);

				_curImageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						_haveDisplayingImage = true;

						Intent myIntent = new Intent(view.getContext(),
								ImageView_Activity.class);
						myIntent.putExtra(RcEnum.INTENT_EXTRA_URL, imageURL);
						view.getContext().startActivity(myIntent);
					}
				});
				new MsgThumbnail_AsyncTask(_context.getContentResolver(),
						_msg.getContent(), _msg.getMsgID(), _curImageButton)
						.execute();
			} else {
				// The link movement method makes spans clickable, and Linkify.ALL marks web
				// addresses, email addresses, phone numbers and map addresses in the text.
				_curBubbleView.setEmojiText(_msg);

				_curBubbleView.setMovementMethod(LinkMovementMethod
						.getInstance());
				Linkify.addLinks(_curBubbleView, Linkify.ALL);
			}

			// The sender's name shows only in group conversations, and only on messages not sent
			// by the phone owner.
			if (_isReceiverAGroup && _msg.getType() != MessageObj.TYPE_BY_PHONE_OWNER) {
				_curSenderNameView
						.setText(_msg.getSenderName() + ":");
				_curSenderNameView.setVisibility(View.VISIBLE);
			} else {
				_curSenderNameView.setVisibility(View.GONE);
			}

			try {
				_curSeperatorView.setText(RcEnum.DAY_FORMAT.format(_msg
						.getSendOrRevTime()));
				// The first row always shows the separator; later rows hide it when they share a
				// calendar day with the previous message. For example, 23:50 followed by 00:10 the
				// next day shows it.
				if (position != 0
						&& checkIsSameDay(_messageArray.get(position)
								.getSendOrRevTime(), _messageArray
								.get(position - 1).getSendOrRevTime()))
					_curSeperatorLinearLayout.setVisibility(View.GONE);
				else
					_curSeperatorLinearLayout.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				// Any failure while working out the separator hides it rather than failing the
				// row.
				_curSeperatorLinearLayout.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * Resets every selection to false and resizes the array to the current message count. It needs
	 * to run after messages are added or removed so that getView's lookup by position stays in
	 * range.
	 */
	public void update() {
		synchronized (_isSelectedArray) {
			_isSelectedArray.clear();

			for (int i = 0; i < _messageArray.size(); i++) {
				_isSelectedArray.add(false);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Redraws the rows while keeping the current selections.
	 */
	public void updateSelected() {
		notifyDataSetChanged();
	}

	public boolean getHaveDisplayingImage() {
		return _haveDisplayingImage;
	}

	public void resetHaveDisplayingImage() {
		_haveDisplayingImage = false;
	}

	@SuppressWarnings("deprecation")
	private boolean checkIsSameDay(Date date1, Date date2) {
		return date1.getDate() == date2.getDate()
				&& date1.getMonth() == date2.getMonth()
				&& date1.getYear() == date2.getYear();
	}

	/**
	 * Casts the context, so the adapter must be built with a Conversation_Activity or this throws
	 * ClassCastException.
	 */
	private boolean getIsMultiSelectMode() {
		return ((Conversation_Activity) _context).getIsMultiSelectMode();
	}
}
