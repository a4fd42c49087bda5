/*
 * Shows one news item, passed in the launching Intent, together with its parent title, its index
 * in its group and the group size. onCreate reads these extras, closes at once if there is no
 * news, then builds the title bar, the paging buttons and the page number. Opening unread news
 * marks it read in memory and in the database, then refreshes the database cursors. Prev and Next
 * do not load news here: they finish with RESULT_OK and the neighbouring index in the result
 * Intent.
 */
package com.pelnorex.rccRed.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.NewsObj;
import com.pelnorex.rccRed.sql_helper.News_SqlHelper;

public class News_EachNews_Activity extends Activity {
	private NewsObj _news;
	private int _posInChildLevel;
	/**
	 * Both default to -1 when the extras are absent.
	 */
	private int _sizeOfChildLevel;
	private String _parentLevelTitle;
	private News_SqlHelper _news_DBHelper;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_page);

		// A failed read leaves _news null, so the null check below returns before any view is
		// touched.
		try {
			_news = (NewsObj) getIntent().getParcelableExtra(RcEnum.INTENT_EXTRA_NEWS);
		}
		catch (Exception e) {
			finish();
		}
		
		if(_news == null) {
			finish();
			return;
		}

		_parentLevelTitle = getIntent().getStringExtra(RcEnum.INTENT_EXTRA_PARENT_LEVEL_TITLE);
		_posInChildLevel = getIntent().getIntExtra(RcEnum.INTENT_EXTRA_POS_IN_CHILE_LEVEL, -1);
		_sizeOfChildLevel = getIntent().getIntExtra(RcEnum.INTENT_EXTRA_SIZE_OF_CHILD_LEVEL, -1);

		// The database helper comes from the application object and is shared with other screens.
		_news_DBHelper = ((MainApplication) getApplication()).getNewsDBHelper();
		
		initializeTitleBar();
		initialize();
	}

	private void initializeTitleBar() {
		TextView headTitleTV = (TextView) findViewById(R.id.TitleBar_HeaderTitleTV);
		headTitleTV.setText(_parentLevelTitle);
	}

	private void initialize() {
		setPrevBtn();
		setNextBtn();
		setPageNo();

		NewsObj news = _news;
		
		// The database is written only on the first view, so reopening read news does no work.
		if (news.getIsRead() == false) {
			_news.setIsRead(true);

			// Update DBCursor
			_news_DBHelper.updateToReadByNewsID(_news.getNewsID());
			// The cursors are refreshed after the read flag is stored so that lists built from
			// them pick up the change.
			_news_DBHelper.updateCursorByParentTitle(_news.getParentLevel());
			_news_DBHelper.updateCursorByChildTitle(_news.getParentLevel(), _news.getChildLevel());
		}
		showNews(news);
	}

	private void showNews(NewsObj news) {
		TextView author = (TextView) this.findViewById(R.id.News_Page_Author);
		TextView date = (TextView) this.findViewById(R.id.News_Page_Date);
		WebView content = (WebView) this.findViewById(R.id.News_Page_Content);
		TextView title = (TextView) this.findViewById(R.id.News_Page_Title);

		// Empty content is replaced in the NewsObj itself with a string resource, so the
		// placeholder stays with the object.
		if (news.getContent().equals(""))
			news.setContent(getResources().getString(R.string.news_no_content));

		String contentInString = news.getContent();

		// A link is appended only when it has non-blank text after trimming.
		if (!news.getLink().trim().equals("")) {
			contentInString += "<br/><br/>" + "<a href=\"" + news.getLink() + "\">" + getResources().getString(R.string.news_link) + "</a>";
		}
		
		String html = "<html>"+
	              " <head> "+
	              " </head>"+
	              " <body>"+
	                  contentInString+
	                  "</body>"+
	                  " </html>";
		
		// The page is loaded as HTML data with a blank base URL and UTF-8 encoding.
		content.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", "");

		author.setText(news.getAuthor());
		date.setText(RcEnum.DATE_FORMAT.format(news.getCreateDate()));

		title.setText(news.getTitle());
	}

	private void setPageNo() {
		TextView pageNo = (TextView) this.findViewById(R.id.News_Page_PageNo_TV);
		// The int sum is evaluated before the string join, so index 0 of 5 shows "1/5".
		pageNo.setText(_posInChildLevel+1 + "/" + _sizeOfChildLevel);
	}

	private void setPrevBtn() {
		Button prevBtn = (Button) this.findViewById(R.id.News_Page_PrevBtn);
		// On the first item the button is disabled and gets no listener.
		if (_posInChildLevel == 0)
			prevBtn.setEnabled(false);
		else
			prevBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					// The caller receives the previous index, for example 3 gives 2.
					intent.putExtra(RcEnum.INTENT_EXTRA_POS_IN_CHILE_LEVEL, _posInChildLevel - 1);
					setResult(RESULT_OK, intent);
					finish();
				}

			});
	}

	private void setNextBtn() {
		Button nextBtn = (Button) this.findViewById(R.id.News_Page_NextBtn);
		// On the last item, where the index is size minus 1, the button is disabled.
		if (_posInChildLevel == _sizeOfChildLevel - 1)
			nextBtn.setEnabled(false);
		else
			nextBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra(RcEnum.INTENT_EXTRA_POS_IN_CHILE_LEVEL, _posInChildLevel + 1);
					setResult(RESULT_OK, intent);

					finish();
				}

			});
	}
}
