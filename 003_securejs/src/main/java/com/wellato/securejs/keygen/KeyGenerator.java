/*
 * Command-line tool that turns a client id and secret into an encrypted credentials file. The
 * constructor parses and checks the flags into the nested Flags holder, and records each problem
 * through reportError. main stops when hasErrors is true. Otherwise main reads an RSA public key
 * from a PEM file, creates a 32-byte AES key-plus-IV array, encrypts both credentials with it,
 * RSA-encrypts the 16-byte key half, and writes ci, cs and id into securejs.properties in the
 * output directory. errorStream is set only while the flags are being checked, so reportError
 * works only during that time.
 */
package com.wellato.securejs.keygen;

import com.wellato.securejs.util.EncryptionUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.StringUtils;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.BooleanOptionHandler;
import org.kohsuke.args4j.spi.Setter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyGenerator {

	private static final Logger LOG = LoggerFactory.getLogger(KeyGenerator.class);

	public KeyGenerator(String[] args) {
		initConfigFromFlags(args, System.out, System.err);
	}

	/**
	 * With no arguments or with --help, it prints usage to out and exits the JVM with -1. A parse
	 * failure prints usage and returns with errors already set. Each blank required flag adds its
	 * own error message.
	 */
	private void initConfigFromFlags(String[] args, PrintStream out, PrintStream err) {
		this.errorStream = err;
		if (args.length < 1) {
			flags.printUsage(out);
			System.exit(-1);
		}
		try {
			flags.parse(args);
		} catch (CmdLineException e) {
			reportError("Unable to parse command line options:" + e);
			flags.printUsage(out);
			return;
		}

		if (flags.displayHelp) {
			flags.printUsage(out);
			System.exit(-1);
		}

		// parse is done; report on any errors.
		if (StringUtils.isBlank(flags.clientId)) {
			reportError("Client Id must not be blank");
		}
		if (StringUtils.isBlank(flags.clientSecret)) {
			reportError("Client Secret must not be blank");
		}
		if(StringUtils.isBlank(flags.publicKeyFilePath)) {
			reportError("Public Key File path must be provided");
		}
		// The short usage hint is printed once, after all checks, so the user sees every missing
		// flag before it.
		if (errors) {
			printUsageAfterErrors(errorStream);
		}

		// reportError prints through errorStream, so it must not be called after this line clears
		// it.
		errorStream = null;
	}

	private static void printUsageAfterErrors(PrintStream ps) {
		ps.println("\nUsage: java -jar konysecurejs-1.0.jar [options...]");
		ps.println("\nRun with --help for all options and details");
		ps.flush();
	}

	/**
	 * Sets the errors flag that hasErrors returns. Nothing ever resets it, so any single reported
	 * error makes main exit.
	 */
	private void reportError(String message) {
		errors = true;
		errorStream.println("\nERROR: " + message);
		errorStream.flush();
	}
	private final Flags flags = new Flags();
	private PrintStream errorStream;
	private boolean errors = false;

	public boolean hasErrors() {
		return errors;
	}

	/**
	 * The parser is built over this same instance, so args4j writes each parsed option into the
	 * matching annotated field.
	 */
	private static class Flags {
		private final CmdLineParser parser;

		Flags() {
			this.parser = new CmdLineParser(this);
		}
		
		@Option(name = "--help", aliases = { "-h" }, handler = Flags.HelpOptionHandler.class, usage = "Show the command line usage for an action", metaVar = "")
		private boolean displayHelp = false;

		@Option(name = "--client-id", usage = "Arxan Protection Services API Consumer Key")
		private String clientId;
		
		@Option(name = "--client-secret", usage = "Arxan Protection Services API Consumer Secret")
		private String clientSecret;
		
		@Option(name = "--public-key-path", usage = "Path to RSA public key file")
		private String publicKeyFilePath;
		
		/**
		 * Optional. When it is blank, main writes into the current working directory.
		 */
		@Option(name = "--out-dir", usage = "Output directory to which credential file will be saved", metaVar = "<path>")
		private String outDir;

		/**
		 * Returning null from printDefaultValue keeps args4j from showing a default value next to
		 * --help in the usage listing.
		 */
		public static class HelpOptionHandler extends BooleanOptionHandler {
			public HelpOptionHandler(CmdLineParser parser, OptionDef option, Setter<Boolean> setter) {
				super(parser, option, setter);
			}

			@Override
			public String printDefaultValue() {
				return null;
			}
		}

		private void parse(final String[] args) throws CmdLineException {
			this.parser.parseArgument(args);
		}

		private void printUsage(final PrintStream ps) {
			// The options list goes through a UTF-8 writer wrapped around the same stream that
			// prints the banner lines.
			final OutputStreamWriter outputStream = new OutputStreamWriter(ps, StandardCharsets.UTF_8);
			
			ps.println("\n***************************************************************************************************");
			ps.println("\n                               Volt MX SecureJS Key Generation Tool                                  ");
			ps.println("\n                          Copyright (c) 2021 Example Corp., All Rights Reserved                        ");
			ps.println("\n                                    Version 1.0                                                 ");
			ps.println("\n***************************************************************************************************");
			ps.println("\nUsage: java -jar konysecurejskeygen-1.0.jar [options...]");
			ps.println("\nOptions:");
			this.parser.printUsage(outputStream, null);
			ps.flush();
		}
	}

	
	public static void main(String[] args) {
		
		KeyGenerator keygenerator = new KeyGenerator(args);
		
		if (keygenerator.hasErrors()) {
			System.exit(-1);
		}
		
		try {
			
			// Expects a PEM file whose first block holds an X.509 SubjectPublicKeyInfo-encoded RSA
			// key.
			PublicKey pubKey = EncryptionUtil.readPublicKeyFromFile(keygenerator.flags.publicKeyFilePath, "RSA");
			
			byte[] aesKeyBytes = EncryptionUtil.generateAesKey();
			
			// Splits the 32-byte array. With AES_KEY_SIZE 128, bytes 0-15 are the AES key and
			// bytes 16-31 are the IV, the same split that aesEncrypt uses.
			byte[] keyBytes = new byte[EncryptionUtil.AES_KEY_SIZE/8];
			System.arraycopy(aesKeyBytes, 0, keyBytes, 0, keyBytes.length);
			
			byte[] iv = new byte[EncryptionUtil.AES_KEY_SIZE/8];
			System.arraycopy(aesKeyBytes, keyBytes.length, iv, 0, iv.length);
			
			// Only the 16-byte key is RSA-encrypted. The IV is stored unencrypted in front of it.
			byte[] encryptedAesKeyBytes =  EncryptionUtil.rsaEncrypt(keyBytes, pubKey);
			
			// Layout of id before Base64 is the IV followed by the RSA ciphertext. For a 2048-bit
			// RSA key that is 16 + 256 = 272 bytes, because RSA ciphertext is as long as the
			// modulus.
			byte[] finalEncAesBytes = new byte[encryptedAesKeyBytes.length + iv.length];
			System.arraycopy(iv, 0, finalEncAesBytes, 0, iv.length);
			System.arraycopy(encryptedAesKeyBytes, 0, finalEncAesBytes, iv.length, encryptedAesKeyBytes.length);
			
			String outDirPath = keygenerator.flags.outDir;
			
			if(StringUtils.isBlank(outDirPath)) {
				
				outDirPath = Paths.get("").toAbsolutePath().toString();
			}
			
			File f = new File(outDirPath, "securejs.properties");
			
			// The file is created empty when missing, so the builder has an existing file to load
			// and save back to. An existing file keeps its other properties, because the whole
			// file is loaded and then rewritten.
			if(!f.exists()) {
				
				f.createNewFile();
			}

			// Splitting lists on ';' does not affect the stored values, because Base64 output
			// never contains ';'. Each value therefore stays a single string.
			FileBasedConfigurationBuilder<PropertiesConfiguration> builder =
			        new FileBasedConfigurationBuilder<PropertiesConfiguration>(PropertiesConfiguration.class)
			        .configure(new Parameters().properties().setFile(f)
			        							.setThrowExceptionOnMissing(true)
			        							.setListDelimiterHandler(new DefaultListDelimiterHandler(';'))
			                                    .setIncludesAllowed(false));
			
			PropertiesConfiguration config = builder.getConfiguration();
			
			// Both credentials are encrypted with the same key and IV, taken from aesKeyBytes.
			String ci_enc = EncryptionUtil.aesEncrypt(keygenerator.flags.clientId, aesKeyBytes);
			
			String cs_enc = EncryptionUtil.aesEncrypt(keygenerator.flags.clientSecret, aesKeyBytes);
			
			config.setProperty("ci", ci_enc);
			
			config.setProperty("cs", cs_enc); 
			
			config.setProperty("id", Base64.getEncoder().encodeToString(finalEncAesBytes));
			
			// Writes all properties back to f. Nothing reaches disk before this call.
			builder.save();
			
			System.out.println("Credential file securejs.properties was saved to ---> "+ f.getCanonicalPath());
		} catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidKeySpecException | IOException
				| InvalidKeyException | IllegalBlockSizeException | BadPaddingException | NoSuchPaddingException | ConfigurationException | InvalidAlgorithmParameterException e) {
			// Any failure in the crypto, the key file or the properties file is logged and ends
			// the process with -1, the same exit code as bad flags.
			LOG.error("Error occured while generating the keys :: ", e);
			System.exit(-1);
		}
	}

}
