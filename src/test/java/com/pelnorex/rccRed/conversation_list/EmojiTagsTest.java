/*
 * Checks that emoji survive the trip between stored img tags and the emoji characters sent to the
 * server. toWire maps each tag in getEmojiScrs to the character at the same index in
 * getEmojiCharacters. fromWire returns its input untouched unless hasTags finds something;
 * otherwise it turns old private-use emoji into image sources and then maps characters back to
 * tags. Both tests rely on the EmojiSet lists being index-aligned.
 */
package com.pelnorex.rccRed.conversation_list;

import com.pelnorex.rccRed.emoji.EmojiSet;
import com.pelnorex.rccRed.emoji.EmojiUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Emoji between the database (img tags) and the server (emoji characters), converted as
 * SendMsg_ConnectTask and RecvMsg_ConnectTask convert them.
 */
public class EmojiTagsTest {
	static String toWire(String stored) {
		return EmojiUtils.covertTags(stored, EmojiSet.getEmojiScrs(), EmojiSet.getEmojiCharacters());
	}

	static String fromWire(String wire) {
		if (!EmojiUtils.hasTags(wire)) return wire;
		return EmojiUtils.covertTags(EmojiUtils.replaceOldEmojiWithImageSrc(wire), EmojiSet.getEmojiCharacters(), EmojiSet.getEmojiScrs());
	}

	@Test
	public void everyEmojiRoundTripsAmongTextThatLooksLikeRegex() {
		// The prefix mixes Chinese with regex metacharacters and a backslash, and the last
		// assertion requires all of it back unchanged.
		StringBuilder stored = new StringBuilder("價錢 $1.50 (a+b)*c? \\d ");
		for (String tag : EmojiSet.getEmojiScrs()) stored.append(tag).append(" x");
		String wire = toWire(stored.toString());
		assertFalse(wire.contains("<img"));
		assertEquals(EmojiSet.getEmojiCharacters().get(1), toWire(EmojiSet.getEmojiScrs().get(1)));
		assertEquals(stored.toString(), fromWire(wire));
	}

	@Test
	public void oldPrivateUseEmojiBecomeTheirTags() {
		for (int i = 0; i < EmojiSet.getEmojiUnicodes().size(); i++) {
			// Each getEmojiUnicodes entry is read as base-16 and cast to a single char.
			char old = (char) Integer.parseInt(EmojiSet.getEmojiUnicodes().get(i), 16);
			assertEquals("hi " + EmojiSet.getEmojiScrs().get(i), fromWire("hi " + old));
		}
	}
}
