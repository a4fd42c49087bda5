/*
 * Encrypts and decrypts strings with AES/CBC/PKCS7 through Bouncy Castle, encoding the ciphertext
 * as Base64. Both directions build the key with getK and use the same iv array, so text encrypted
 * here can be decrypted by decrypt here. Both methods return null when an exception occurs.
 */
package com.pelnorex.rccRed.encryption;

import android.util.Log;

import biz.source_code.base64Coder.Base64Coder;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Encryption {
	/**
	 * getK inserts this into a fixed string to form the key. Changing its length changes the key
	 * length, and AES accepts only 16, 24 or 32 bytes.
	 */
	private static String keyInString = "CHANGEME";
	private static SecretKeySpec secret_key_spec;

	private static Cipher cipher;
	private static byte[] encryptData;
	private static byte[] keyInByte;
	private static byte[] iv = new byte[16];

	public static String encrypt(String inputMsg) {
		String result = null;
		try {
			Security.addProvider(new BouncyCastleProvider());

			// Uses the platform default charset, while decrypt uses UTF-8. Both give the same
			// bytes for ASCII text.
			keyInByte = getK().getBytes();
			
			secret_key_spec = new SecretKeySpec(keyInByte, "AES");

			cipher = Cipher.getInstance("AES/CBC/PKCS7Padding","BC");
			
			cipher.init(Cipher.ENCRYPT_MODE, secret_key_spec, new IvParameterSpec(iv));
			
			encryptData = cipher.doFinal(inputMsg.getBytes());

			// Base64 turns the ciphertext bytes into printable text.
			result = new String(Base64Coder.encode(encryptData));
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Follows the same steps as Decryption.decrypt but with this class's key. On failure it
	 * retries doFinal once with the stored cipher and returns null if that also fails.
	 */
	public static String decrypt(String inputMsg) {
		String output=null;
		try {
			Security.addProvider(new BouncyCastleProvider());
			
			keyInByte = getK().getBytes("UTF-8");
						
			secret_key_spec = new SecretKeySpec(keyInByte, "AES");
			
			cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
			
			cipher.init(Cipher.DECRYPT_MODE, secret_key_spec, new IvParameterSpec(iv));
			
			encryptData = cipher.doFinal(Base64Coder.decode(inputMsg));
					
			output=new String(encryptData);
		}catch (Exception e) {
			Log.d("Decryption", " Exception Decryption fail: "+ e.getMessage());
			try {
				encryptData = cipher.doFinal(Base64Coder.decode(inputMsg));
				output=new String(encryptData);
			} catch (Exception e2) {
				Log.d("Decryption", " Exception 2nd Decryption fail: "+ e.getMessage());
			}
		}
		return output;
	}
	
	/**
	 * Inserts keyInString after the fourth character of a fixed eight-character string, so the key
	 * is eight characters longer than keyInString.
	 */
	private static String getK(){
		String output = "KEY__END";
		StringBuilder k = new StringBuilder(output);
		k.insert(4, keyInString);
		
		return k.toString();
		
	}

}
