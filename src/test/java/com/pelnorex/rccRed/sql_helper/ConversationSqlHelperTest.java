package com.pelnorex.rccRed.sql_helper;

import android.content.Intent;

import com.pelnorex.rccRed.Host;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.contact_list.ContactListTest;
import com.pelnorex.rccRed.conversation_list.ConversationTest;
import com.pelnorex.rccRed.conversation_list.Conversation_Activity;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.LastMsgObj;
import com.pelnorex.rccRed.rc_object.MessageObj;
import com.pelnorex.rccRed.rc_object.PersonObj;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Conversation_SqlHelper's rules that the chat and the conversation list rest on: pages of a
 * conversation, and the conversation's entry (last message, status, unread count) following its
 * messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Phone.class)
public class ConversationSqlHelperTest {
	static final String ME = ConversationTest.ME, OTHER = "cfs.chantm";
	static final long T0 = 1700000000000L;
	Host host;
	MainApplication app;
	Conversation_SqlHelper messages;

	@Before
	public void setUp() throws Exception {
		Host.freshServer();
		host = new Host();
		host.print = false;
		app = (MainApplication) host.app;
		ContactListTest.login(host, ME, "pass4567");
		messages = app.getConversationDBHelper();
		// the other is a contact, as a received message's sender is made one
		PersonObj other = new PersonObj();
		other.setUserID(OTHER);
		other.setIsRegistered(true);
		app.insertContactPerson(other);
	}

	MessageObj insert(String from, String to, String content, short status, long time) {
		MessageObj msg = new MessageObj();
		msg.setMsgID(UUID.randomUUID().toString());
		msg.setSenderID(from);
		msg.setReceiverID(to);
		msg.setContent(content);
		msg.setType((short) (from.equals(ME) ? 0 : 1));
		msg.setStatus(status);
		msg.setSendOrRevTime(new Date(time));
		assertTrue(messages.insertMsgIntoDb(msg, -1) != -1);
		return msg;
	}

	static List<String> contents(List<MessageObj> msgs) {
		List<String> contents = new ArrayList<>();
		for (MessageObj msg : msgs) contents.add(msg.getContent());
		return contents;
	}

	@Test
	public void pagesFromTheNewestEachOldestFirst() throws Exception {
		List<String> all = new ArrayList<>();
		// two a second: the times are kept to the second, so the order within one is the insert order
		for (int i = 0; i < 25; i++) {
			insert(OTHER, ME, "m" + i, (short) 4, T0 + i / 2 * 1000);
			all.add("m" + i);
		}
		insert("cfs.leekm", ME, "not this one", (short) 4, T0 + 5000);
		assertEquals(all.subList(5, 25), contents(messages.getMsgArrayByID(OTHER, 0, 20)));
		assertEquals(all.subList(0, 5), contents(messages.getMsgArrayByID(OTHER, 20, 20)));
		assertEquals(0, messages.getMsgArrayByID(OTHER, 25, 20).size());

		// the chat shows the newest page, and its header adds the older one in front
		Conversation_Activity chat = host.launch(new Intent(app, Conversation_Activity.class).putExtra(RcEnum.INTENT_EXTRA_RECEIVER_ID, OTHER));
		assertTrue(host.until(() -> chat.getListAdapter().getCount() == 20, 5000));
		chat.findViewById(R.id.btn_conversation_list_header).performClick();
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < chat.getListAdapter().getCount(); i++) shown.add(((MessageObj) chat.getListAdapter().getItem(i)).getContent());
		assertEquals(all, shown);
	}

	@Test
	public void lastMessageFollowsSendingReceivingReadingDeleting() {
		insert(OTHER, ME, "r1", (short) 4, T0 + 1000);
		insert(OTHER, ME, "r2", (short) 4, T0 + 2000);
		check("r2", 4, 2);
		// a late one older than the last only adds to the unread count
		insert(OTHER, ME, "r0", (short) 4, T0);
		check("r2", 4, 3);

		MessageObj sent = insert(ME, OTHER, "s1", (short) 1, T0 + 3000);
		check("s1", 1, 3);
		messages.updateMsgStatusAndTime(sent.getIdInDB(), (short) 2, new Date(T0 + 4000), sent);
		check("s1", 2, 3);

		messages.updateAllMsgToRead(OTHER);
		check("s1", 2, 0);
		assertEquals(3, messages.getMsgArrayByID(OTHER, 1, 1).get(0).getStatus());

		assertEquals(1, messages.removeMsg(sent.getMsgID(), OTHER));
		check("r2", 3, 0);
		insert(ME, OTHER, "s2", (short) 1, T0 + 5000);
		messages.initializeSendingMsg();
		check("s2", 0, 0);
		assertEquals(0, messages.getMsgArrayByID(OTHER, 0, 1).get(0).getStatus());

		// delete all from the chat keeps the entry, empty; deleting the contact drops it
		insert(OTHER, ME, "r3", (short) 4, T0 + 6000);
		assertTrue(messages.removeAllMsg(OTHER, true));
		check("", 0, 0);
		insert(OTHER, ME, "r4", (short) 4, T0 + 7000);
		check("r4", 4, 1);
		assertTrue(messages.removeAllMsg(OTHER, false));
		assertNull(app.getLastMsgByContactPersonID(OTHER));
		assertEquals(0, app.getLastMsgNoOfUnread());
	}

	@Test
	public void lastMessagesOrderNewestFirst() {
		LastMsgObj a = new LastMsgObj(), b = new LastMsgObj(), newer = new LastMsgObj();
		a.setDate(new Date(T0));
		b.setDate(new Date(T0));
		newer.setDate(new Date(T0 + 1000));
		LastMsgObj.LastMsgObjComparator newestFirst = new LastMsgObj.LastMsgObjComparator();
		assertEquals(0, newestFirst.compare(a, b));
		assertTrue(newestFirst.compare(newer, a) < 0 && newestFirst.compare(a, newer) > 0);
	}

	/** The conversation's entry in the list the app shows, and the unread total of the Unread row and notification. */
	void check(String description, int status, int unread) {
		LastMsgObj entry = app.getLastMsgByContactPersonID(OTHER);
		assertEquals(description, entry.getDescription());
		if (!description.isEmpty()) assertEquals(status, entry.getMsgStatus());
		assertEquals(unread, entry.getNoOfUnreadMsg());
		assertEquals(unread, app.getLastMsgNoOfUnread());
	}
}
