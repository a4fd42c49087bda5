/*
 * Holds one news item and passes it between Android components as a Parcelable. writeToParcel
 * writes ten strings in a fixed order, and readFromParcel reads them back in that same order, so
 * the two methods must change together. The creation date travels as text in RcEnum.SAVE_FORMAT,
 * and the read flag travels as "true" or "false".
 */
package com.pelnorex.rccRed.rc_object;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnorex.rccRed.RcEnum;

import java.util.Date;

public class NewsObj implements Parcelable{
	private Date _createDate = null;
	private String _title = "";
	private String _childLevel = "";
	private String _parentLevel = "";
	private String _newsID = "";
	private String _author = "";
	private boolean _isRead = false;
	private String _content = "";
	private String _link = "";
	private String _firstSentence = "";
		
	public NewsObj(){}
	
	/**
	 * Used only by CREATOR, which rebuilds an instance by reading a parcel that writeToParcel
	 * filled.
	 */
	NewsObj(Parcel in){
		readFromParcel(in);
	}
	
	public void setTitle(String title){
		_title = title;
	}
	
	public String getTitle(){
		return _title;
	}
	
	public void setChildLevel(String childLevel){
		_childLevel = childLevel;
	}
	
	public String getChildLevel(){
		return _childLevel;
	}
	
	public void setParentLevel(String parentLevel){
		_parentLevel = parentLevel;
	}
	
	public String getParentLevel(){
		return _parentLevel;
	}
	
	public void setNewsID(String newsID){
		_newsID = newsID;
	}
	
	public String getNewsID(){
		return _newsID;
	}
	
	public void setAuthor(String author){
		_author = author;
	}
	
	public String getAuthor(){
		return _author;
	}
	
	public void setIsRead(boolean isRead){
		_isRead = isRead;
	}
	
	public boolean getIsRead(){
		return _isRead;
	}
	
	public void setCreateDate(Date createDate){
		_createDate = createDate;
	}
	
	public Date getCreateDate(){
		return _createDate;
	}
	
	public void setContent(String content){
		_content = content;
	}
	
	public String getContent(){
		return _content;
	}
	
	public String getLink(){
		return _link;
	}
	
	public void setLink(String link){
		_link = link;
	}
	
	public void setfirstSentence(String firstSentence){
		_firstSentence = firstSentence;
	}	
	public String getFirstSentence(){
		return _firstSentence;
	}
	
	/*****************************************************
	 * for Parcelable
	 *****************************************************/ 
	public int describeContents(){
		return 0;
	}
	
	public void readFromParcel(Parcel in){
		String dateString = in.readString();
		// parse throws on a null or malformed string. The catch then sets the creation date to the
		// current time, so a successful read never leaves it null.
		try{
			setCreateDate(RcEnum.SAVE_FORMAT.parse(dateString));
		}catch(Exception e){
			setCreateDate(new Date());
		}
		_title = in.readString();
		_childLevel = in.readString();
		_parentLevel = in.readString();
		_newsID = in.readString();
		_author = in.readString();
		// parseBoolean gives true only for "true" in any letter case. Any other text, or null,
		// reads as false.
		_isRead = Boolean.parseBoolean(in.readString());
		_content = in.readString();
		_link = in.readString();
		_firstSentence = in.readString();
	}
	
	/**
	 * Android finds this static field by name when unparceling. newArray returns an array of nulls
	 * for the platform to fill.
	 */
	public static final Parcelable.Creator<NewsObj> CREATOR = new Creator<NewsObj>() {
		@Override
		public NewsObj createFromParcel(Parcel source) {
			return new NewsObj(source);
		}

		@Override
		public NewsObj[] newArray(int size) {
			return new NewsObj[size];
		}
	};
	
	/**
	 * The write order must match readFromParcel field for field. The flags argument is ignored.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(RcEnum.SAVE_FORMAT.format(_createDate));
		out.writeString(_title);
		out.writeString(_childLevel);
		out.writeString(_parentLevel);
		out.writeString(_newsID);
		out.writeString(_author);
		// Concatenating with "" turns the boolean into "true" or "false", which readFromParcel
		// turns back with parseBoolean.
		out.writeString(_isRead+"");
		out.writeString(_content);
		out.writeString(_link);
		out.writeString(_firstSentence);
	}	
	
}
