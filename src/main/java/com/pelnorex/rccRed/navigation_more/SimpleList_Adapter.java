package com.pelnorex.rccRed.navigation_more;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.rc_object.SimpleListItemObj;

import java.util.ArrayList;

/**
 * Adapter that shows a list of title, content and icon rows, where any of the three may be absent.
 */
public class SimpleList_Adapter extends BaseAdapter
{
	private ArrayList<SimpleListItemObj> _items;
	private LayoutInflater _mInflater;
	
	public SimpleList_Adapter(Context context, ArrayList<SimpleListItemObj> items) 
	{
		// The list is kept by reference. After changing its contents, call update() so the view
		// redraws.
		_items = items;
		_mInflater = LayoutInflater.from(context);
	}//public SimpleList_Adapter(Context context, ArrayList<SimpleListItemObj> items) 
	
	@Override
	public int getCount()
	{
		return _items.size();
	}//public int getCount()

	@Override
	public Object getItem(int pos)
	{
		return _items.get(pos);
	}//public Object getItem(int pos)

	@Override
	public long getItemId(int pos)
	{
		// The position doubles as the row id, so ids change whenever items are inserted or
		// removed.
		return pos;
	}//public long getItemId(int pos)

	@Override
	public View getView(int pos, View convertView, ViewGroup parentView)
	{
		// A recycled row is reused as is, and only a null convertView inflates a new layout.
		if (convertView == null) 
			convertView = _mInflater.inflate(R.layout.simple_list_row, null); 
		
		TextView content = (TextView)convertView.findViewById(R.id.simple_list_row_Content);
		TextView title = (TextView)convertView.findViewById(R.id.simple_list_row_Title);
		ImageView icon = (ImageView)convertView.findViewById(R.id.simple_list_row_Icon);
		
		SimpleListItemObj item = (SimpleListItemObj)getItem(pos);
		String contentString = item.getContent();
		String titleString = item.getTitle();
		Drawable iconDrawable = item.getIcon();
		
		// A null title hides its view instead of showing empty text, and a set one shows it again
		// in a recycled row that hid it. The content and icon are handled the same way.
		if (titleString != null)
			title.setText(titleString);
		title.setVisibility(titleString != null ? View.VISIBLE : View.GONE);
		
		if (contentString != null)
			content.setText(contentString);
		content.setVisibility(contentString != null ? View.VISIBLE : View.GONE);
		
		if (iconDrawable != null)
			icon.setImageDrawable(iconDrawable);
		icon.setVisibility(iconDrawable != null ? View.VISIBLE : View.GONE);
		return convertView;
	}//public View getView(int pos, View convertView, ViewGroup parentView)

	/**
	 * Call this after the shared list has been changed, so the list view refreshes.
	 */
	public void update()
	{
		notifyDataSetChanged();		
	}//public void update()
}//public class SimpleList_Adapter extends BaseAdapter
