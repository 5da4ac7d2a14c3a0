package com.wellato.securejs.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A protection service reply: the protection id, its status and, in a protection report, its
 * output. Reply fields not held here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Status {

    @JsonProperty
    private String id;
    private String status;
    @JsonProperty
    private String protectionOutput;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProtectionOutput() {
        return protectionOutput;
    }
}
