/*
 * Lists stored news for one parent title, filtered by the child title picked in a spinner, with a
 * delete mode. showNewsList asks the application's News_SqlHelper to refill the shared _newsArray
 * and then notifies the adapter, which was built with the same _newsArray and _isSelectedArray
 * lists. The title-bar delete button enters selection mode and shows a pop-out menu. Confirm
 * deletes the flagged items and reloads the list, while cancel only clears the flags. The options
 * menu can delete every listed item or refresh. Opening an item starts News_EachNews_Activity for
 * a result, and a returned position opens that item next.
 */
package com.pelnorex.rccRed.news;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.NewsObj;
import com.pelnorex.rccRed.sql_helper.News_SqlHelper;

import java.util.ArrayList;

public class NewsListForRcNews_Activity extends ListActivity
{
    /**
     * Obtained from MainApplication, so it is shared with the rest of the app rather than owned
     * here.
     */
    private News_SqlHelper _news_DBHelper;
    private NewsListForRcNews_Adapter _newsListAdapter;

    private ArrayList<NewsObj> _newsArray;
    private ArrayList<String> _childTitleList;
    /**
     * Selection flags; removeNews treats flag i as belonging to _newsArray item i.
     */
    private ArrayList<Boolean> _isSelectedArray;

    private String _parentLevelTitle;

    private LinearLayout _popoutMenuLayout;
    private ImageButton _rightImageBtn;

    /**
     * True only while the pop-out delete menu is showing. The adapter can read it through
     * getIsAllowToRemoveNews.
     */
    private boolean _isAllowToRemoveNews;
    /**
     * Index into _childTitleList; 0 means every item under the parent title.
     */
    private int _spinnerSelectedPosition = 0;

    private static final int MENU_DELETE_ALL = 0;
    private static final int MENU_REFRESH = MENU_DELETE_ALL + 1;

