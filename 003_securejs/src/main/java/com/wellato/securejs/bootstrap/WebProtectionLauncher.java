/*
 * Turns command-line options into settings for a remote web-archive protection job, then runs that
 * job from start to end. The constructor parses and checks the flags, writes the decrypted client
 * ID and secret, the excludes list and other settings into the ProtectionBuildProperties it is
 * handed, and records failures in a shared errors flag. main exits when that flag is set;
 * otherwise it copies the remaining flags into the properties and a ProxyInfo, fetches an OAuth
 * token, and uploads the archive. It then polls until the upload settles, sends a blueprint, polls
 * until protection settles, and downloads the result.
 */
package com.wellato.securejs.bootstrap;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wellato.securejs.pojo.APaaSCredentials;
import com.wellato.securejs.pojo.ProxyInfo;
import com.wellato.securejs.pojo.Status;
import com.wellato.securejs.util.ClassUtils;
import com.wellato.securejs.util.EncryptionUtil;
import com.wellato.securejs.util.KonyConfigUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.crypto.DataLengthException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.BooleanOptionHandler;
import org.kohsuke.args4j.spi.Setter;
import org.kohsuke.args4j.spi.StringArrayOptionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the parsed flags and the error state that the static main reads after construction; main
 * can reach the private flags field because it is declared in this class.
 */
public final class WebProtectionLauncher {
  private static final Logger LOG = LoggerFactory.getLogger(WebProtectionLauncher.class);
  /**
   * Name of the RSA private key file that validation looks for inside the encryption keys
   * directory.
   */
  private static String PRIVATE_KEY_FILENAME = "private_key.pem";

  /**
   * Parsing and validation run inside the constructor, so by the time it returns, hasErrors
   * already reflects every problem found and the given properties already hold the decrypted
   * credentials.
   */
  public WebProtectionLauncher(String[] args, ProtectionBuildProperties protectionProps) {
    initProtectionConfigFromFlags(args, protectionProps, System.out, System.err);
  }

  /**
   * The error stream is stored first because reportError writes to it, and it is cleared at the
   * end, so reportError may only run while this method is on the stack.
   */
  private void initProtectionConfigFromFlags(
      String[] args, ProtectionBuildProperties protectionProps, PrintStream out, PrintStream err) {
    this.errorStream = err;

    // With no arguments at all, the process exits at once with the usage text instead of listing
    // every missing required option.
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

    // Validation keeps going after each failure, so one run lists every bad option rather than
    // only the first.
    validateCLIOptions(protectionProps);

    // A short usage hint follows the collected errors; the full option list is printed only for
    // --help or a parse failure.
    if (errors) {
      printUsageAfterErrors(this.errorStream);
    }

    this.errorStream = null;
  }

