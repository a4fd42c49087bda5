/*
 * Holds a title, a content string and an icon for one list row, all set in the constructor and
 * only read through getters afterwards.
 */
package com.pelnorex.rccRed.rc_object;

import android.graphics.drawable.Drawable;

public class SimpleListItemObj {
	private String _title;
	private String _content;
	private Drawable _icon;
	
	public SimpleListItemObj(String title, String content, Drawable icon){
		_title = title;
		_content = content;
		_icon = icon;
	}
	
	public String getTitle(){
		return _title;
	}
	
	public String getContent(){
		return _content;
	}
	
	public Drawable getIcon(){
		return _icon;
	}

}
