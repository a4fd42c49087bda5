/*
 * Exercises the news screens reached from the More tab, whose list holds four rows once the
 * company news is fetched after login. more() opens one of those rows. Rows 2 and 3 give company
 * news lists for two parent titles, and row 0 gives the RSS feed list. Read marks and deletions
 * are checked both on screen, through adapters, spinners and row views, and in storage, through
 * the news database helper. One test drives SimpleList_Adapter directly.
 */
package com.pelnorex.rccRed.news;

import android.app.Activity;
import android.app.ListActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnorex.rccRed.Host;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.navigation_more.SimpleList_Adapter;
import com.pelnorex.rccRed.rc_object.NewsObj;
import com.pelnorex.rccRed.rc_object.SimpleListItemObj;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static com.pelnorex.rccRed.contact_list.ContactListTest.login;
import static com.pelnorex.rccRed.contact_list.ContactListTest.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19: company news by parent and child title, read marks and delete; RSS news by feed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Phone.class)
public class NewsTest {
	Host host;

	@Before
	public void setUp() throws Exception {
		Host.freshServer();
		host = new Host();
	}

	/** Logs in and opens the More tab, which fetches the company news; then opens its row. */
	Activity more(int row, int rows) throws Exception {
		// Waiting for the expected row count makes sure the fetch is in before the click. Clicking
		// earlier could hit a missing or different row.
		login(host, "cfs.howl", "pass4567");
		Activity more = host.tab(3);
		ListView list = (ListView) more.findViewById(R.id.simple_listview);
		assertTrue(host.until(() -> list.getAdapter().getCount() == rows, 10000));
		list.performItemClick(null, row, row);
		host.step();
		return host.top();
	}

	/**
	 * Reads the adapter item, so it only works on lists whose items are NewsObj.
	 */
	static String title(ListActivity screen, int row) {
		return ((NewsObj) screen.getListAdapter().getItem(row)).getTitle();
	}

	/**
	 * getChildAt counts laid-out rows from the first visible one. The index therefore matches the
	 * adapter position only while the list is at its top.
	 */
	static View rowView(ListActivity screen, int row, int id) {
		return screen.getListView().getChildAt(row).findViewById(id);
	}

	/**
	 * Fills a new list with what the database helper holds for the parent title.
	 */
	ArrayList<NewsObj> stored(String parent) {
		ArrayList<NewsObj> news = new ArrayList<NewsObj>();
		((MainApplication) host.app).getNewsDBHelper().getNewsByParentTitle(news, parent);
		return news;
	}

	@Test
	public void companyNewsByParentAndChildTitleWithReadMarks() throws Exception {
		// Row 3 opens the branch list, which holds one item; going back returns to the More list.
		NewsListForRcNews_Activity branch = (NewsListForRcNews_Activity) more(3, 4);
		assertEquals("中環分行", ((TextView) branch.findViewById(R.id.TitleBar_HeaderTitleTV)).getText().toString());
		assertEquals(1, branch.getListAdapter().getCount());
		assertEquals("分行開放日", title(branch, 0));
		branch.onBackPressed();
		host.step();

		ListView parents = (ListView) host.top().findViewById(R.id.simple_listview);
		// Row 2 opens a list of three items whose spinner offers the child titles.
		parents.performItemClick(null, 2, 2);
		host.step();
		NewsListForRcNews_Activity head = (NewsListForRcNews_Activity) host.top();
		assertEquals(3, head.getListAdapter().getCount());
		Spinner children = (Spinner) head.findViewById(R.id.news_list_spinner);
		assertEquals(3, children.getCount());
		assertEquals("人事通告", children.getItemAtPosition(1));
		// Choosing child title 1 filters the list down to two items.
		children.setSelection(1);
		assertTrue(host.until(() -> head.getListAdapter().getCount() == 2, 5000));
		assertEquals("年度培訓日", title(head, 0));
		// An unread row shows its tick.
		assertEquals(View.VISIBLE, rowView(head, 0, R.id.news_list_row_tick).getVisibility());

		head.getListView().performItemClick(null, 0, 0);
		host.step();
		Activity page = host.top();
		assertEquals("年度培訓日", ((TextView) page.findViewById(R.id.News_Page_Title)).getText().toString());
		// The page number counts within the filtered list: the first of its two items.
		assertEquals("1/2", ((TextView) page.findViewById(R.id.News_Page_PageNo_TV)).getText().toString());
		page.findViewById(R.id.News_Page_NextBtn).performClick();
		// Next opens a new News_EachNews_Activity, so the wait requires a different instance from
		// the first page.
		assertTrue(host.until(() -> host.top() != page && host.top() instanceof News_EachNews_Activity, 5000));
		Activity next = host.top();
		assertEquals("新任分行經理", ((TextView) next.findViewById(R.id.News_Page_Title)).getText().toString());
		next.onBackPressed();
		// Both items read through the pages lose their tick. Waiting on row 1 covers the list
		// refreshing after back.
		assertTrue(host.until(() -> host.top() == head && rowView(head, 1, R.id.news_list_row_tick).getVisibility() == View.INVISIBLE, 5000));
		assertEquals(View.INVISIBLE, rowView(head, 0, R.id.news_list_row_tick).getVisibility());
		// In storage, every item under this parent except the one never opened is marked read. The
		// title serves as the assertion message.
		for (NewsObj news : stored("總行")) assertEquals(news.getTitle(), !news.getTitle().equals("新推出網上服務"), news.getIsRead());
	}