  /**
   * Checks each option in turn, and as side effects fills protectionProps with the decrypted
   * client ID and secret and the excludes list. Each failure only records an error and moves on.
   */
  private void validateCLIOptions(ProtectionBuildProperties protectionProps) {

    if (StringUtils.isBlank(flags.webArchivePath)) {
      reportError("Volt MX Web archive file path must be provided");
    }

    // Preset names are upper-cased before the enum lookup, so "basic" and "BASIC" both pass; a
    // preset may be left out only when a custom blueprint file is given.
    if (StringUtils.isNotBlank(flags.protectionPreset)) {
      try {
        ProtectionBuildProperties.Preset.valueOf(flags.protectionPreset.toUpperCase());
      } catch (IllegalArgumentException e) {
        reportError("Unknown protection preset " + flags.protectionPreset + " specified");
      }
    } else {
      if (StringUtils.isBlank(flags.customBlueprintProtectionFile)) {
        reportError("Protection preset must be provided");
      }
    }

    if (StringUtils.isBlank(flags.clientId)) {
      reportError("Protection services credential - Client ID must be provided");
    }

    if (StringUtils.isBlank(flags.clientSecret)) {
      reportError("Protection services credential - Client Secret must be provided");
    }

    if (StringUtils.isBlank(flags.encKey)) {
      reportError("Encryption key must be provided");
    }

    // The key decryption below is nested in this branch, so the credentials are decrypted only
    // when the directory exists and its private key file can be read.
    if (StringUtils.isBlank(flags.encryptionKeysDir)) {
      reportError("Encryption keys directory path must be provided");
    } else {
      File encKeysDirectory = FileUtils.getFile(flags.encryptionKeysDir);
      if (!encKeysDirectory.isDirectory()) {
        reportError("Invalid encryption keys directory, please check the directory path");
      } else {
        File privateKey = FileUtils.getFile(encKeysDirectory, PRIVATE_KEY_FILENAME);
        if (!privateKey.exists()) {
          reportError(
              "RSA Private key file with name private_key.pem must be present inside encryption keys directory");
        } else {
          PrivateKey privKey = null;
          try {
            privKey =
                EncryptionUtil.readPrivateKeyFromFile(privateKey.getCanonicalPath(), "RSA");
          } catch (IOException
              | NoSuchProviderException
              | NoSuchAlgorithmException
              | InvalidKeySpecException e) {
            reportError(
                "Unable to read private_key.pem file, check the format of private key");
          }
          // Any failure to read the private key leaves privKey null, which skips decryption; an
          // error has already been reported.
          if (privKey != null) {
            try {
              // The encryption key is Base64 of an IV prefix (AES_KEY_SIZE / 8 bytes) followed by
              // the RSA-encrypted AES key; a decoded value shorter than the IV makes the copy
              // below throw ArrayIndexOutOfBoundsException, which the catch clauses below
              // handle.
              byte[] encAesKeyTotalBytes = Base64.getDecoder().decode(flags.encKey);
              // The IV length comes from EncryptionUtil.AES_KEY_SIZE; with an IV of n bytes, a
              // decoded value of n + 256 bytes leaves 256 bytes of RSA ciphertext for the copy
              // that follows.
              byte[] iv = new byte[EncryptionUtil.AES_KEY_SIZE / 8];
              System.arraycopy(encAesKeyTotalBytes, 0, iv, 0, iv.length);
              byte[] encAesKeyBytes = new byte[encAesKeyTotalBytes.length - iv.length];
              System.arraycopy(
                  encAesKeyTotalBytes, iv.length, encAesKeyBytes, 0, encAesKeyBytes.length);
              byte[] aesKeyBytes = EncryptionUtil.rsaDecrypt(encAesKeyBytes, privKey);
              // The parts are reordered from IV then ciphertext into AES key then IV, and this
              // combined array is the single key argument that aesDecrypt receives for both
              // credentials.
              byte[] finalAesKeyBytes = new byte[aesKeyBytes.length + iv.length];
              System.arraycopy(aesKeyBytes, 0, finalAesKeyBytes, 0, aesKeyBytes.length);
              System.arraycopy(iv, 0, finalAesKeyBytes, aesKeyBytes.length, iv.length);

              // The client ID and secret are decrypted in separate try blocks, so a bad ID still
              // lets the secret be tried, and both failures are reported.
              try {
                protectionProps.setClientId(
                    EncryptionUtil.aesDecrypt(flags.clientId, finalAesKeyBytes));
              } catch (InvalidKeyException
                  | IllegalBlockSizeException
                  | BadPaddingException
                  | NoSuchProviderException
                  | NoSuchPaddingException
                  | NoSuchAlgorithmException
                  | IllegalArgumentException
                  | InvalidAlgorithmParameterException e) {
                reportError(
                    "Unable to decrypt client id parameter, please provide valid client id received from Example Vendor");
              }

              try {
                protectionProps.setClientSecret(
                    EncryptionUtil.aesDecrypt(flags.clientSecret, finalAesKeyBytes));
              } catch (InvalidKeyException
                  | IllegalBlockSizeException
                  | BadPaddingException
                  | NoSuchProviderException
                  | NoSuchPaddingException
                  | NoSuchAlgorithmException
                  | IllegalArgumentException
                  | InvalidAlgorithmParameterException e) {
                reportError(
                    "Unable to decrypt client secret parameter, please provide valid client secret received from Example Vendor");
              }
            } catch (InvalidKeyException
                | UnsupportedEncodingException
                | IllegalBlockSizeException
                | BadPaddingException
                | NoSuchProviderException
                | NoSuchAlgorithmException
                | DataLengthException
                | IllegalArgumentException
                | IndexOutOfBoundsException
                | NoSuchPaddingException e1) {
              // The stack trace goes to standard error alongside the reported message.
              e1.printStackTrace();
              reportError(
                  "Unable to decrypt encryption key parameter, please provide valid encryption key received from Example Vendor");
            }
          }
        }
      }
    }

    if (StringUtils.isBlank(flags.outDir)) {
      reportError("Output directory path must be provided");
    } else {
      if (!FileUtils.getFile(flags.outDir).isDirectory()) {
        reportError("Invalid output directory, please check the directory path");
      } else {
        // The output directory must exist, be a directory, and be writable; the protected result
        // is later downloaded into it.
        if (!Files.isWritable(FileUtils.getFile(flags.outDir).toPath())) {
          reportError("Output directory is not writable, please check the permissions");
        }
      }
    }

    // Process excludes file if supplied
    if (StringUtils.isNotBlank(flags.excludesFile)) {
      try {
        List<String> excludeList =
            FileUtils.readLines(new File(flags.excludesFile), StandardCharsets.UTF_8);
        // Each line of the file becomes one exclusion; an empty file leaves the properties'
        // exclude list unset, so main skips changing the blueprint.
        if (CollectionUtils.isNotEmpty(excludeList)) {
          protectionProps.setExcludeList(excludeList);
        }
      } catch (IOException e) {
        reportError("Unable to load excludes list file: " + e);
      }
    }

    if (StringUtils.isNotBlank(flags.customBlueprintProtectionFile)) {
      try {
        String customBluePrint =
            FileUtils.readFileToString(FileUtils.getFile(flags.customBlueprintProtectionFile));
        ObjectMapper mapper = new ObjectMapper();
        // The parsed map is thrown away; parsing only confirms that the file holds a JSON object
        // before main sends its text unchanged.
        mapper.readValue(customBluePrint, new TypeReference<Map<String, Object>>() {});
      } catch (IOException e) {
        reportError("Invalid Custom Blueprint Protection File " + e);
      }
    }

    // Proxy settings are required unless --no-proxy-server is given, because noProxy defaults to
    // false.
    if (!flags.noProxy) {
      if (StringUtils.isBlank(flags.proxyScheme)) {
        reportError("Proxy scheme must be provided. Only http and https schemes are allowed");
      } else {
        try {
          ProxyInfo.ProxyScheme.valueOf(flags.proxyScheme.toUpperCase());
        } catch (IllegalArgumentException e) {
          reportError("Unsupported proxy scheme: " + flags.proxyScheme);
        }
      }
      if (StringUtils.isBlank(flags.proxyHost)) {
        reportError("Proxy server address must be provided");
      }
      // A port of -1 is the field's default and means the option was never given.
      if (flags.proxyPort == -1) {
        reportError("Proxy server port must be provided");
      }
    }
  }

