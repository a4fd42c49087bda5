package com.pelnorex.rccRed.encryption;

import com.pelnorex.rccRed.Helper.UuidGenerator;

import org.junit.Test;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

/** The protocol's request encoding and the per-device decoding of message bodies (plain JVM, no phone needed). */
public class EncryptionTest {
	@Test
	public void requestEncodingMatchesTheProtocolAndRoundTrips() {
		assertEquals("jASI5W6zKZvVCTPYZCTUlA==", Encryption.encrypt("ver=1.0&id=test"));
		String fields = "un=cfs.howl&pw=" + Encryption.encrypt("密碼pass") + "&device=454001234567890358240051111110";
		assertEquals(fields, Encryption.decrypt(Encryption.encrypt(fields)));
	}

	@Test
	public void messageBodiesDecryptWithTheDeviceKey() throws Exception {
		// the key is the last 15 characters of IMSI+IMEI and "0", as the server encrypts a body for this phone
		UuidGenerator._StringUUID = "454001234567890" + "358240051111110";
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("3582400511111100".getBytes(UTF_8), "AES"), new IvParameterSpec(new byte[16]));
		String body = Base64.getEncoder().encodeToString(cipher.doFinal("你好 <img src=\"e1\"/> hello".getBytes(UTF_8)));
		assertEquals("你好 <img src=\"e1\"/> hello", Decryption.decrypt(body));
	}
}
