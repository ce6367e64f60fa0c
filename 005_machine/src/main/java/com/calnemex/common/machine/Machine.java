/*
 * Builds a hardware-and-user identifier for the current machine from OSHI system data and Java
 * system properties, and exposes the pieces it uses. Static getters lazily create one shared
 * SystemInfo, derive the operating system and hardware layer from it, then the processor and
 * computer system from the hardware layer, caching each in a static field. getID joins the cached
 * values into a versioned, dash-separated string, and isSameHardwareIdVersion compares such
 * strings by their version prefix.
 */
package com.calnemex.common.machine;

import java.net.Inet4Address;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OperatingSystem;

public class Machine {
    /**
     * Each of these fields starts null and is filled by its getter on first call, then returned as
     * is on later calls.
     */
    private static SystemInfo systemInfo;
    private static String id;
    private static OperatingSystem operatingSystem;
    private static CentralProcessor centralProcessor;
    private static HardwareAbstractionLayer hardwareAbstractionLayer;
    private static String vendor;
    private static ComputerSystem computerSystem;
    private static String processorSerialNumber;
    private static String processorIdentifier;

    public static final String CURRENT_VERSION = "v2-";
    public static final String DASH = "-";
    public static final String TAB = " ";

    public static String getID() {
        // The id is kept once built, so later calls skip all hardware lookups.
        if (id != null) return id;
        try {
            int processors = getProcessor().getLogicalProcessorCount();
            id = CURRENT_VERSION + getVendor() + DASH + getProcessorSerialNumber() + DASH + getProcessorIdentifier() + DASH + processors + DASH + getOsUsername();
            // TAB is a single space, so a vendor like "Big Co" becomes "Big_Co" in the id.
            id = id.replace(TAB, "_");
        } catch (Throwable e) {
            return null;
        }
        if (CURRENT_VERSION.equals(id)) return null;
        return id;
    }

    public static String getProcessorIdentifier() {
        if (processorIdentifier == null) processorIdentifier = getProcessor().getProcessorIdentifier().getIdentifier();
        return processorIdentifier;
    }

    public static String getProcessorSerialNumber() {
        // The value comes from the computer system's serial number, not from the processor object.
        if (processorSerialNumber == null) processorSerialNumber = getComputerSystem().getSerialNumber();
        return processorSerialNumber;
    }

    public static ComputerSystem getComputerSystem() {
        if (computerSystem == null) computerSystem = getHardwareAbstractionLayer().getComputerSystem();
        return computerSystem;
    }

    public static String getVendor() {
        if (vendor == null) vendor = getOperatingSystem().getManufacturer();
        return vendor;
    }

    public static CentralProcessor getProcessor() {
        if (centralProcessor == null) centralProcessor = getHardwareAbstractionLayer().getProcessor();
        return centralProcessor;
    }

    public static SystemInfo getSystemInfo() {
        if (systemInfo == null) systemInfo = new SystemInfo();
        return systemInfo;
    }

    public static OperatingSystem getOperatingSystem() {
        if (operatingSystem == null) operatingSystem = getSystemInfo().getOperatingSystem();
        return operatingSystem;
    }

    public static HardwareAbstractionLayer getHardwareAbstractionLayer() {
        if (hardwareAbstractionLayer == null) hardwareAbstractionLayer = getSystemInfo().getHardware();
        return hardwareAbstractionLayer;
    }

    /**
     * Not cached, so the id uses the user name current at the time it is first built.
     */
    public static String getOsUsername() {
        return System.getProperty("user.name");
    }

    public static String getOsName() {
        return System.getProperty("os.name");
    }

    public static boolean isSameHardwareIdVersion(String hardwareId1, String hardwareId2) {
        // An id needs at least one dash to have a version prefix; without one it never matches.
        if (hardwareId1 == null || hardwareId2 == null || !hardwareId1.contains(DASH) || !hardwareId2.contains(DASH)) return false;
        // Only the text before the first dash is compared: "v2-a-b" and "v2-c" both give "v2" and
        // match, while "v1-a" does not.
        if (hardwareId1.split(DASH)[0].equals(hardwareId2.split(DASH)[0])) return true;
        return false;
    }

    public static String getIpAddress() {
        // The local host's IPv4-style address text, or null if the lookup throws.
        try {
            return Inet4Address.getLocalHost().getHostAddress();
        } catch (Throwable e) {
            return null;
        }
    }
}
