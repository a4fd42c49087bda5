/*
 * String helpers for emoji text. They do batch regex replacement, turn single characters whose hex
 * code appears in EmojiSet's list into image tags, and detect characters outside ASCII and the
 * common CJK range. matchesUnicode is the link between the tag conversion and EmojiSet.
 */
package com.pelnorex.rccRed.emoji;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiUtils {

	/**
	 * Matches any character that is neither ASCII nor in the CJK block from 4e00 to 9fa5.
	 */
	private static Pattern _unicodeOutliers = Pattern.compile("[^\\x00-\\x7F\\u4e00-\\u9fa5]",
	        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	
	/**
	 * Applies the pairs in list order, each to the output of the one before. Entries of
	 * strToBeReplaced are regex patterns. replacingStr needs at least as many items, or get
	 * throws.
	 */
	public static String covertTags(String orgStr, ArrayList<String> strToBeReplaced, ArrayList<String> replacingStr){
		for(int i = 0; i < strToBeReplaced.size(); i++){
			orgStr = orgStr.replaceAll(strToBeReplaced.get(i), replacingStr.get(i));
		}
		return orgStr;
	}
	
	public static String replaceOldEmojiWithImageSrc(String orgStr){
		char[] charArray = orgStr.toCharArray();
        int eLength = charArray.length;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < eLength; i++){
        	if(charArray[i] != ' '){
	        	// Gives hex without leading zeros, in lower case; for example, U+263A gives
	        	// "263a". A surrogate pair is looked up as two separate units.
	        	String byteValue = Integer.toHexString((int) charArray[i]);
	        	// If the lookup throws, the character is left out of the output.
	        	try{
		        	if (matchesUnicode(byteValue)){
		        		sb.append("<img src=\"" + byteValue + "\"/>");
		            }else{
		            	sb.append(charArray[i]);
		            }
	        	}catch(Exception e){
	        		// do nothing
	        	}
        	}else{
        		sb.append(charArray[i]);
        	}
        }
        
        return sb.toString();
	}
	
	public static boolean hasTags(String str)
    {
        Matcher unicodeOutlierMatcher = _unicodeOutliers.matcher(str);
        return unicodeOutlierMatcher.find();
    }
	
	public static boolean matchesUnicode(String unicode){
		ArrayList<String> emojiUnicodes = EmojiSet.getEmojiUnicodes();
		return emojiUnicodes.contains(unicode);
	}	
}
