/*
 * Tests the key generator's command-line tool in two ways. The first test makes an RSA key pair,
 * writes its public half as PEM and runs the tool into a temporary folder. It then opens the
 * written properties with the private key and gets back the client id and secret. The second test
 * only builds the tool from argument sets and checks which of them it flags as errors.
 */
package com.wellato.securejs.keygen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellato.securejs.util.EncryptionUtil;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class KeyGeneratorTest {

	/**
	 * JUnit fills this with a new directory for each test and removes it afterwards, so no test
	 * sees another test's output files.
	 */
	@TempDir
	Path dir;

	/**
	 * Writes a key as a PEM block, the form the tools read.
	 */
	public static void writePem(Path file, String type, byte[] der) throws Exception {
		// The MIME encoder breaks the Base64 into lines of 64 characters with a '\n' between them
		// but none after the last, hence the explicit newline before END; for example, 294 bytes
		// give 392 characters, which is six full lines and one of eight.
		Files.writeString(file, "-----BEGIN " + type + "-----\n"
				+ Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der) + "\n-----END " + type + "-----\n");
	}

	@Test
	public void writesCredentialsThatThePrivateKeyOpens() throws Exception {
		// The private key stays in the test so the tool's output can be decrypted below.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		writePem(dir.resolve("public_key.pem"), "PUBLIC KEY", pair.getPublic().getEncoded());

		// Runs the tool's main in this JVM; it reads the public key from the PEM file and writes
		// securejs.properties into --out-dir.
		KeyGenerator.main(new String[] { "--client-id", "demo-client", "--client-secret", "demo-secret",
				"--public-key-path", dir.resolve("public_key.pem").toString(), "--out-dir", dir.toString() });

		Properties props = new Properties();
		try (Reader reader = Files.newBufferedReader(dir.resolve("securejs.properties"))) {
			props.load(reader);
		}
		// id is the IV followed by the RSA-wrapped AES key; the key comes first again for aesDecrypt.
		byte[] id = Base64.getDecoder().decode(props.getProperty("id"));
		// The first 16 bytes are the IV; the rest is the RSA ciphertext, which is 256 bytes for a
		// 2048-bit key, so id is 272 bytes long.
		byte[] iv = Arrays.copyOfRange(id, 0, 16);
		byte[] key = EncryptionUtil.rsaDecrypt(Arrays.copyOfRange(id, 16, id.length), pair.getPrivate());
		// aesDecrypt takes a single 32-byte array, with the key in bytes 0 to 15 and the IV in
		// bytes 16 to 31, so only the first 16 bytes of the unwrapped key are used.
		byte[] keyAndIv = new byte[32];
		System.arraycopy(key, 0, keyAndIv, 0, 16);
		System.arraycopy(iv, 0, keyAndIv, 16, 16);
		// Both values must decrypt under the same key and IV taken from id.
		assertEquals("demo-client", EncryptionUtil.aesDecrypt(props.getProperty("ci"), keyAndIv));
		assertEquals("demo-secret", EncryptionUtil.aesDecrypt(props.getProperty("cs"), keyAndIv));
	}

	@Test
	public void missingFlagsAreErrors() {
		// Leaving out any one of the three required flags, or passing an unknown flag, gives
		// errors; the last case shows that --out-dir is optional and that key.pem need not exist
		// while the arguments are parsed.
		assertTrue(new KeyGenerator(new String[] { "--client-id", "demo-client", "--public-key-path", "key.pem" }).hasErrors());
		assertTrue(new KeyGenerator(new String[] { "--client-secret", "s", "--public-key-path", "key.pem" }).hasErrors());
		assertTrue(new KeyGenerator(new String[] { "--client-id", "c", "--client-secret", "s" }).hasErrors());
		assertTrue(new KeyGenerator(new String[] { "--no-such-flag" }).hasErrors());
		assertFalse(new KeyGenerator(new String[] { "--client-id", "c", "--client-secret", "s", "--public-key-path", "key.pem" }).hasErrors());
	}
}