  /**
   * Sets the shared errors flag before printing, so hasErrors is true even though the message goes
   * only to the stream given at construction.
   */
  private void reportError(String message) {
    errors = true;
    errorStream.println("\nERROR: " + message);
    errorStream.flush();
  }

  /**
   * Created when the launcher is, so the args4j parser is bound to these annotated fields before
   * any parsing happens.
   */
  private final Flags flags = new Flags();
  private PrintStream errorStream;
  private boolean errors = false;

  public boolean hasErrors() {
    return errors;
  }

  /**
   * The annotated fields are filled in place by args4j when parse runs; fields the user leaves out
   * keep their initial values.
   */
  private static class Flags {

    private final CmdLineParser parser;

    Flags() {
      parser = new CmdLineParser(this);
    }

    /**
     * Returning null from printDefaultValue keeps the usage listing from showing a default for the
     * help flag.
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

    @Option(
      name = "--help",
      aliases = {"-h"},
      handler = HelpOptionHandler.class,
      usage = "Show the command line usage for an action",
      metaVar = ""
    )
    private boolean displayHelp = false;

    @Option(
      name = "--apaas-url",
      usage = "Protection Cloud Service Base URL"
    )
    private String apaasUrl = "";

    @Option(
      name = "--app",
      usage = "Path to kony web archive file",
      metaVar = "<path>"
    )
    private String webArchivePath;

    @Option(
      name = "--client-id",
      usage = "Protection Services API Consumer Key"
    )
    private String clientId;

    @Option(
      name = "--client-secret",
      usage = "Protection Services API Consumer Secret"
    )
    private String clientSecret;

    @Option(
      name = "--enc-key",
      usage = "Encryption key"
    )
    private String encKey;

    @Option(
      name = "--output-directory",
      usage = "Output directory to which protected application zip will be downloaded",
      metaVar = "<path>"
    )
    private String outDir;

    @Option(
      name = "--encryption-keys-directory",
      usage = "Directory in which public and private keys are stored",
      metaVar = "<path>"
    )
    private String encryptionKeysDir;

    @Option(
      name = "--exclude-file-list",
      usage =
          "Absoulte path of file name to use as the excludes list; each line of this file will be taken to be an exclusion",
      metaVar = "<path>"
    )
    private String excludesFile;

    @Option(
        name = "--custom-protection-blueprint",
        usage =
            "Absolute path of custom protection blueprint json file",
        metaVar = "<path>"
    )
    private String customBlueprintProtectionFile;

    @Option(
        name = "--protection-preset",
        usage =
            "Web Protection Configuration\n"
                + "Options: BASIC,MODERATE ",
        metaVar = "BASIC | MODERATE"
    )
    private String protectionPreset;

    @Option(
      name = "--no-proxy-server",
      usage = "Used to denote the absence of proxy server"
    )
    private boolean noProxy;

    @Option(
        name = "--proxy-scheme",
        usage =
            "Proxy server scheme\n"
                + "Options: HTTP,HTTPS ",
        metaVar = "HTTP | HTTPS"
    )
    private String proxyScheme;

    @Option(
      name = "--proxy-host",
      usage = "The host name of the proxy server"
    )
    private String proxyHost;

    @Option(
      name = "--proxy-port",
      usage = "Port on which proxy server is running"
    )
    private int proxyPort = -1;

    @Option(
      name = "--proxy-username",
      usage = "Proxy Server username"
    )
    private String proxyUsername;

    @Option(
      name = "--proxy-password",
      usage = "Proxy Server password"
    )
    private String proxyPassword;

    @Option(
      name = "--proxy-bypass-list",
      handler = StringArrayOptionHandler.class,
      usage = "A list of hosts that should be reached directly, bypassing the proxy",
      metaVar = "<host>"
    )
    private String[] proxyBypassList = new String[0];

    @Option(
        name = "--log-dir",
        usage = "Directory to which application logs will be saved",
        metaVar = "<path>"
    )
    private String logDir;

    private void parse(String[] args) throws CmdLineException {
      parser.parseArgument(args);
    }

    /**
     * The banner goes straight to the stream, while the args4j option table is written through a
     * UTF-8 writer wrapped around the same stream.
     */
    private void printUsage(PrintStream ps) {
      OutputStreamWriter outputStream = new OutputStreamWriter(ps, StandardCharsets.UTF_8);
      ps.println("\n***************************************************************************************************");
      ps.println("\n                               Volt MX SecureJS Command Line Tool                                  ");
      ps.println("\n                          Copyright (c) 2021 Example Corp, All Rights Reserved                        ");
      ps.println("\n                                    Version " + KonyConfigUtils.APP_VERSION + "                                                 ");
      ps.println("\n***************************************************************************************************");
      ps.println("\nUsage: java -jar konysecurejs-" + KonyConfigUtils.APP_VERSION + ".jar [options...]");

      ps.println("\nOptions:");
      parser.printUsage(outputStream, null);
      ps.flush();
    }
  }

