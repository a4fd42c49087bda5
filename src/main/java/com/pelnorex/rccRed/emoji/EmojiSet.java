package com.pelnorex.rccRed.emoji;

import java.util.ArrayList;

/**
 * The emoji the app knows, as three parallel lists: index i is the same emoji in all three.
 * Characters is the text sent to and received from the server, Scrs is the tag kept in the
 * database and shown through Html.fromHtml, and Unicodes is the old private-use code, which is
 * also the name of the emoji's drawable. EmojiUtils.covertTags passes the entries to
 * String.replaceAll, so none of them holds a regex or replacement metacharacter.
 */
public class EmojiSet {

	/**
	 * Each row is { character, old private-use code }.
	 */
	private static final String[][] EMOJI_TABLE = {
		{ "\uD83D\uDE04", "e415" },	// smile
		{ "\uD83D\uDE0A", "e056" },	// blush
		{ "\uD83D\uDE03", "e057" },	// smiley
		{ "\uD83D\uDE1E", "e058" },	// disappointed
		{ "\uD83D\uDE20", "e059" },	// angry
		{ "\uD83D\uDE1C", "e105" },	// wink with tongue
		{ "\uD83D\uDE0D", "e106" },	// heart eyes
		{ "\uD83D\uDE09", "e405" },	// wink
		{ "\uD83D\uDE02", "e412" },	// tears of joy
		{ "\uD83D\uDC4D", "e00e" },	// thumbs up
	};

	private static final ArrayList<String> _emojiCharacters = new ArrayList<String>();
	private static final ArrayList<String> _emojiScrs = new ArrayList<String>();
	private static final ArrayList<String> _emojiUnicodes = new ArrayList<String>();

	static {
		for (String[] emoji : EMOJI_TABLE) {
			_emojiCharacters.add(emoji[0]);
			// the same tag EmojiUtils.replaceOldEmojiWithImageSrc writes
			_emojiScrs.add("<img src=\"" + emoji[1] + "\"/>");
			_emojiUnicodes.add(emoji[1]);
		}
	}

	public static ArrayList<String> getEmojiCharacters() {
		return _emojiCharacters;
	}

	public static ArrayList<String> getEmojiScrs() {
		return _emojiScrs;
	}

	public static ArrayList<String> getEmojiUnicodes() {
		return _emojiUnicodes;
	}
}
