package com.wellato.web.device;

import com.wellato.web.WEBConstants;
import com.wellato.web.util.WAPDeviceDetectionUtility;

import javax.servlet.http.HttpServletRequest;

/**
 * Identifies the device of a request from its user agent, by the device detection rules that
 * WAPDeviceDetectionUtility loaded at startup.
 */
public class DeviceIdentifier {

    /**
     * True when the user agent falls in a device family of the rules; an agent that no rule names,
     * such as a desktop browser, is not a mobile device.
     */
    public static boolean isMobileDevice(HttpServletRequest request) {
        return getIndividualDeviceFamily(request.getHeader("user-agent")) != null;
    }

    /**
     * Stores the device's details as the request attribute deviceDetails and returns its markup,
     * which is empty for a device that no rule names. The rules file is the one source of device
     * data, whatever deviceDBLookup says.
     */
    public static String identifyPreferredMarkup(HttpServletRequest request, String deviceDBLookup) {
        DeviceDetails deviceDetails = new DeviceDetails();
        deviceDetails.setUserAgent(request.getHeader("user-agent"));
        // The agent is read back from deviceDetails, so the lookup and the stored details use the
        // same string.
        IndividualDeviceFamily individualDeviceFamily = getIndividualDeviceFamily(deviceDetails.getUserAgent());
        if (individualDeviceFamily != null) {
            deviceDetails.setMarkup(individualDeviceFamily.getMarkup());
            deviceDetails.setDeviceWidth(individualDeviceFamily.getDefaultWidth());
            deviceDetails.setSpaMarkup(individualDeviceFamily.getSpamarkup());
        }
        // Set even when no family matched, so later code always finds deviceDetails, then with
        // only its user agent filled in.
        request.setAttribute(WEBConstants.DEVICE_DETAILS, deviceDetails);
        return deviceDetails.getMarkup();
    }

    /**
     * The SPA families are looked up first, then the generic ones; null when neither matches.
     */
    private static IndividualDeviceFamily getIndividualDeviceFamily(String userAgent) {
        DeviceDetectionHierarchyStructure structure = WAPDeviceDetectionUtility.getSpaDeviceFamilyIdentifier(userAgent);
        // A SPA match that names no sub-family counts as no match, so the generic rules still get
        // their turn.
        if (structure == null || structure.subDeviceFamily == null) {
            structure = WAPDeviceDetectionUtility.getDeviceFamilyIdentifier(userAgent);
        }
        // Neither rule set named a sub-family; isMobileDevice reads this null as not a mobile
        // device.
        if (structure == null || structure.subDeviceFamily == null) {
            return null;
        }
        return WAPDeviceDetectionUtility.getIndividualDeviceFamilyByName(structure.subDeviceFamily);
    }
}
