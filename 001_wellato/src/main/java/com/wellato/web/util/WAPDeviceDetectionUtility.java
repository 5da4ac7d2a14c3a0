/*
 * Loads an XML device description once, when the class is first used, into a shared static
 * DeviceDetection, then classifies user-agent strings against it. Both classifiers first pick a
 * top-level family name by substring search over a configured name list. They then look up the
 * sub-family of that name, with "spa" prefixed for the second classifier, and test its individual
 * families' full-match regexes in list order. The first match fills a
 * DeviceDetectionHierarchyStructure. Every lookup reads the static field filled by the
 * initializer.
 */
package com.wellato.web.util;

import com.wellato.web.device.DeviceDetection;
import com.wellato.web.device.DeviceDetectionHierarchyStructure;
import com.wellato.web.device.GenericDeviceFamilies;
import com.wellato.web.device.IndividualDeviceFamily;
import com.wellato.web.device.SpaDeviceFamilies;
import com.wellato.web.device.SubDeviceFamily;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class WAPDeviceDetectionUtility {

	/**
	 * Parsed configuration, set once by the static block below and read by every lookup method.
	 */
	private static DeviceDetection deviceDetection = null;

	static {
		try {

			FileInputStream fis = new FileInputStream(
					TCValidationListener.TC_DEVICE_DETECTION_FILE);
			JAXBContext context = JAXBContext
					.newInstance(DeviceDetection.class);
			Unmarshaller um = context.createUnmarshaller();
			// Parse without resolving external entities
			XMLInputFactory xif = XMLInputFactory.newInstance();
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
					Boolean.FALSE);
			// The unmarshaller reads from this StAX reader, so the factory's entity setting
			// governs the parse.
			XMLStreamReader xsr = xif.createXMLStreamReader(fis);
			deviceDetection = (DeviceDetection) um.unmarshal(xsr);
			fis.close();
		} catch (Exception e) {
			// On any failure the trace is printed and deviceDetection keeps its null value.
			e.printStackTrace();
		}
	}

	public static DeviceDetection getDeviceDetection() {
		return deviceDetection;
	}

	public static DeviceDetectionHierarchyStructure getDeviceFamilyIdentifier(
			String userAgent) {
		DeviceDetectionHierarchyStructure deviceHierachyStructure = new DeviceDetectionHierarchyStructure();
		GenericDeviceFamilies genericDeviceFamilies = deviceDetection
				.getGenericDeviceFamilies();
		String deviceFamily = null;
		genericDeviceFamilies.getNames();
		ArrayList<String> genericDeviceFamiliesList = genericDeviceFamilies
				.getGenericDeviceFamiliesList();
		String genericDeviceFamilyName = getGenericDeviceFamilyOfUA(userAgent,
				genericDeviceFamiliesList);
		// No configured name occurred in the user agent, so the sub-family named "generic" is
		// tried as the fallback.
		if (genericDeviceFamilyName == null) {
			genericDeviceFamilyName = "generic";
		}
		SubDeviceFamily subDeviceFamily = getSubDeviceFamilyByName(genericDeviceFamilyName);
		// No sub-family has that name, so only the top-level name is set and the other fields are
		// left as constructed.
		if(subDeviceFamily == null){
			deviceHierachyStructure.genericDeviceFamily = genericDeviceFamilyName;
			return deviceHierachyStructure;
		}
		ArrayList<IndividualDeviceFamily> individualDeviceFamilies = subDeviceFamily
				.getIndividualDeviceFamilies();
		// List order decides the result: the first individual family whose regex matches the whole
		// user agent wins.
		for (int i = 0; i < individualDeviceFamilies.size(); i++) {
			IndividualDeviceFamily tempIndividualDeviceFamily = individualDeviceFamilies
					.get(i);
			if (checkIfDeviceBelongsToThisFamily(userAgent,
					tempIndividualDeviceFamily)) {
				String uniqueIdentifier = getUniqueIdentifierForThisDeviceFamily(
						userAgent, tempIndividualDeviceFamily);
				deviceHierachyStructure.genericDeviceFamily = genericDeviceFamilyName;
				deviceHierachyStructure.subDeviceFamily = tempIndividualDeviceFamily.getName();
				deviceHierachyStructure.individualDeviceFamily = uniqueIdentifier;
				return deviceHierachyStructure;
			}
		}
		// The sub-family exists but none of its patterns matched, so the caller gets null rather
		// than a partly filled structure.
		return null;
	}

	private static String getGenericDeviceFamilyOfUA(String userAgent,
			ArrayList<String> genericDeviceFamilyList) {
		String genericDeviceFamily = null;
		// This is a case-sensitive substring test in list order, so the first contained name wins.
		// For example, with the list ["iPhone","Phone"] and a UA containing "iPhone", the result
		// is "iPhone"; with the order reversed it would be "Phone".
		for (int i = 0; i < genericDeviceFamilyList.size(); i++) {
			if (userAgent.indexOf((genericDeviceFamilyList.get(i))) != -1)
				return genericDeviceFamilyList.get(i);
		}
		return genericDeviceFamily;
	}

	private static SubDeviceFamily getSubDeviceFamilyByName(
			String genericDeviceFamilyName) {
		ArrayList<SubDeviceFamily> subDeviceFamilies = deviceDetection
				.getSubDeviceFamilies();

		for (int i = 0; i < subDeviceFamilies.size(); i++) {
			SubDeviceFamily sdf = subDeviceFamilies.get(i);

			// Names must match exactly, including case, and the first sub-family with that name is
			// returned.
			if (sdf.getName().equals(genericDeviceFamilyName)) {
				return sdf;
			}
		}
		return null;
	}

	private static boolean checkIfDeviceBelongsToThisFamily(String userAgent,
			IndividualDeviceFamily individualDeviceFamily) {
		Pattern p = individualDeviceFamily.getFamilyRegexPattern();
		Matcher m = p.matcher(userAgent);
		// matches() requires the entire user agent to fit the pattern, while the identifier step
		// uses find() on any substring.
		boolean match = m.matches();
		return match;
	}

	private static String getUniqueIdentifierForThisDeviceFamily(
			String userAgent, IndividualDeviceFamily individualDeviceFamily) {
		// If the identifier pattern finds nothing, the family name itself is returned.
		String uniqueIdentifier = individualDeviceFamily.getName();
		Pattern p = individualDeviceFamily.getFamilyUniqueIndetifierPattern();
		Matcher m = p.matcher(userAgent);
		if (m.find()) {
			uniqueIdentifier = m.group();
			// When the flag is the string "true", one trailing character is dropped from the
			// matched text. For example, a match "X200;" becomes "X200".
			if ("true".equals(individualDeviceFamily.getExcludeLastChar())) {
				uniqueIdentifier = uniqueIdentifier.substring(0,
						uniqueIdentifier.length() - 1);
			}
		}

		return uniqueIdentifier;
	}

	public static IndividualDeviceFamily getIndividualDeviceFamilyByName(
			String individualDeviceFamilyName) {
		// Scans all sub-families in order and returns the first individual family with exactly
		// this name; sub-families whose list is null are skipped.
		ArrayList<SubDeviceFamily> subDeviceFamilies = deviceDetection
				.getSubDeviceFamilies();
		ArrayList<IndividualDeviceFamily> indDeviceFamilies = null;
		for (int i = 0; i < subDeviceFamilies.size(); i++) {
			SubDeviceFamily sdf = subDeviceFamilies.get(i);
			indDeviceFamilies = sdf.getIndividualDeviceFamilies();
			if (indDeviceFamilies != null) {
				for (IndividualDeviceFamily inDeviceFamily : indDeviceFamilies) {
					if (inDeviceFamily.getName().equals(
							individualDeviceFamilyName)) {
						return inDeviceFamily;
					}
				}
			}
		}
		return null;
	}

	public static DeviceDetectionHierarchyStructure getSpaDeviceFamilyIdentifier(
			String userAgent) {
		DeviceDetectionHierarchyStructure deviceHierachyStructure = new DeviceDetectionHierarchyStructure();
		SpaDeviceFamilies spaDeviceFamilies = deviceDetection
				.getSpaDeviceFamilies();
		String deviceFamily = null;
		spaDeviceFamilies.getNames();
		ArrayList<String> spaDeviceFamiliesList = spaDeviceFamilies
				.getSpaDeviceFamiliesList();
		String spaDeviceFamilyName = getGenericDeviceFamilyOfUA(userAgent,
				spaDeviceFamiliesList);
		// Unlike the general classifier there is no "generic" fallback, so an unrecognised user
		// agent yields null.
		if (spaDeviceFamilyName == null) {
			return null;
		}
		// SPA sub-families are stored under the matched name with a "spa" prefix, for example
		// "spa" + "android" gives "spaandroid".
		SubDeviceFamily subDeviceFamily = getSubDeviceFamilyByName("spa"
				+ spaDeviceFamilyName);
		if (subDeviceFamily == null) {
			deviceHierachyStructure.genericDeviceFamily = spaDeviceFamilyName;
			return deviceHierachyStructure;
		}

		ArrayList<IndividualDeviceFamily> individualDeviceFamilies = subDeviceFamily
				.getIndividualDeviceFamilies();
		for (int i = 0; i < individualDeviceFamilies.size(); i++) {
			IndividualDeviceFamily tempIndividualDeviceFamily = individualDeviceFamilies
					.get(i);
			if (checkIfDeviceBelongsToThisFamily(userAgent,
					tempIndividualDeviceFamily)) {
				deviceHierachyStructure.genericDeviceFamily = spaDeviceFamilyName;
				deviceHierachyStructure.subDeviceFamily = tempIndividualDeviceFamily.getName();
				// Both lower levels receive the family name, because no unique-identifier pattern
				// is applied on this path.
				deviceHierachyStructure.individualDeviceFamily = tempIndividualDeviceFamily.getName();
				return deviceHierachyStructure;
			}
		}
		return null;

	}

}
