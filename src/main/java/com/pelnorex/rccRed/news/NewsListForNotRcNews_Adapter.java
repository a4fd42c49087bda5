/*
 * Turns a shared list of NewsObj items into rows showing a title and a short excerpt. It holds the
 * caller's list itself, so callers change that list and then call update() to redraw. The excerpt
 * is built on first display from the item's HTML content and stored back on the NewsObj, so later
 * redraws reuse it. The tick image is always hidden in these rows.
 */
package com.pelnorex.rccRed.news;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.rc_object.NewsObj;

import java.util.ArrayList;

public class NewsListForNotRcNews_Adapter extends BaseAdapter
{

    private ArrayList<NewsObj> _newsArray;
    private LayoutInflater _mInflater;

    // constructor
    protected NewsListForNotRcNews_Adapter(Context context, ArrayList<NewsObj> newsArray)
    {
        // Stores the caller's list reference, so getCount and getItem always reflect that list's
        // current contents.
        _newsArray = newsArray;
        _mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        return _newsArray.size();

    }

    @Override
    public Object getItem(int pos)
    {
        return _newsArray.get(pos);
    }

    @Override
    public long getItemId(int pos)
    {
        // The row id is simply the position.
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parentView)
    {
        NewsObj news = (NewsObj) getItem(pos);

        // Reuses a recycled row when one is given; otherwise inflates a new one with no parent.
        if (convertView == null)
        { // if it's not recycled, initialize some
          // attributes
            convertView = _mInflater.inflate(R.layout.news_list_row, null);
        }

        TextView newsContent = (TextView) convertView.findViewById(R.id.news_list_row_NewsContent);
        TextView newsTitle = (TextView) convertView.findViewById(R.id.news_list_row_NewsTitle);
        ImageView tickImageView = (ImageView) convertView.findViewById(R.id.news_list_row_tick);

        // An empty excerpt is treated as not yet computed, so it is built once and cached on the
        // NewsObj.
        if (news.getFirstSentence().equals(""))
        {
            setFirstSentenceOfNews(news);
        }
        newsContent.setText(news.getFirstSentence());
        newsTitle.setText(news.getTitle());

        // Hidden unconditionally, so no row in this list ever shows the tick.
        tickImageView.setVisibility(View.GONE);

        return convertView;
    }

    public void update()
    {
        notifyDataSetChanged();
    }

    /**
     * Converts HTML to plain text, splits it on newlines and joins at most the first three lines,
     * with ": " only after the first. Example: "Title\nBody\nMore\nRest" gives i=0 "Title", i=1 ":
     * Body", i=2 "More", so the result is "Title: BodyMore". A single-line text gives just that
     * line.
     */
    private void setFirstSentenceOfNews(NewsObj news)
    {
        String content = news.getContent();
        String[] contentSpited = Html.fromHtml(content).toString().split("\n");

        String firstSentence = "";
        for (int i = 0; i < 3; i++)
        {
            if (i < contentSpited.length)
            {
                if (i == 1)
                {
                    firstSentence += ": ";
                }
                firstSentence += contentSpited[i];
            }
        }
        news.setfirstSentence(firstSentence);

    }

}
