/*
 * Carries the outcome of device detection for one request (markup, device category, width, image
 * category, id, user agent and single-page markup) as a mutable bean whose toString renders those
 * values as JSON.
 */
package com.wellato.web.device;

import org.json.JSONObject;

public class DeviceDetails {
    
    /**
     * markup and devicecat start as empty strings while the other fields start null, which decides
     * what toString emits for an instance nobody has filled in.
     */
    private String markup                                        = "";
    private String devicecat                                     = "";
    private String deviceWidth                                   = null;
    private String imageCategory                                 = null;
    private Integer deviceId                                     = null;
    private String userAgent                                     = null;
    private String spaMarkup                                     = null;        
    
    public String getMarkup() {
        return markup;
    }

    public void setMarkup(String markup) {
        this.markup = markup;
    }

    public String getDevicecat() {
        return devicecat;
    }

    public void setDevicecat(String devicecat) {
        this.devicecat = devicecat;
    }
    
    public String getDeviceWidth() {
        return deviceWidth;
    }

    public void setDeviceWidth(String deviceWidth) {
        this.deviceWidth = deviceWidth;
    }

    public String getImageCategory() {
        return imageCategory;
    }

    public void setImageCategory(String imageCategory) {
        this.imageCategory = imageCategory;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public String toString(){
        // The org.json bean constructor reads every public getter, drops those returning null and
        // keys the rest by property name, so a new instance prints only markup and devicecat, both
        // empty, in no fixed order.
        JSONObject jsonObject = new JSONObject(this);
        return jsonObject.toString();
    }

    /**
     * @return the spaMarkup
     */
    public String getSpaMarkup() {
        return spaMarkup;
    }

    /**
     * @param spaMarkup the spaMarkup to set
     */
    public void setSpaMarkup(String spaMarkup) {
        this.spaMarkup = spaMarkup;
    }
}
