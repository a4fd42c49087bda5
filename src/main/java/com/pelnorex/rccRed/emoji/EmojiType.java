/*
 * Holds emoji categories, each pairing a TYPE with a file name. On first request it builds a
 * shared list with one entry per category, and every later getEmojiTypes call returns that same
 * list instance.
 */
package com.pelnorex.rccRed.emoji;

import java.util.ArrayList;

public class EmojiType {
	
	public enum TYPE{
		People,
		Nature,
		Objects,
		Places,
		Symbols,
	}
	
	private TYPE _type;
	private String _fileName;
	
	/**
	 * Shared by all callers. It stays null until getEmojiTypes first runs.
	 */
	private static ArrayList<EmojiType> _emojiTypes;
	
	public EmojiType(TYPE type, String fileName){
		_fileName = fileName;
		_type = type;
	}
	
	public void setType(TYPE type){
		_type = type;
	}
	
	public TYPE getType(){
		return _type;
	}
	
	public void setFileName(String fileName){
		_fileName = fileName;
	}
	
	public String getFileName(){
		return _fileName;
	}
	
	/**
	 * Adds entries in the enum's declaration order, People first and Symbols last, and gives each
	 * the same file name.
	 */
	private static void initializeEmojiTypes(){
		_emojiTypes = new ArrayList<EmojiType>();
		
		EmojiType type1 = new EmojiType(TYPE.People, "");
		EmojiType type2 = new EmojiType(TYPE.Nature, "");
		EmojiType type3 = new EmojiType(TYPE.Objects, "");
		EmojiType type4 = new EmojiType(TYPE.Places, "");
		EmojiType type5 = new EmojiType(TYPE.Symbols, "");
		
		_emojiTypes.add(type1);
		_emojiTypes.add(type2);
		_emojiTypes.add(type3);
		_emojiTypes.add(type4);
		_emojiTypes.add(type5);

	}
	
	/**
	 * Returns the stored list itself rather than a copy, so a change one caller makes is seen by
	 * every other caller.
	 */
	public static ArrayList<EmojiType> getEmojiTypes(){
		if(_emojiTypes == null){
			initializeEmojiTypes();
		}
		return _emojiTypes;
	}
	
	
}
