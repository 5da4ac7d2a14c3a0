/*
 * Root of the JAXB-bound device detection tree: a devicedetection element holds one
 * genericdevicefamilies element, any number of subdevicefamily elements and one spadevicefamilies
 * element, each mapped to its own bean.
 */
package com.wellato.web.device;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement( name = "devicedetection")
public class DeviceDetection implements Serializable {
    
    private GenericDeviceFamilies genericDeviceFamilies                       = null;
    
    /**
     * Starts as an empty list rather than null, so callers can iterate it even when the document
     * has no subdevicefamily element.
     */
    private ArrayList<SubDeviceFamily> subDeviceFamilies                 = new ArrayList< SubDeviceFamily>();
    private SpaDeviceFamilies spaDeviceFamilies = null;
      
    
    /**
     * The generic and spa family beans stay null when their element is absent, so callers must
     * check before using them.
     */
    @XmlElement( name = "genericdevicefamilies")
    public void setGenericDeviceFamilies(GenericDeviceFamilies genericDeviceFamilies){
        this.genericDeviceFamilies = genericDeviceFamilies;
    }
    
    public GenericDeviceFamilies getGenericDeviceFamilies() {
        return genericDeviceFamilies;
    }
    
    @XmlElement( name = "subdevicefamily")
    public ArrayList<SubDeviceFamily> getSubDeviceFamilies() {
        return subDeviceFamilies;
    }

    public void setSubDeviceFamilies(ArrayList<SubDeviceFamily> subDeviceFamilies) {
        this.subDeviceFamilies = subDeviceFamilies;
    }
    
    @XmlElement( name = "spadevicefamilies")
    public void  setSpaDeviceFamilies(SpaDeviceFamilies spaDeviceFamilies){
        this.spaDeviceFamilies = spaDeviceFamilies;
    }

    public SpaDeviceFamilies getSpaDeviceFamilies() {
        return spaDeviceFamilies;
    }
    
    
}
