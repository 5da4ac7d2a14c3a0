/*
 * JAXB root for the functionalModules element, collecting each functionalModule child into the
 * modules list. FMParser treats a null list as a file with no modules.
 */
package com.wellato.tool.util;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="functionalModules")
@SuppressWarnings("serial")
public class FunctionalModules implements Serializable {

	private ArrayList<FunctionalModule> modules;
	
	@XmlElement(name="functionalModule")
	public ArrayList<FunctionalModule> getModules() {
		return modules;
	}

	public void setModules(ArrayList<FunctionalModule> modules) {
		this.modules = modules;
	}

}