	@Test
	public void moreRowReusedForAFullItemShowsItAll() {
		// Row 0 has no title, content or icon. Its view is reused as convertView for the full row
		// 1, so the adapter must make all three parts visible again.
		ArrayList<SimpleListItemObj> items = new ArrayList<SimpleListItemObj>();
		items.add(new SimpleListItemObj(null, null, null));
		items.add(new SimpleListItemObj("總行", "3", host.app.getResources().getDrawable(R.drawable.branch)));
		SimpleList_Adapter adapter = new SimpleList_Adapter(host.app, items);
		View row = adapter.getView(1, adapter.getView(0, null, null), null);
		for (int id : new int[] {R.id.simple_list_row_Title, R.id.simple_list_row_Content, R.id.simple_list_row_Icon}) {
			assertEquals(View.VISIBLE, row.findViewById(id).getVisibility());
		}
	}

	@Test
	public void deleteCompanyNews() throws Exception {
		NewsListForRcNews_Activity head = (NewsListForRcNews_Activity) more(2, 4);
		assertEquals(3, head.getListAdapter().getCount());
		// The right title button shows the delete menu, and step() lets the rows show their
		// checkboxes.
		head.findViewById(R.id.TitleBar_RightImageBtn).performClick();
		assertEquals(View.VISIBLE, head.findViewById(R.id.news_list_popout_menu).getVisibility());
		host.step();
		String first = title(head, 0);
		rowView(head, 0, R.id.news_list_row_checkBox).performClick();
		head.findViewById(R.id.news_list_confirmBtn).performClick();
		host.step();
		assertEquals(2, head.getListAdapter().getCount());
		// Storage loses just the checked item.
		assertEquals(2, stored("總行").size());
		for (NewsObj news : stored("總行")) assertFalse(news.getTitle().equals(first));

		// Menu item 0 empties this parent's list and its storage, while the other parent's single
		// item stays.
		shadowOf(head).clickMenuItem(0); // delete all
		assertEquals(0, head.getListAdapter().getCount());
		assertEquals(0, stored("總行").size());
		assertEquals(1, stored("中環分行").size());
	}

	@Test
	public void rssNewsByFeed() throws Exception {
		NewsListForNotRcNews_Activity info = (NewsListForNotRcNews_Activity) more(0, 4);
		assertEquals(host.app.getString(R.string.information), ((TextView) info.findViewById(R.id.TitleBar_HeaderTitleTV)).getText().toString());
		// The feed list loads two items and toasts its success message.
		assertTrue(host.until(() -> info.getListAdapter().getCount() == 2, 10000));
		assertEquals("住宅成交回升", title(info, 0));
		assertTrue(toasted(host, R.string.MyBroadcastReceiver_GET_NOT_RC_NEWS_success));
		Spinner feeds = (Spinner) info.findViewById(R.id.news_list_spinner);
		// There are four feeds, and choosing feed 2 reloads the list with that feed's items.
		assertEquals(4, feeds.getCount());
		feeds.setSelection(2);
		assertTrue(host.until(() -> title(info, 0).equals("本港天氣炎熱"), 10000));
		assertEquals("新巴士路線啟用", title(info, 1));

		// Opening row 1 shows its title and its publish time on the news page.
		info.getListView().performItemClick(null, 1, 1);
		host.step();
		assertEquals("新巴士路線啟用", ((TextView) host.top().findViewById(R.id.News_Page_Title)).getText().toString());
		// published 12:00 on the phone's clock (the feed writes it as 04:00Z)
		assertEquals("2024-05-20 12:00:00", ((TextView) host.top().findViewById(R.id.News_Page_Date)).getText().toString());
	}
}