    private static final int RESULT_SWICTH_PAGE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_list);

        _parentLevelTitle = getIntent().getStringExtra(RcEnum.INTENT_EXTRA_PARENT_LEVEL_TITLE);

        // ////Initialize title bar
        _popoutMenuLayout = (LinearLayout) findViewById(R.id.news_list_popout_menu);
        // Both calls use _popoutMenuLayout, so it must be looked up first.
        initializeTitleBar();
        initializePopOutMenu();

        // Must be set before initialize(), which queries the child titles from it.
        _news_DBHelper = ((MainApplication) getApplication())
                .getNewsDBHelper();

        // ////get news list
        _newsArray = new ArrayList<NewsObj>();
        _childTitleList = new ArrayList<String>();
        _isSelectedArray = new ArrayList<Boolean>();

        // ////set list view
        _newsListAdapter = new NewsListForRcNews_Adapter(this, _newsArray, _isSelectedArray);
        setListAdapter(_newsListAdapter);

        initialize();
    }

    private void initializeTitleBar()
    {
        TextView headTitleTV = (TextView) findViewById(R.id.TitleBar_HeaderTitleTV);
        headTitleTV.setText(_parentLevelTitle);

        _rightImageBtn = (ImageButton) findViewById(R.id.TitleBar_RightImageBtn);
        setRightImageButtonOfTitleBar(_rightImageBtn);
    }

    private void setRightImageButtonOfTitleBar(ImageButton rightImageBtn)
    {
        _rightImageBtn.setVisibility(View.VISIBLE);
        _rightImageBtn.setImageResource(R.drawable.delete);
        _rightImageBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The first press enters delete mode and disables the button, so only confirm or
                // cancel can leave the mode and re-enable it. The redraw lets the rows reflect the
                // mode.
                if (_isAllowToRemoveNews == false)
                {
                    _isAllowToRemoveNews = !_isAllowToRemoveNews;
                    _popoutMenuLayout.setVisibility(View.VISIBLE);
                    v.setEnabled(false);
                }
                updateAdapter();
            }
        });
    }

    private void initializePopOutMenu()
    {
        _popoutMenuLayout.setVisibility(View.GONE);
        Button confirmBtn = (Button) findViewById(R.id.news_list_confirmBtn);
        confirmBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Deletes the flagged items, leaves delete mode and reloads from the database, so
                // the deleted items drop out of the list.
                removeNews();
                _popoutMenuLayout.setVisibility(View.GONE);
                _isAllowToRemoveNews = false;
                _rightImageBtn.setEnabled(true);
                showNewsList();
            }
        });
        Button cancelBtn = (Button) findViewById(R.id.news_list_cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clears every flag without touching the database; the list is only redrawn, not
                // reloaded.
                for (int i = 0; i < _isSelectedArray.size(); i++)
                {
                    _isSelectedArray.set(i, false);
                }
                _popoutMenuLayout.setVisibility(View.GONE);
                _isAllowToRemoveNews = false;
                _rightImageBtn.setEnabled(true);
                updateAdapter();
            }
        });
    }

    /**
     * Deletes by news ID each item whose flag is true and resets that flag. updateAllCursor is
     * called once after the loop rather than once per item.
     */
    private void removeNews()
    {
        synchronized (this)
        {
            for (int i = 0; i < _isSelectedArray.size(); i++)
            {
                if (_isSelectedArray
                        .get(i) == true)
                {
                    NewsObj news = _newsArray.get(i);
                    _news_DBHelper.removeNews(news.getNewsID());
                    _isSelectedArray.set(i, false);
                }
            }
            _news_DBHelper.updateAllCursor();
        }
    }

    /**
     * Removes every item currently in _newsArray, which is the current filter: all news under the
     * parent title when position 0 is selected.
     */
    private void removeAllNewsWithThisChildTitle()
    {
        synchronized (this)
        {
            for (NewsObj news : _newsArray)
            {
                _news_DBHelper.removeNews(news.getNewsID());
            }
            _news_DBHelper.updateAllCursor();
        }
    }

    protected boolean getIsAllowToRemoveNews()
    {
        return _isAllowToRemoveNews;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(0, MENU_DELETE_ALL, 0,
                getResources().getString(R.string.menu_delete_all_news)).setIcon(
                R.drawable.ic_menu_delete);
        menu.add(0, MENU_REFRESH, 0,
                getResources().getString(R.string.menu_refresh)).setIcon(
                R.drawable.ic_menu_refresh);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch (item.getItemId())
        {
            case MENU_DELETE_ALL:
            {
                removeAllNewsWithThisChildTitle();
                showNewsList();
                break;
            }
            case MENU_REFRESH:
            {
                refresh();
                showNewsList();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void refresh()
    {
        _news_DBHelper.updateAllCursor();
    }

    private void initialize()
    {
        // Fills _childTitleList before setSpinner binds it. showNewsList reads this list at
        // _spinnerSelectedPosition, so it needs at least one entry.
        _news_DBHelper.getChildTitle(_childTitleList, _parentLevelTitle);
        setSpinner();
    }

    private void setSpinner()
    {
        Spinner spinner = (Spinner) findViewById(R.id.news_list_spinner);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, _childTitleList);
        arrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                    long id)
            {
                // Also fires for the initial selection once the adapter is set, which loads the
                // first list when the screen opens.
                _spinnerSelectedPosition = position;
                showNewsList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

    }

    private void updateAdapter()
    {
        _newsListAdapter.update();
    }

    private void showNewsList()
    {
        synchronized (this)
        {
            // Read on every call, even at position 0 where the title is not used.
            String childTitle = _childTitleList.get(_spinnerSelectedPosition);
            // position 0 lists every news item under the parent title
            if (_spinnerSelectedPosition != 0)
            {
                _news_DBHelper.getNewsByChildTitle(_newsArray,
                        childTitle,
                        _parentLevelTitle);
            } else
            {
                _news_DBHelper.getNewsByParentTitle(_newsArray,
                        _parentLevelTitle);
            }
            _newsListAdapter.update();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        openNewsContentWithPos(position);
    }

    /**
     * The read flag is set only after startActivityForResult returns. Any exception, such as an
     * out-of-range position, is swallowed, and the item is then left unmarked.
     */
    private void openNewsContentWithPos(int position)
    {
        try
        {
            Intent intent = new Intent(this,
                    News_EachNews_Activity.class);

            NewsObj news = _newsArray.get(position);
            intent.putExtra(RcEnum.INTENT_EXTRA_NEWS, news);

            intent.putExtra(RcEnum.INTENT_EXTRA_POS_IN_CHILE_LEVEL, position);
            intent.putExtra(RcEnum.INTENT_EXTRA_SIZE_OF_CHILD_LEVEL, _newsArray.size());
            intent.putExtra(RcEnum.INTENT_EXTRA_PARENT_LEVEL_TITLE, _parentLevelTitle);
            startActivityForResult(intent, RESULT_SWICTH_PAGE);
            _newsArray.get(position).setIsRead(
                    true);
        } catch (Exception e)
        {
        }
    }

    /**
     * A RESULT_OK reply opens the returned position if it lies in 0 to size-1 (the -1 default is
     * dropped). Any other result just redraws rows from the current _newsArray.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode)
        {
            case RESULT_SWICTH_PAGE:
            {
                if (resultCode == RESULT_OK)
                {
                    int position = intent.getIntExtra(RcEnum.INTENT_EXTRA_POS_IN_CHILE_LEVEL,
                            -1);

                    if (position >= 0 && position < _newsArray.size())
                    {
                        openNewsContentWithPos(position);
                    }
                } else
                {
                    updateAdapter();
                }
                break;
            }
        }

    }

}
