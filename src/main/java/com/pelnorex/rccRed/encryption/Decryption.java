/*
 * Decrypts Base64 text with AES in CBC mode through the Bouncy Castle provider, deriving the key
 * from a generated UUID string. decrypt registers the provider and builds the key and cipher. On
 * failure it retries doFinal once with whatever cipher the static field holds, and it returns null
 * when both attempts fail.
 */
package com.pelnorex.rccRed.encryption;

import android.util.Log;

import biz.source_code.base64Coder.Base64Coder;

import com.pelnorex.rccRed.Helper.UuidGenerator;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Decryption {
	private static SecretKeySpec secret_key_spec;

	private static Cipher cipher;

	private static byte[] decodedBytes=null;
	private static byte[] keyInByte;
	private static String keyInString;
	private static byte[] iv = new byte[16];
		
	/**
	 * The key, cipher and result buffer are static fields, so all calls share them.
	 */
	public static String decrypt(String inputMsg) {
		String output=null;
		try {
			Security.addProvider(new BouncyCastleProvider());
			
			keyInByte = getK().getBytes("UTF-8");
			
			secret_key_spec = new SecretKeySpec(keyInByte, "AES");

			cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
			
			cipher.init(Cipher.DECRYPT_MODE, secret_key_spec, new IvParameterSpec(iv));
			
			decodedBytes = cipher.doFinal(Base64Coder.decode(inputMsg));
					
			output=new String(decodedBytes);
		}catch (Exception e) {
			Log.d("Decryption", " Exception Decryption fail: "+ e.getMessage());
			// Reuses the cipher built so far. If the failure came before the cipher was created,
			// the retry throws too and is only logged.
			try {
				decodedBytes = cipher.doFinal(Base64Coder.decode(inputMsg));
				output=new String(decodedBytes);
			} catch (Exception e2) {
				Log.d("Decryption", " Exception 2nd Decryption fail: "+ e.getMessage());
			}
		}
		return output;
	}
	
	/**
	 * Caches the UUID string on the first call, then keeps its last 15 characters and appends "0".
	 * This gives a 16-character key, which is 16 bytes in UTF-8 for ASCII text. The string needs
	 * at least 15 characters, or substring throws.
	 */
	private static String getK(){
		if(keyInString==null){
			keyInString = UuidGenerator.getStringUUID();
		}
		StringBuilder k = new StringBuilder(keyInString.substring(keyInString.length()-15, keyInString.length()));
		k.append("0");
		return k.toString();
		
	}

}
