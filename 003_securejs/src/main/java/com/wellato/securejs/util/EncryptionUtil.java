/*
 * Cryptographic helpers: RSA-OAEP encryption of small byte arrays, loading keys from PEM files,
 * and AES-CBC encryption of strings. The static block registers the Bouncy Castle provider, which
 * every lookup of "BC" needs. The AES methods take one combined array whose first AES_KEY_SIZE/8
 * bytes are the key and whose next AES_KEY_SIZE/8 bytes are the IV. generateAesKey produces
 * exactly that layout, so all three depend on the same AES_KEY_SIZE.
 */
package com.wellato.securejs.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

public final class EncryptionUtil {

    /**
     * OAEP with SHA-256 limits the plaintext to the modulus size minus 66 bytes, for example 190
     * bytes for a 2048-bit key, far more than the 16-byte AES key needs.
     */
    public static String ASYMMETRIC_CIPHER_NAME = "RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING";
    /**
     * Sets every key and IV length: 128 / 8 = 16 bytes each, or 32 bytes in the combined array.
     * The field is not final, so changing it changes all later calls.
     */
    public static int AES_KEY_SIZE = 128;
    /**
     * PKCS7Padding is a Bouncy Castle name, which is why the AES methods ask for the "BC"
     * provider.
     */
    public static String SYMMETRIC_CIPHER_NAME = "AES/CBC/PKCS7Padding";

    static {
    	Security.addProvider(new BouncyCastleProvider());
    }
    
    private EncryptionUtil() {

    }

