/*
 * Edits text in which emoji appear as inline images and maps that text back to plain emoji
 * characters. getEmojiText turns a string into spanned text whose img tags load drawables through
 * emojiGetter. setOrgText walks the current text, replaces each image's placeholder character with
 * its emoji character, and records in _orgCharSize how many characters each visible character
 * stands for. getOrgText and getScrText rerun it on every call. Copy and cut use that map to put
 * the emoji-character form of the selection on the clipboard.
 */
package com.pelnorex.rccRed.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class EmojiEditText extends EditText {
	private Context context;
	private String _orgText;
	private String _scrText;
	private TextView _dummyTextView;
	/**
	 * Holds one entry per character of the editable text, giving that character's length in
	 * _orgText; for example "a", then an image for a two-char emoji, then "b" gives [1, 2, 1].
	 */
	private ArrayList<Integer> _orgCharSize;

	/**
	 * Constructor With 1 parameter
	 * 
	 * @param context
	 */
	public EmojiEditText(Context context) {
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
	public EmojiEditText(Context context, AttributeSet attrs) {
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
	public EmojiEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initialize();
	}

	/**
	 * Initialize values
	 */
	private void initialize() {
		_orgText = "";
		_scrText = "";
		this.setSingleLine(false);
		_dummyTextView = new TextView(this.context);
		_orgCharSize = new ArrayList<Integer>();

	}

	/**
	 * Return convert string to CharSequence(Emoji Included)
	 * 
	 * @param inputText
	 *            - Text to convert to CharSequence
	 */
	public CharSequence getEmojiText(String inputText) {
		inputText = EmojiUtils.replaceOldEmojiWithImageSrc(inputText);
		inputText = EmojiUtils.covertTags(inputText,
				EmojiSet.getEmojiCharacters(), EmojiSet.getEmojiScrs());

		// Lines are parsed one at a time and rejoined with "\n" because Html.fromHtml treats
		// newlines as plain whitespace; String.split drops trailing empty strings, so "a\n\n"
		// comes back as "a".
		String[] textBuffer = inputText.split("\n");
		ArrayList<CharSequence> resultText = new ArrayList<CharSequence>();
		CharSequence spanned;

		for (String t : textBuffer) {
			spanned = Html.fromHtml(t, emojiGetter, null);
			resultText.add(spanned);
		}

		Iterator<CharSequence> itr = resultText.iterator();
		while (itr.hasNext()) {
			CharSequence c = itr.next();
			_dummyTextView.append(c);
			if (itr.hasNext())
				_dummyTextView.append("\n");
		}

		CharSequence returnString = _dummyTextView.getText();
		// Cleared so the next call starts from empty scratch text.
		_dummyTextView.setText("");
		return returnString;
	}

	public void setOrgText() {

		Editable editableText = getText();
		ImageSpan[] images = editableText.getSpans(0, editableText.length(),
				ImageSpan.class);
		String msgContent = editableText.toString();
		_orgCharSize.clear();

		// With no images, every character maps to itself with size 1.
		if (images.length <= 0) {
			char[] chars = msgContent.toCharArray();
			for (char c : chars) {
				_orgCharSize.add(1);
			}

		} else {
			ArrayList<String> orgImageCharacters = new ArrayList<String>();
			for (ImageSpan image : images) {
				String imgSrc = image.getSource();

				// Each span's source must appear in EmojiSet's unicode list; otherwise indexOf
				// gives -1 and get throws.
				int imageIndex = EmojiSet.getEmojiUnicodes().indexOf(imgSrc);
				orgImageCharacters.add(EmojiSet.getEmojiCharacters().get(
						imageIndex));
			}

			char[] chars = msgContent.toCharArray();
			StringBuffer sb = new StringBuffer();

			// Placeholders are matched to characters in the order getSpans returned the spans;
			// more placeholders than spans would make next() throw.
			Iterator<String> iCharacters = orgImageCharacters.iterator();
			for (char c : chars) {
				// Each image span occupies one object replacement character
				if (c == '\ufffc') {
					String curCharacter = iCharacters.next();
					_orgCharSize.add(curCharacter.length());
					sb.append(curCharacter);
				} else {
					_orgCharSize.add(1);
					sb.append(c);
				}
			}

			msgContent = sb.toString();
		}

		_orgText = msgContent;
		_scrText = EmojiUtils.covertTags(msgContent,
				EmojiSet.getEmojiCharacters(), EmojiSet.getEmojiScrs());

	}

	public String getOrgText() {
		setOrgText();
		return _orgText;
	}

	public String getScrText() {
		setOrgText();
		return _scrText;
	}

	private String getOrgSelectedText() {
		String returnText = "";
		int st;
		int en;
		try {
			st = getSelectionStart();
			en = getSelectionEnd();

			// st and en index the editable text, and summing _orgCharSize up to them gives offsets
			// in _orgText; sizes [1, 2, 1] with selection 1..2 give substring(1, 3), the whole
			// emoji.
			if (st == 0 && en > _orgCharSize.size()) {
				returnText = _orgText;

			} else {
				int orgText_st = 0;
				int orgText_en;

				for (int i = 0; i < st; i++)
					orgText_st += _orgCharSize.get(i);

				// An end past the map takes the rest of _orgText.
				if (en > _orgCharSize.size()) {
					returnText = _orgText.substring(orgText_st);

				} else {
					orgText_en = orgText_st;

					for (int i = st; i < en; i++) {
						orgText_en += _orgCharSize.get(i);
					}

					returnText = _orgText.substring(orgText_st, orgText_en);
				}
			}

		} catch (Exception e) {
			// Any out-of-range index in the map or in substring leaves the clipboard text empty.
			returnText = "";
		}

		return returnText;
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

			// Drawn at three quarters of its intrinsic size, so a 64x64 image gets 48x48 bounds.
			int emoji_WidthAndHeight = (int) (emoji.getIntrinsicWidth() * 0.75);
			emoji.setBounds(0, 0,
					emoji_WidthAndHeight,
					(int) (emoji.getIntrinsicHeight() * 0.75));

			return emoji;
		}

	};

	@Override
	public boolean onTextContextMenuItem(int id) {
		//When user select a portion of the screen
		ClipboardManager clip;

		switch (id) {
		case android.R.id.cut:
			    // The map is rebuilt first so the offsets match the text as it is now; the
			    // deletion then removes one editable character per image.
			    setOrgText();
				clip = (ClipboardManager) this.getContext().getSystemService(
						Context.CLIPBOARD_SERVICE);
				clip.setText(getOrgSelectedText());
				
				getEditableText().delete(getSelectionStart(), getSelectionEnd());
			return true;
			
		case android.R.id.copy:
				setOrgText();
				clip = (ClipboardManager) this.getContext().getSystemService(
						Context.CLIPBOARD_SERVICE);
				clip.setText(getOrgSelectedText());
			return true;
			
		default:
			return super.onTextContextMenuItem(id);
		}
	}
}
