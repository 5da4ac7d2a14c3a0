package com.wellato.web.device;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One subdevicefamily element of the device detection XML: a named group of individual device
 * families. Its name is a generic family name, or "spa" followed by a SPA family name.
 */
public class SubDeviceFamily implements Serializable {
    private String name;
    /**
     * Starts empty, so an element with no individualdevicefamily children gives an empty list
     * rather than null.
     */
    private ArrayList<IndividualDeviceFamily> individualDeviceFamilies = new ArrayList<IndividualDeviceFamily>();

    /**
     * JAXB reads these annotated getters for the XML names and fills the fields through the
     * setters.
     */
    @XmlAttribute( name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlElement( name = "individualdevicefamily")
    public ArrayList<IndividualDeviceFamily> getIndividualDeviceFamilies() {
        return individualDeviceFamilies;
    }

    public void setIndividualDeviceFamilies(ArrayList<IndividualDeviceFamily> individualDeviceFamilies) {
        this.individualDeviceFamilies = individualDeviceFamilies;
    }
}
