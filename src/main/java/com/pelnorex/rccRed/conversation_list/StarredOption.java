/*
 * Holds one entry of the starred-message option list: the DisplayOptions value it selects, a
 * title, an icon resource id and an unread count; only the count can change after construction,
 * through setUnread.
 */
package com.pelnorex.rccRed.conversation_list;

public class StarredOption {
	private int _icon;
	private String _title;
	private DisplayOptions _displayOption;
	private int _unread;
	
	public StarredOption(DisplayOptions displayOption, String title, int icon, int unread) {
		_displayOption = displayOption;
		_title = title;
		_icon = icon;
		_unread = unread;
	}
	
	public int getIcon() {
		return _icon;
	}
	
	public String getTitle() {
		return _title;
	}
	
	public DisplayOptions getDisplayOption() {
		return _displayOption;
	}
	
	public int getUnread() {
		return _unread;
	}
	public void setUnread(int unread) {
		_unread = unread;
	}
	
	public enum DisplayOptions {
		UNREAD, IMPORTANT, ALL
	}
}
