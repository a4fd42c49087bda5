/*
 * Binds news rows to a list: each row shows the title, a short excerpt, an unread tick and a
 * selection checkbox. Row selection lives in the caller-supplied _isSelectedArray, indexed the
 * same way as _newsArray. getView reads and toggles that list, and update() rebuilds it. The
 * excerpt is built from the HTML content the first time a row needs it and is then kept on the
 * NewsObj.
 */
package com.pelnorex.rccRed.news;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.rc_object.NewsObj;

import java.util.ArrayList;

public class NewsListForRcNews_Adapter extends BaseAdapter {
	private LayoutInflater _mInflater;
	private ArrayList<NewsObj> _newsArray;
	/**
	 * Shared with the caller and read by position, so it must hold at least as many entries as
	 * _newsArray before rows are drawn.
	 */
	private ArrayList<Boolean> _isSelectedArray;
	private Context _context;

	protected NewsListForRcNews_Adapter(Context context, ArrayList<NewsObj> newsArray, ArrayList<Boolean> isSelectedArray) {
		_newsArray = newsArray;
		_mInflater = LayoutInflater.from(context);
		_isSelectedArray = isSelectedArray;
		_context = context;
	}

	public int getCount() {
		return _newsArray.size();
	}

	public Object getItem(int pos) {
		return _newsArray.get(pos);
	}

	public long getItemId(int pos) {
		return pos;
	}

	public View getView(final int pos, View convertView, ViewGroup parentView) {
		final NewsObj news = (NewsObj) this.getItem(pos);

		// A recycled row is reused as is, so every view below is reset on each call, listener
		// included.
		if (convertView == null)
			convertView = _mInflater.inflate(R.layout.news_list_row, null);

		// Set ID
		TextView newsContent = (TextView) convertView.findViewById(R.id.news_list_row_NewsContent);
		TextView newsTitle = (TextView) convertView.findViewById(R.id.news_list_row_NewsTitle);
		ImageView tickImageView = (ImageView) convertView.findViewById(R.id.news_list_row_tick);
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.news_list_row_checkBox);

		// set First Sentence

		if (news.getFirstSentence().equals(""))
			setFirstSentenceOfNews(news);

		// Set Text for items
		newsContent.setText(news.getFirstSentence());
		newsTitle.setText(news.getTitle());

		// The tick marks unread news and is hidden once read.
		if (news.getIsRead() == false)
			tickImageView.setVisibility(View.VISIBLE);
		else
			tickImageView.setVisibility(View.INVISIBLE);

		checkBox.setChecked(_isSelectedArray.get(pos));

		if (getIsAllowToRemoveNews())
			checkBox.setVisibility(View.VISIBLE);
		else
			checkBox.setVisibility(View.INVISIBLE);

		// A new listener is set each time so a recycled view toggles the entry for its current
		// pos, not a stale one.
		checkBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_isSelectedArray.set(pos, !_isSelectedArray.get(pos));
				((CheckBox) v).setChecked(_isSelectedArray.get(pos));
			}
		});

		return convertView;
	}

	public void update() {
		// Resets selection to one false entry per news item, which keeps the two lists the same
		// size.
		synchronized (this) {
			_isSelectedArray.clear();
			for (int i = 0; i < _newsArray.size(); i++)
				_isSelectedArray.add(false);
		}
		this.notifyDataSetChanged();
	}

	private boolean getIsAllowToRemoveNews() {
		// Requires the adapter's context to be a NewsListForRcNews_Activity; any other context
		// fails this cast.
		return ((NewsListForRcNews_Activity) _context).getIsAllowToRemoveNews();
	}

	private void setFirstSentenceOfNews(NewsObj news) {
		// Joins at most the first three lines of the plain text, with ": " after the first; lines
		// "A","B","C","D" give "A: BC", and a single line "A" gives "A".
		String[] contentSpited = Html.fromHtml(news.getContent()).toString().split("\n");
		String firstSentence = "";
		for (int i = 0; i < 3; i++) {
			if (i < contentSpited.length) {
				if(i==1)
					firstSentence += ": ";
				firstSentence += contentSpited[i];
			}
		}
		news.setfirstSentence(firstSentence);
	}
}
