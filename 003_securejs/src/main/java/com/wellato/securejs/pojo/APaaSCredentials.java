package com.wellato.securejs.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The client credentials sent for a token, and the OAuth 2 token reply read back into the same
 * type; reply fields not held here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class APaaSCredentials {

    /**
     * Sent under their Java names, as Jackson's default.
     */
    private String clientId;
    private String clientSecret;
    private String grantType;
    /**
     * The reply's snake_case names map onto these fields; with no setters, only Jackson fills
     * them, straight into the private fields.
     */
    @JsonProperty("access_token")
    private String accessToken;
    @JsonProperty("token_type")
    private String tokenType;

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

    public String getGrantType() {
        return grantType;
    }

    public void setGrantType(String grantType) {
        this.grantType = grantType;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }
}