  /**
   * Printed after validation errors in place of the full option table.
   */
  private static void printUsageAfterErrors(PrintStream ps) {
    ps.println("\nUsage: java -jar konysecurejs-" + KonyConfigUtils.APP_VERSION + ".jar [options...]");
    ps.println("\nRun with --help for all options and details");
    ps.flush();
  }

  /**
   * Runs the whole job in order: validate, build settings, authenticate, upload, poll, protect,
   * poll, then download or report the failure. Each remote step uses the ID returned by the
   * upload.
   */
  public static void main(String[] args) throws Exception {

    // Process arguments
    ProtectionBuildProperties protectionProps = new ProtectionBuildProperties();
    // The constructor fills protectionProps with the decrypted credentials and excludes list, so
    // it must run before any of those values are read below.
    WebProtectionLauncher protectionLauncher = new WebProtectionLauncher(args, protectionProps);
    ProxyInfo proxyProps = new ProxyInfo();

    if (protectionLauncher.hasErrors()) {
      System.exit(-1);
    }

    // A blank --apaas-url falls back to the default base URL.
    if (StringUtils.isBlank(protectionLauncher.flags.apaasUrl)) {
      protectionLauncher.flags.apaasUrl = "https://api.developer.arxan.com/services";
    }
    protectionProps.setProtectionCloudBaseURL(protectionLauncher.flags.apaasUrl);

    protectionProps.setWebArchiveFilePath(protectionLauncher.flags.webArchivePath);

    // The preset was validated already, so this valueOf lookup matches the one that passed in
    // validateCLIOptions.
    if (StringUtils.isNotBlank(protectionLauncher.flags.protectionPreset)) {
      protectionProps.setProtectionPreset(
          ProtectionBuildProperties.Preset.valueOf(
              protectionLauncher.flags.protectionPreset.toUpperCase()));
    }

    if (StringUtils.isNotBlank(protectionLauncher.flags.encryptionKeysDir)) {
      protectionProps.setEncryptionKeysDirectory(
          FileUtils.getFile(protectionLauncher.flags.encryptionKeysDir));
    }

    if (StringUtils.isNotBlank(protectionLauncher.flags.outDir)) {
      protectionProps.setOutputDirectory(
          FileUtils.getFile(protectionLauncher.flags.outDir));
    } else {
      protectionProps.setOutputDirectory(new File("."));
    }

    if(StringUtils.isNotBlank(protectionLauncher.flags.customBlueprintProtectionFile)) {
      protectionProps.setCustomProtectionBlueprint(FileUtils.getFile(protectionLauncher.flags.customBlueprintProtectionFile));
    }

    // The scheme was checked during validation, so valueOf here cannot fail for an accepted value;
    // username, password and bypass hosts are set only when given.
    if (!protectionLauncher.flags.noProxy) {
      proxyProps.setProxyScheme(ProxyInfo.ProxyScheme.valueOf(protectionLauncher.flags.proxyScheme.toUpperCase()));
      proxyProps.setProxyHostName(protectionLauncher.flags.proxyHost);
      proxyProps.setProxyPort(protectionLauncher.flags.proxyPort);
      if (StringUtils.isNotBlank(protectionLauncher.flags.proxyUsername)) {
        proxyProps.setProxyUsername(protectionLauncher.flags.proxyUsername);
      }
      if (StringUtils.isNotBlank(protectionLauncher.flags.proxyPassword)) {
        proxyProps.setProxyPassword(protectionLauncher.flags.proxyPassword);
      }
      if (ArrayUtils.isNotEmpty(protectionLauncher.flags.proxyBypassList)) {
        proxyProps.setExclusionList(protectionLauncher.flags.proxyBypassList);
      }
    }

    APaasAPI api = new APaasAPI(protectionProps, proxyProps);
    APaaSCredentials creds = new APaaSCredentials();
    // The decrypted credentials are sent with the client_credentials grant type.
    creds.setClientId(protectionProps.getClientId());
    creds.setClientSecret(protectionProps.getClientSecret());
    creds.setGrantType("client_credentials");
    long start = System.currentTimeMillis();
    // bootup keeps the first timestamp for the total-time log at the end, while start is reset
    // before each timed phase.
    long bootup = start;
    APaaSCredentials token = api.getOAuthToken(creds);
    // The header value joins token type and access token with a space; for example, type "Bearer"
    // and token "abc" give "Bearer abc".
    String authString = token.getTokenType() + " " + token.getAccessToken();
    LOG.debug("Auth Token Fetch took :: {} millis", (System.currentTimeMillis() - start));
    start = System.currentTimeMillis();
    Status statusObj = api.uploadWebArchive(authString, new File(protectionProps.getWebArchiveFilePath()));
    LOG.debug("Protection Identifier :: {}", statusObj.getId());
    //Poll for web archive upload status
    if (statusObj != null) {
      // Polls every 100 milliseconds, copying only the status into the upload's Status object and
      // keeping its ID for the later steps.
      while (!Arrays.asList("uploaded", "error").contains(statusObj.getStatus())) {
        statusObj.setStatus(api.getStatus(authString, statusObj.getId()).getStatus());
        LOG.debug("Upload Status ---> {}", statusObj.getStatus());
        Thread.sleep(100);
      }
    }
    if("uploaded".equalsIgnoreCase(statusObj.getStatus())) {
      LOG.debug("Uploading Volt MX web archive took :: {} mills", (System.currentTimeMillis() - start));
    }
    String protectionBlueprint = "";
    // A custom blueprint file takes priority over the preset; otherwise the preset picks a bundled
    // JSON resource by name.
    if (protectionProps.getCustomProtectionBlueprint()!=null
        && protectionProps.getCustomProtectionBlueprint().exists()) {
      protectionBlueprint = FileUtils.readFileToString(protectionProps.getCustomProtectionBlueprint());
    } else {
      String blueprintResource = "";
      if (protectionProps.getProtectionPreset() == ProtectionBuildProperties.Preset.BASIC) {
        blueprintResource = "basicpb.json";
      } else if (protectionProps.getProtectionPreset() == ProtectionBuildProperties.Preset.MODERATE) {
        blueprintResource = "moderatepb.json";
      }
      InputStream blueprintStream = ClassUtils.getResourceAsStream(blueprintResource);
      protectionBlueprint =
          IOUtils.toString(
              blueprintStream, StandardCharsets.UTF_8.name());
      blueprintStream.close();
    }
    // The excludes become the ignorePaths array of targets.target_1, replacing any value the
    // blueprint already holds there; org.json throws if either object is missing.
    if(CollectionUtils.isNotEmpty(protectionProps.getExcludeList())) {
      JSONObject jsonObject = new JSONObject(protectionBlueprint);
      JSONArray jsonArray = new JSONArray();
      for (String s : protectionProps.getExcludeList()) {
        jsonArray.put(s);
      }
      jsonObject.getJSONObject("targets").getJSONObject("target_1").put("ignorePaths", jsonArray);
      protectionBlueprint = jsonObject.toString();
    }
    start = System.currentTimeMillis();
    // Protection is started against the upload's ID, and the returned Status is polled the same
    // way as the upload until it reads complete or error.
    Status protectionStatus = api.startProtection(authString, statusObj.getId(), protectionBlueprint);
    if (protectionStatus != null) {
      while (!Arrays.asList("complete","error").contains(protectionStatus.getStatus())) {
        protectionStatus.setStatus(api.getStatus(authString, protectionStatus.getId()).getStatus());
        LOG.debug("Protection Status :: {}", protectionStatus.getStatus());
        Thread.sleep(100);
      }
    }
    // Only a complete result is downloaded; the remote file is deleted after the local file is
    // confirmed to exist.
    if (protectionStatus != null && "complete".equalsIgnoreCase(protectionStatus.getStatus())) {
      LOG.debug("Protection took {} millis", (System.currentTimeMillis() - start));
      LOG.debug("Downloading the protected file...., please wait");
      String outputFile = api.downloadProtectedFile(authString, statusObj.getId(),
          protectionProps.getOutputDirectory());
      if ((outputFile != null) && new File(outputFile).exists()) {
        LOG.debug("Download completed, protected file is avaiable at :: {}", outputFile);
        api.deleteProtectedFile(authString, statusObj.getId());
      }
    } else {
      // On failure, the protection output for the upload's ID is fetched and logged.
      Status status = api.getProtectionInfo(authString, statusObj.getId());
      LOG.error("Protection Failed ....{}", status.getProtectionOutput());
    }
    // Integer division drops the fraction, so 2,500 milliseconds is logged as 2 seconds.
    LOG.debug("Total time taken for protection process --> {} Seconds", ((System.currentTimeMillis()-bootup)/1000));
    // Closes the API's HTTP client last, after every request in this run has finished.
    if(api.getHttpClient()!=null) {
        api.getHttpClient().close();
    }
  }
}
