/*
 * Plain holder of the strings that describe one emoji, each with its own getter and setter; no
 * field is validated or derived from another.
 */
package com.pelnorex.rccRed.emoji;

public class EmojiObj {
	private String _character;
	private String _utf8;
	private String _unicode;
	private String _fileName;
	private String _description;
	private String _id;
	
	public EmojiObj(String character, String utf8, String unicode, String fileName, String description) {
		_character = character;
		_utf8 = utf8;
		_unicode = unicode;
		_fileName = fileName;
		_description = description;
	}
	
	/**
	 * Leaves the character null until setCharacter is called; with either constructor the id
	 * starts null and is set only by setId.
	 */
	public EmojiObj(String utf8, String unicode, String fileName, String description) {
		_utf8 = utf8;
		_unicode = unicode;
		_fileName = fileName;
		_description = description;
	}
	
	public void setId(String id) {
		_id = id;
	}
	
	public String getId() {
		return _id;
	}
	
	public void setCharacter(String character) {
		_character = character;
	}
	
	public String getCharacter() {
		return _character;
	}
	
	public void setUtf8(String utf8) {
		_utf8 = utf8;
	}
	
	/**
	 * Returns the value given as utf8 to a constructor or to setUtf8.
	 */
	public String getUtf8Code() {
		return _utf8;
	}
	
	public void setUnicode(String unicode) {
		_unicode = unicode;
	}
	
	public String getUnicode() {
		return _unicode;
	}
	
	public void setFileName(String fileName) {
		_fileName = fileName;
	}
	
	public String getFileName() {
		return _fileName;
	}
	
	public void setDescription(String description) {
		_description = description;
	}
	
	public String getDescription() {
		return _description;
	}
}
