/*
 * Reads license files and names resources for messages, and supplies the RSA keys, signatures and
 * key stores used to sign and check licenses. It also does a hybrid encryption: a random AES key
 * is wrapped with RSA, and the value itself is encrypted with AES. The class holds no state apart
 * from one constant key. Each method wraps checked security exceptions in RuntimeException, except
 * createKeyPair and the stream close in getKeyStore, which print the error instead.
 */
package com.jalvibex.license;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.ContextResource;
import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;

final class LicenseUtils {

	static final String DEFAULT_LICENSE_FILE_NAME = "flowable.license";

    /**
     * Base64 text of an X.509-encoded RSA public key, which createKeyPair decodes.
     */
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnCWOttK8hQTNftercFqXf4UkmCNxvFv9jMWAb+wCdTL+Bylstzp9/Ja9s14EbE8mwSFVyaViYJTkeNsOWo60iwKDjuEYlvivNJwGineF3iDtS+CXI63mNuB7qJioED1Q7xUa5XthTwVg2O4+f9N5P/6pDt4WLvQwlQfbsmKZusSikbA4Ow0DuAAmwyPqglKNax3m+Kct5129uAECN/8G3iODP6//OBmLuA5lb/+AXlDcfl+juhQOmz2pPj9xO5noHqdPMtpKfQaWowQGdYVlkiF6FjwP+C3960wF6/e54rEVprXuqV9Wech2jMaUIsBs9wnJ9ITwIG5q7rjHLSuW4QIDAQAB";

	private LicenseUtils() {
	}

	/**
	 * Returns each line without its terminator. A missing resource fails before any read and is
	 * reported by its full, untruncated name.
	 */
	static List<String> readLines(Resource licenseResource) throws IOException {
		if (!licenseResource.exists()) {
			throw new RuntimeException(String.format("License resource >%s< does not exist", getResourceName(licenseResource, false)));
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(licenseResource.getInputStream(), StandardCharsets.UTF_8))) {
			return reader.lines().collect(Collectors.toList());
		}
	}

	/**
	 * The truncate flag does not apply to byte-array resources. If a resource has no file and is
	 * none of the listed types, the result is getFilename(), which may be null.
	 */
	static String getResourceName(Resource resource, boolean truncate) {
		if (resource instanceof ByteArrayResource) {
			String description = resource.getDescription();
			// Spring describes a byte array as "Byte array resource [x]". This keeps the text
			// between the first '[' and the last character, so "Byte array resource [license]"
			// gives "license".
			return description.substring(description.indexOf('[') + 1, description.length() - 1);
		}

		if (resource instanceof ContextResource) {
			String path = ((ContextResource) resource).getPathWithinContext();
			return truncateIfNeeded(path, truncate);
		}

		if (resource instanceof ClassPathResource) {
			String path = ((ClassPathResource) resource).getPath();
			return truncateIfNeeded(path, truncate);
		}

		try {
			String path = resource.getFile().getPath();
			return truncateIfNeeded(path, truncate);
		} catch (IOException e) {
			return resource.getFilename();
		}
	}

	private static String truncateIfNeeded(String path, boolean truncate) {
		// cleanPath turns backslashes into slashes, and getFilename keeps the text after the last
		// slash, so "conf\\a\\x.license" becomes "x.license" when truncating.
		return truncate ? StringUtils.getFilename(StringUtils.cleanPath(path)) : path;
	}

	static String formatCommaSeparated(List<String> strings) {
		return StringUtils.collectionToDelimitedString(strings, ", ");
	}

	/**
	 * The private half is always null, so callers can use this pair only for public-key work. If
	 * decoding fails, the error is printed and the public key is also null.
	 */
	static KeyPair createKeyPair() {
        byte[] encKey = Base64.getDecoder().decode(PUBLIC_KEY);
		X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(encKey);
		PublicKey pubKey = null;
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			pubKey = keyFactory.generatePublic(pubKeySpec);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			e.printStackTrace();
		}

        return new KeyPair(pubKey, null);
	}

	static Signature createSignature() {
		try {
			// Any signature made or checked with this SHA1withRSA instance must use the same
			// algorithm on both sides.
			return Signature.getInstance("SHA1withRSA");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	static PublicKey getPublicKey(KeyStore keyStore, String alias) {
		try {
			return keyStore.getCertificate(alias).getPublicKey();
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	static PrivateKey getPrivateKey(KeyStore keyStore, String alias, String keyPassword) {
		try {
			return (PrivateKey) keyStore.getKey(alias, keyPassword.toCharArray());
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	static KeyStore getKeyStore(Resource resource, String password) {
		InputStream inputStream = null;
		try {
			inputStream = new BufferedInputStream(resource.getInputStream());
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loads the key store with the JVM's default key store type, so the file must be of
			// that type.
			keyStore.load(inputStream, password.toCharArray());
			return keyStore;
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// Closing here rather than in try-with-resources means an error on close is printed
			// and does not replace the result or the first exception.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	static Cipher createCipher(String transformation) {
		try {
			return Cipher.getInstance(transformation);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			throw new RuntimeException(e);
		}
	}

	static String encrypt(String value, Key key) {
		try {
			// A random UUID string is 36 characters, and its first 32 give 32 ASCII bytes, which
			// make an AES-256 key.
			String randomSymmetricKey = UUID.randomUUID().toString().substring(0, 32);

			Cipher rsaCipher = createCipher("RSA/ECB/PKCS1Padding");
			rsaCipher.init(Cipher.ENCRYPT_MODE, key);
			String encryptedSymmetricKey = Base64.getEncoder().encodeToString(rsaCipher.doFinal(randomSymmetricKey.getBytes(StandardCharsets.UTF_8)));

			SecretKeySpec symmetricKey = new SecretKeySpec(randomSymmetricKey.getBytes(StandardCharsets.UTF_8), "AES");
			Cipher cipher = createCipher("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, symmetricKey);

			byte[] cipherText = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			// The output is "key(" + Base64 of the RSA-wrapped AES key + ")" + Base64 of the AES
			// ciphertext, which is the format decrypt parses.
			return "key(" + encryptedSymmetricKey + ")" + Base64.getEncoder().encodeToString(cipherText);
		} catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
			throw new RuntimeException(e);
		}
	}

	static String decrypt(String value, Key key) {
		// Base64 has no parentheses, so the greedy group 1 ends at the only ')'. Input without the
		// "key(...)" prefix falls through to "Invalid encrypted value".
		Pattern encryptionPattern = Pattern.compile("key\\((.+)\\)(.*)");
		try {
			Matcher matcher = encryptionPattern.matcher(value);
			if (matcher.matches()) {
				String encryptedKey = matcher.group(1);

				Cipher rsaCipher = createCipher("RSA/ECB/PKCS1Padding");
				// The key must be the other half of the RSA pair passed to encrypt, otherwise
				// doFinal fails with BadPaddingException.
				rsaCipher.init(Cipher.DECRYPT_MODE, key);
				SecretKeySpec symmetricKey = new SecretKeySpec(rsaCipher.doFinal(Base64.getDecoder().decode(encryptedKey.getBytes(StandardCharsets.UTF_8))), "AES");

				Cipher cipher = createCipher("AES/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, symmetricKey);

				String encryptedValue = matcher.group(2);
				return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedValue.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
			}
		} catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
			throw new RuntimeException(e);
		}

		throw new RuntimeException("Invalid encrypted value");
	}
}
