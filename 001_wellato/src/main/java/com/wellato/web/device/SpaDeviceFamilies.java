/*
 * Holds the comma-separated names attribute of the spa device families element and splits it into
 * a trimmed list the first time getNames is called.
 */
package com.wellato.web.device;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;

public class SpaDeviceFamilies implements Serializable {
    private String names;
    private ArrayList<String> spaDeviceFamilyList;
    
    @XmlAttribute( name = "names")
    public void setNames(String names) {
        this.names = names;
    }

    public String getNames() {
        // Until getNames has run with non-null names, getSpaDeviceFamiliesList returns null; split
        // drops trailing empty pieces, so "x,y," yields [x, y] while ",x" yields an empty first
        // entry.
        if (names != null && spaDeviceFamilyList == null) {
            spaDeviceFamilyList = new ArrayList<String>();

            if (names.indexOf(",") != -1) {
                String[] tempNames = names.split(",");
                String tempName = "";
                for (int i = 0; i < tempNames.length; i++) {
                    tempName = tempNames[i];
                    spaDeviceFamilyList.add(tempName.trim());
                }
            }
            else {
                spaDeviceFamilyList.add(names.trim());
            }

        }

        return names;
    }

    public ArrayList getSpaDeviceFamiliesList() {
        return spaDeviceFamilyList;
    }
}
