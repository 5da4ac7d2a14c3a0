/*
 * Holds the JAXB-bound attributes of one device family: a name, a family regex, a
 * unique-identifier regex, and width and markup settings. The two regex setters trim their input
 * and compile it at once, so the Pattern getters hand out ready patterns without recompiling on
 * each request.
 */
package com.wellato.web.device;

import java.io.Serializable;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAttribute;

/*
 * The purpose of this class is to hold the configuration for a particular device. 
 * Its like a device holder. 
 */

public class IndividualDeviceFamily implements Serializable {
    
    private String name                = "";
    /**
     * The string defaults are empty, but the Pattern fields stay null until the setters run, so an
     * instance not filled through setFamilyRegex or setFamilyUniqueIdentifier has no patterns.
     */
    private String familyregex         = "";
    private String familyuniqueidentifier = "";
    private String excludelastchar     = "";
    private String defaultwidth        = "";
    private String markup              = "";
    private Pattern familyregexPattern = null;
    private Pattern familyuniqueidentifierPattern = null;
    private String spamarkup           = null;
   
    @XmlAttribute( name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Trimming dereferences the argument, so a null name throws NullPointerException; the same
        // holds for the two regex setters and setSpamarkup.
        this.name = name.trim();
    }

        public Pattern getFamilyRegexPattern() {
        return this.familyregexPattern;
    }

    @XmlAttribute( name = "familyregex")
    public String getFamilyRegex() {
        return this.familyregex;
    }

    public void setFamilyRegex(String familyregex) {
        this.familyregex = familyregex.trim();
        // An invalid expression throws PatternSyntaxException here, at set time, leaving
        // familyregex already updated while familyregexPattern keeps its previous value.
        this.familyregexPattern = Pattern.compile(this.familyregex);
    }
    
    
    public Pattern getFamilyUniqueIndetifierPattern() {
        return this.familyuniqueidentifierPattern;
    }   
    
    @XmlAttribute( name = "familyuniqueidentifier")
    public String getFamilyUniqueIdentifier() {
        return familyuniqueidentifier;
    }

    public void setFamilyUniqueIdentifier(String familyuniqueidentifier) {
        this.familyuniqueidentifier = familyuniqueidentifier.trim();
        this.familyuniqueidentifierPattern = Pattern.compile(this.familyuniqueidentifier);
    }
    
    
    @XmlAttribute( name = "excludelastchar")
    public String getExcludeLastChar() {
        return excludelastchar;
    }

    public void setExcludeLastChar(String excludelastchar) {
        // Unlike the name, regex and spamarkup setters, this one and the width and markup setters
        // store the value untrimmed.
        this.excludelastchar = excludelastchar;
    }
    
    @XmlAttribute( name = "defaultwidth")
    public String getDefaultWidth(){
        return defaultwidth;
    }
    
    public void setDefaultWidth(String defaultwidth){
        this.defaultwidth = defaultwidth;
    }
    
    public void setMarkup(String markup){
        this.markup = markup;
    }
    
    @XmlAttribute( name = "markup")
    public String getMarkup(){
        return this.markup; 
    }

    /**
     * @return the spamarkup
     */
    @XmlAttribute( name = "spamarkup")
    public String getSpamarkup() {
        return spamarkup;
    }

    /**
     * @param spamarkup the spamarkup to set
     */
    public void setSpamarkup(String spamarkup) {
        this.spamarkup = spamarkup.trim();
    }
    
    
}
