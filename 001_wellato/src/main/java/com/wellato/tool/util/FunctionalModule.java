/*
 * JAXB-bound bean for one functionalModule element, with the annotations on its getters. Name,
 * init and cache are attributes, while dependentModules, forms and jsModules are child elements
 * holding comma-separated text that FMParser cleans up. Two pairs of names share one field: cache
 * and loadOnStartUp both store cache, and forms and views both store forms, so a later set
 * overwrites the earlier one.
 */
package com.wellato.tool.util;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@SuppressWarnings("serial")
public class FunctionalModule implements Serializable {



	/**
	 * Read by getForms and getViews alike.
	 */
	private String forms;
	private String dependentModules;
	private String jsModules;
	private String name;
	private String cache;
	private String init;

	public void setCache(String cache) {
		this.cache = cache;

	}

	@XmlAttribute(name = "cache")
	public String getCache() {
		return cache;
	}

	public void setLoadOnStartUp(String cache) {
		this.cache = cache;

	}

	@XmlAttribute(name = "loadOnStartUp")
	public String getLoadOnStartUp() {
		return cache;
	}

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute(name = "init")
	public String getInit() {
		return init;
	}

	public void setInit(String init) {
		this.init = init;
	}

	@XmlElement(name = "dependentModules")
	public String getDependentModules() {
		return dependentModules;
	}

	public void setDependentModules(String dependentModules) {
		this.dependentModules = dependentModules;
	}

	public void setForms(String forms) {
		this.forms = forms;
	}

	@XmlElement(name = "forms")
	public String getForms() {
		return forms;
	}

	public void setViews(String forms) {
		this.forms = forms;
	}

	@XmlElement(name = "views")
	public String getViews() {
		return forms;
	}

	public void setJsModules(String jsModules) {
		this.jsModules = jsModules;
	}

	@XmlElement(name = "jsModules")
	public String getJsModules() {
		return jsModules;
	}

}
