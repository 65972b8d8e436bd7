/*
 * Hashes passwords with PBKDF2-HMAC-SHA256. generateToken supplies a 128-byte random salt, and
 * hashPassword stretches the password with it over 5000 iterations into a 512-bit, 64-byte key. If
 * the algorithm is unavailable, hashPassword returns an empty array.
 */
package com.galtetor.dladmin;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class PasswordEncryption {
	private PasswordEncryption(){};
	static byte[] generateToken(){	
		byte[] tokenByte=new byte[128];
		SecureRandom sr=new SecureRandom();
		sr.nextBytes(tokenByte);
		return tokenByte;
	}
	static byte[] hashPassword(final String password,byte[] token){		
		final PBEKeySpec spec=new PBEKeySpec(password.toCharArray(), token, 5000, 512);
		byte[] hash=new byte[0];
		try {
			final SecretKeyFactory skf=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			hash=skf.generateSecret(spec).getEncoded();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}finally{
			// Wipes the spec's copy of the password characters whether or not hashing succeeded.
			spec.clearPassword();
		}
		return hash;

	}

}
