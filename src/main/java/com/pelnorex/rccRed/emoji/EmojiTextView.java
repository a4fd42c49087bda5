/*
 * Shows a MessageObj or LastMsgObj as styled text. Image messages become a fixed received or sent
 * label covered by a MyURLSpan that carries the message content. Text messages with emoji are
 * parsed line by line by Html.fromHtml, with emojiGetter resolving img tags to scaled drawables,
 * and the lines are joined in the scratch _dummyTextView. Only the MessageObj path runs
 * EmojiUtils.covertTags on the content first.
 */
package com.pelnorex.rccRed.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.rc_object.LastMsgObj;
import com.pelnorex.rccRed.rc_object.MessageObj;
import com.pelnorex.rccRed.rc_object.MyURLSpan;

public class EmojiTextView extends TextView {
	private Context context;
	/**
	 * Scratch view for joining parsed lines; it is emptied after each use so results do not pile
	 * up.
	 */
	private TextView _dummyTextView;

	/**
	 * Constructor With 1 parameter
	 * 
	 * @param context
	 */
	public EmojiTextView(Context context) {
		super(context);
		this.context = context;
		initialize();
	}

	/**
	 * Constructor With 2 parameters
	 * 
	 * @param context
	 * @param attrs
	 */
	public EmojiTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialize();
	}

	/**
	 * Constructor With 3 parameters
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public EmojiTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initialize();
	}

	/**
	 * Initialize values
	 */
	private void initialize() {
		this.setSingleLine(false);
		_dummyTextView = new TextView(this.context);
	}

	/**
	 * Display the message text with emoji images
	 * 
	 * @param msg
	 *            - MessageObj or LastMsgObj to display
	 */
	public void setEmojiText(Object msg) {
		// If either emoji list is null the method returns without calling setText, so the view
		// keeps whatever it showed before.
		if (EmojiSet.getEmojiScrs() == null
				|| EmojiSet.getEmojiCharacters() == null)
			return;

		// a MessageObj takes its own overload, which turns emoji characters into image tags
		setText(msg instanceof MessageObj ? checkURL((MessageObj) msg) : checkURL(msg));
	}

	/**
	 * Check URL and return Spanned text
	 * 
	 * @param msg
	 *            - message object
	 */
	private SpannableStringBuilder checkURL(MessageObj msg) {
		SpannableStringBuilder style;
		MyURLSpan ownURLSpan;
		CharSequence spanned;
		String content = msg.getContent();

		if (msg.getIsImage()) {
			// Only TYPE_BY_NOT_PHONE_OWNER counts as received; every other type shows the sent
			// label.
			if (msg.getType() == MessageObj.TYPE_BY_NOT_PHONE_OWNER) { // Message Received
				style = new SpannableStringBuilder(
						context.getResources().getString(R.string.received_image));
			} else
				// Message Sent
				style = new SpannableStringBuilder(
						context.getResources().getString(R.string.sent_image));

			ownURLSpan = new MyURLSpan(content);
			// The span covers the whole label and, being exclusive at both ends, does not grow
			// over text inserted at its edges.
			style.setSpan(ownURLSpan, 0, style.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			return style;
		} else {
			if (msg.getHasEmoji()) {
				String[] textBuffer = EmojiUtils.covertTags(content,
						EmojiSet.getEmojiCharacters(), EmojiSet.getEmojiScrs())
						.split("\n");

				for (String t : textBuffer) {
					// A newline goes in only once the scratch text is non-empty, so leading empty
					// lines vanish: "\nhi" splits into "" and "hi" and shows as "hi".
					if (_dummyTextView.getText().length() > 0)
						_dummyTextView.append("\n");

					spanned = Html.fromHtml(t, emojiGetter, null);
					_dummyTextView.append(spanned);
				}

				spanned = _dummyTextView.getText();
				_dummyTextView.setText("");
			} else {
				// Without emoji the content is shown as is, with no HTML parsing.
				spanned = content;
			}

			return new SpannableStringBuilder(spanned);
		}
	}
	
	private SpannableStringBuilder checkURL(Object msg) {
		SpannableStringBuilder style;
		MyURLSpan ownURLSpan;
		CharSequence spanned;
		// These defaults apply when msg is exactly neither class (getClass, not instanceof), and
		// then it shows the received-image label with an empty URL span.
		String content = "";
		Boolean isImage = true;
		Boolean hasEmoji = true;
		Short messageSender = 1;

		if (msg.getClass() == MessageObj.class) {
			isImage = ((MessageObj) msg).getIsImage();
			messageSender = ((MessageObj) msg).getType();
			hasEmoji = ((MessageObj) msg).getHasEmoji();
			content = ((MessageObj) msg).getContent();

		} else if (msg.getClass() == LastMsgObj.class) {
			String[] textBuffer;
			// A non-empty draft takes precedence over the description, and only the first line of
			// the chosen text is shown.
			if (((LastMsgObj) msg).getDraftMsg().equals(""))
				textBuffer = ((LastMsgObj) msg).getDescription().split("\n");
			else
				textBuffer = ((LastMsgObj) msg).getDraftMsg().split("\n");

			content = textBuffer[0];
			isImage = ((LastMsgObj) msg).getIsImage();
			messageSender = ((LastMsgObj) msg).getMsgType();
			// Forced true, so a non-image preview is always parsed by Html.fromHtml.
			hasEmoji = true;
		}

		if (isImage) {
			// The Short is unboxed to compare with 1; 1 is read as received and any other value as
			// sent.
			if (messageSender == 1) { // Message Received
				style = new SpannableStringBuilder(
						context.getResources().getString(R.string.received_image));
			} else
				// Message Sent
				style = new SpannableStringBuilder(
						context.getResources().getString(R.string.sent_image));

			ownURLSpan = new MyURLSpan(content);
			style.setSpan(ownURLSpan, 0, style.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			return style;
		} else {
			if (hasEmoji) {
				String[] textBuffer = content.split("\n");

				for (String t : textBuffer) {
					if (_dummyTextView.getText().length() > 0)
						_dummyTextView.append("\n");

					spanned = Html.fromHtml(t, emojiGetter, null);
					_dummyTextView.append(spanned);
				}

				spanned = _dummyTextView.getText();
				_dummyTextView.setText("");
			} else {
				spanned = content;
			}

			return new SpannableStringBuilder(spanned);
		}
	}

	/**
	 * Get Android Res Id for Local Image
	 */
	private Html.ImageGetter emojiGetter = new Html.ImageGetter() {

		public Drawable getDrawable(String source) {
			int drawableId = 0;

			drawableId = getResources().getIdentifier(source, "drawable",
					context.getPackageName());
			// an img tag that names no emoji drawable gets Html's own placeholder image
			if (drawableId == 0)
				return null;

			Drawable emoji = getResources().getDrawable(drawableId);

			// Scaled to 75% of the intrinsic size, so 40x40 gives 30x30 bounds.
			int emoji_WidthAndHeight = (int) (emoji.getIntrinsicWidth() * 0.75);
			emoji.setBounds(0, 0,
					emoji_WidthAndHeight,
					(int) (emoji.getIntrinsicHeight() * 0.75));

			return emoji;
		}

	};
}