    /**
     * Creates a new Cipher on each call. The output is always as long as the RSA modulus in bytes,
     * whatever the message length.
     */
    public static byte[] rsaEncrypt(byte[] message, Key publicKey) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException {
        Cipher c = Cipher.getInstance(ASYMMETRIC_CIPHER_NAME, "BC");
        c.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] cipherTextArray = c.doFinal(message);
        return cipherTextArray;
    }

    /**
     * Reverses rsaEncrypt. It throws BadPaddingException when the private key does not match or
     * the data was changed.
     */
    public static byte[] rsaDecrypt(byte[] encryptedMessage, Key privateKey) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher c = Cipher.getInstance(ASYMMETRIC_CIPHER_NAME, "BC");
        c.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] plainText = c.doFinal(encryptedMessage);
        return plainText;
    }


    /**
     * Returns the DER content of the first PEM block, with the header lines and Base64 armour
     * removed. The isFile check also rejects directories.
     */
    private static byte[] parsePEMFile(File pemFile) throws IOException {
        if (!(pemFile.isFile() && pemFile.exists())) {
            throw new FileNotFoundException(String.format("The file '%s' doesn't exist.", pemFile.getAbsolutePath()));
        }
        
        PemReader reader = new PemReader(new FileReader(pemFile));
        PemObject pemObject = reader.readPemObject();
        reader.close();
        byte[] content = pemObject.getContent();
        return content;
    }

    /**
     * The bytes must be X.509 SubjectPublicKeyInfo, as found in a PEM "PUBLIC KEY" block. Other
     * encodings give InvalidKeySpecException.
     */
    private static PublicKey getPublicKey(byte[] keyBytes, String algorithm) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException {
        PublicKey publicKey;

        KeyFactory kf = KeyFactory.getInstance(algorithm, "BC");
        EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        publicKey = kf.generatePublic(keySpec);

        return publicKey;
    }

    /**
     * The bytes must be PKCS#8, as found in a PEM "PRIVATE KEY" block.
     */
    private static PrivateKey getPrivateKey(byte[] keyBytes, String algorithm) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException {
        PrivateKey privateKey;

        KeyFactory kf = KeyFactory.getInstance(algorithm, "BC");
        EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        privateKey = kf.generatePrivate(keySpec);

        return privateKey;
    }

    public static PublicKey readPublicKeyFromFile(String filepath, String algorithm) throws IOException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] bytes = parsePEMFile(new File(filepath));
        return getPublicKey(bytes, algorithm);
    }
    
    public static PrivateKey readPrivateKeyFromFile(String filepath, String algorithm) throws IOException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] bytes = parsePEMFile(new File(filepath));
        return getPrivateKey(bytes, algorithm);
    }
    
    /**
     * Returns a random AES key followed by a random IV, 16 + 16 = 32 bytes at the default size.
     * The KeyGenerator here uses the default provider, not "BC".
     */
    public static byte[] generateAesKey() throws NoSuchAlgorithmException, NoSuchProviderException {

        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(AES_KEY_SIZE);

        byte[] key = keyGen.generateKey().getEncoded();

        byte[] iv = new byte[AES_KEY_SIZE / 8];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(iv);

        byte[] keyData = new byte[key.length + iv.length];
        System.arraycopy(key, 0, keyData, 0, key.length);
        System.arraycopy(iv, 0, keyData, key.length, iv.length);

        return keyData;

    }

    /**
     * With the default size, an array shorter than 32 bytes fails in arraycopy with an index
     * exception, and bytes after the IV are ignored. The result is Base64 of the CBC ciphertext.
     * Its length is the UTF-8 length rounded up to the next multiple of 16, with a full extra
     * block when already aligned: 5 bytes become 16, and 16 bytes become 32.
     */
    public static String aesEncrypt(String inputData, byte[] aesKeyBytes) throws NoSuchProviderException, IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

        if (aesKeyBytes == null) {
            throw new IllegalArgumentException("Invalid AES Key");
        }

        byte[] keyBytes = new byte[AES_KEY_SIZE / 8];
        System.arraycopy(aesKeyBytes, 0, keyBytes, 0, keyBytes.length);

        byte[] iv = new byte[AES_KEY_SIZE / 8];
        System.arraycopy(aesKeyBytes, keyBytes.length, iv, 0, iv.length);

        SecretKeySpec sKey = new SecretKeySpec(keyBytes, "AES");

        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        Cipher cipher = Cipher.getInstance(SYMMETRIC_CIPHER_NAME, "BC");

        cipher.init(Cipher.ENCRYPT_MODE, sKey, ivSpec);

        byte[] encryptedData = cipher.doFinal(getUTF8Bytes(inputData));

        return Base64.getEncoder().encodeToString(encryptedData);
    }

    /**
     * Needs the same combined array that produced cipherData, because the IV is not stored with
     * the ciphertext. A wrong key or IV usually ends in BadPaddingException.
     */
    public static String aesDecrypt(String cipherData, byte[] aesKeyBytes) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {

        if (aesKeyBytes == null) {
            throw new IllegalArgumentException("Invalid AES Key");
        }

        byte[] keyBytes = new byte[AES_KEY_SIZE / 8];
        System.arraycopy(aesKeyBytes, 0, keyBytes, 0, keyBytes.length);

        byte[] iv = new byte[AES_KEY_SIZE / 8];
        System.arraycopy(aesKeyBytes, keyBytes.length, iv, 0, iv.length);

        SecretKeySpec sKey = new SecretKeySpec(keyBytes, "AES");

        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        Cipher cipher = Cipher.getInstance(SYMMETRIC_CIPHER_NAME, "BC");

        cipher.init(Cipher.DECRYPT_MODE, sKey, ivSpec);

        // Input that is not valid Base64 throws IllegalArgumentException.
        byte[] encryptedBytes = Base64.getDecoder().decode(cipherData);

        byte[] originalBytes = cipher.doFinal(encryptedBytes);

        return new String(originalBytes, "UTF-8");
    }

    /**
     * UTF-8 is always present on the Java platform, so the checked exception is only rethrown as
     * an unchecked one.
     */
    private static byte[] getUTF8Bytes(String string) {
        try {
            return string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 encoding is not available", e);
        }
    }
}
