package com.wellato.web.device;

/**
 * Plain holder for the names at each level where a match was found; any level left null had no
 * match.
 */
public class DeviceDetectionHierarchyStructure {
    // In this case the string contains the name the individual family, sub family, generic family 
    // where the match is found
    public String genericDeviceFamily = null; 
    public String subDeviceFamily     = null;
    public String individualDeviceFamily  = null; 
}
