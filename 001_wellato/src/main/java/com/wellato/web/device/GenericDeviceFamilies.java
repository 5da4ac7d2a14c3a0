/*
 * Holds the comma-separated names attribute of the generic device families element and splits it
 * into a trimmed list the first time getNames is called.
 */
package com.wellato.web.device;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;

public class GenericDeviceFamilies implements Serializable {
    private String names;
    private ArrayList<String> genericDeviceFamilyList;
    
    @XmlAttribute( name = "names")
    public void setNames(String names) {
        this.names = names;
    }

    public String getNames() {
        // The list is built once only, so it stays null until getNames runs and a later setNames
        // does not rebuild it; for example " a, b ,c" becomes [a, b, c].
        if (names != null && genericDeviceFamilyList == null) {
            genericDeviceFamilyList = new ArrayList<String>();

            if (names.indexOf(",") != -1) {
                String[] tempNames = names.split(",");
                String tempName = "";
                for ( int i = 0; i < tempNames.length; i++) {
                    tempName = tempNames[i];
                    genericDeviceFamilyList.add(tempName.trim());
                }
            }
            else {
                genericDeviceFamilyList.add(names.trim());
            }

        }

        return names;
    }

    public ArrayList getGenericDeviceFamiliesList() {
        return genericDeviceFamilyList;
    }
}
