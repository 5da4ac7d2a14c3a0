/*
 * Mutable settings bean for a protection build: service base URL, client credentials, archive
 * path, preset, output, key and log directories, and exclusions. Only the preset has a default
 * (MODERATE); every other field stays null until set. APaasAPI reads the base URL when it is
 * constructed and the archive path when it names a downloaded file.
 */
package com.wellato.securejs.bootstrap;

import java.io.File;
import java.util.List;

/**
 * ProtectionBuilder Properties
 *
 */
public class ProtectionBuildProperties {

    /**
     * Preset choice; the constructor picks MODERATE.
     */
    public enum Preset {BASIC, MODERATE}
    private Preset protectionPreset;
    /**
     * Must be set before an APaasAPI is constructed, since its constructor passes it to
     * URLConstants.buildUrls.
     */
    private String protectionCloudBaseURL;
    /**
     * Its final path element, prefixed with "protected_", names the file downloadProtectedFile
     * writes.
     */
    private String webArchiveFilePath;
    private String clientId;
    private String clientSecret;
    private String encKey;
    private File outputDirectory;
    private File encryptionKeysDirectory;
    private File customProtectionBlueprint;
    /**
     * Setter stores the caller's list reference, so later changes to that list show through the
     * getter.
     */
    private List<String> excludeList;
    private File logDirectory;

    /**
     * Sets a preset so getProtectionPreset is non-null until a caller sets null explicitly.
     */
    public ProtectionBuildProperties() {
        setProtectionPreset(Preset.MODERATE);
    }

    public Preset getProtectionPreset() {
        return protectionPreset;
    }

    public void setProtectionPreset(Preset protectionPreset) {
        this.protectionPreset = protectionPreset;
    }

    public String getProtectionCloudBaseURL() {
        return protectionCloudBaseURL;
    }

    public void setProtectionCloudBaseURL(String protectionCloudBaseURL) {
        this.protectionCloudBaseURL = protectionCloudBaseURL;
    }

    public String getWebArchiveFilePath() {
        return webArchiveFilePath;
    }
    
    public void setWebArchiveFilePath(String webArchiveFilePath) {
        this.webArchiveFilePath = webArchiveFilePath;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public File getOutputDirectory() {
        return outputDirectory;
    }

    public void setOutputDirectory(File outputDirectory) {
        this.outputDirectory = outputDirectory;
    }

    public File getEncryptionKeysDirectory() {
        return encryptionKeysDirectory;
    }

    public void setEncryptionKeysDirectory(File encryptionKeysDirectory) {
        this.encryptionKeysDirectory = encryptionKeysDirectory;
    }

    public File getCustomProtectionBlueprint() {
        return customProtectionBlueprint;
    }

    public void setCustomProtectionBlueprint(File customProtectionBlueprint) {
        this.customProtectionBlueprint = customProtectionBlueprint;
    }

	public List<String> getExcludeList() {
		return excludeList;
	}

	public void setExcludeList(List<String> excludeList) {
		this.excludeList = excludeList;
	}

    public String getEncKey() {
        return encKey;
    }

    public void setEncKey(String encKey) {
        this.encKey = encKey;
    }
    
    public File getLogDirectory() {
        return logDirectory;
    }

    public void setLogDirectory(File logDirectory) {
        this.logDirectory = logDirectory;
    }
}
