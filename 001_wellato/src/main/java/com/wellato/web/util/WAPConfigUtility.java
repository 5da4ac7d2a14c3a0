/*
 * Loads a per-application properties file from the thin client configuration directory once per
 * instance and serves lookups from it.
 */
package com.wellato.web.util;

import com.wellato.log.adapter.LogFactory;
import com.wellato.log.adapter.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class WAPConfigUtility {
    
    static Logger logger = LogFactory.getLogger(WAPConfigUtility.class);
    
    private Properties resbundle = null;
    
    public void loadResBundle(String appid){
        // load the thin client properties file
        if (resbundle == null) {
            // resbundle is assigned before the file is read, so a missing or unreadable file
            // leaves an empty bundle and later calls do not retry; appid shop, for example, gives
            // THINCLIENT_CONFIG followed by shop.properties.
            resbundle = new Properties();
            String tcAppProperties = TCValidationListener.THINCLIENT_CONFIG+appid+".properties";
            File tcProps;
            try {
                logger.debug("Trying to load Resource Bundle - " + tcAppProperties);
                tcProps = new File(tcAppProperties);
                if (!tcProps.exists() || !tcProps.canRead()) {
                    logger.debug("Unable to load Resource Bundle - as file doesn't exists in :  "+tcAppProperties);
                } else{
                    try (FileInputStream in = new FileInputStream(tcProps)) {
                        resbundle.load(in);
                    }
                    logger.debug("Load Resource Bundle -  SUCCESSFULLY loaded thin client properties file "+tcAppProperties);
                }
            } catch (IOException e) {
                logger.debug("Unable to load Resource Bundle - " + tcAppProperties);
            }
        }
    }
    
    public Properties getResourceBundle(){
        return resbundle;
    }
    
    public String getProperty(String key){
        // resbundle is null until loadResBundle has run, so call that first or this throws
        // NullPointerException.
        return resbundle.getProperty(key);
    }

}
