/*
 * Takes a one-time snapshot of the running environment: product version, operating system, Java
 * runtime, license details, VM options, system memory, processor count, installed plugin names and
 * a summary of running threads. Every value is captured during construction, so an instance
 * reflects the state at the moment it was created. toString renders an HTML bullet list in which
 * plugins and threads are only named. toXml builds an "additionalInformation" element that carries
 * the full plugin list and thread summary. Three nested classes each hold one group of values and
 * render it both as text and as XML.
 */
package com.nordedex.plugins.feedback;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.common.talkback.geneious.launcher.LauncherSettings;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.misc.MaxMemoryChanger;
import com.nordedex.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;

class DiagnosticInfo {
    private final String programVersion;
    private final OperatingSystemInfo systemInfo;
    private final JavaRuntimeInfo javaInfo;
    private final int processorCount;

    /**
     * Not final because the constructor rewrites it when the heap size is given as Xmx0 and again
     * when it removes newlines.
     */
    private String vmOptions;
    private final List<String> pluginNames;
    private final String runningThreads;
    /**
     * Filled by its initializer before the constructor body runs. If memory cannot be read, it
     * holds an error text with the stack trace instead of throwing, so construction still
     * succeeds.
     */
    private final String systemMemory = formatSystemMemory();

    private String formatSystemMemory() {
        try {
            // Bytes are divided by 1024 twice to give megabytes; for example, 17179869184 bytes
            // gives 16384 before formatting with commaFormat.
            return StringUtilities.commaFormat(Utils.getSystemMemory()/1024/1024)+" MB";
        } catch (Utils.CantGetSystemMemoryException e) {
            return "Couldn't retrieve system memory: " + StringUtilities.formatStackTrace(ErrorUtilities.unwrapException(e));
        }
    }

    private final LicenseDetails licenseDetails;

    /**
     * Operating system name and version, read from Utils and the "os.version" property when the
     * object is created.
     */
    private static class OperatingSystemInfo {
        private final String osName = Utils.getOsName();
        private final String osVersion = System.getProperty("os.version");

        OperatingSystemInfo() {
        }

        @Override
        public String toString() {
            return osName + " " + osVersion;
        }

        Element toXml() {
            Element output = new Element("os");
            Utils.addChildElement(output, "name", osName);
            Utils.addChildElement(output, "version", osVersion);
            return output;
        }
    }

    private static class JavaRuntimeInfo {
        private final String javaVersion;
        private final String archDataModel;

        JavaRuntimeInfo() {
            javaVersion = System.getProperty("java.version");
            // "?" is used when the property is absent, so toString then reads "<version> (? bit)".
            archDataModel = System.getProperty("sun.arch.data.model", "?");
        }

        @Override
        public String toString() {
            return javaVersion + " (" + archDataModel + " bit)";
        }

        Element toXml() {
            Element output = new Element("jre");
            Utils.addChildElement(output, "version", javaVersion);
            Utils.addChildElement(output, "arch", archDataModel);
            return output;
        }
    }

    private static class LicenseDetails {
        private final String licenseStatus;
        private final String licenseSubtype;
        private final String licenseModality;
        private final String licensePeriod;
        private final String planCode;

        LicenseDetails() {
            licenseStatus = PrivateApiUtilities.getLicenseStatusForReporting(true);
            licenseSubtype = PrivateApiUtilities.getLicenseSubtype();
            // A null modality is replaced by an empty string so that neither toString nor the XML
            // shows "null".
            licenseModality = PrivateApiUtilities.getLicenseModality() == null ? "" : PrivateApiUtilities.getLicenseModality();
            // The period depends only on whether an expiry date exists: null gives "Perpetual",
            // and any date gives "Subscription".
            licensePeriod = PrivateApiUtilities.getLicenseExpiryDate() == null ? "Perpetual" : "Subscription";
            planCode = PrivateApiUtilities.getIsulSubscriptionPlanCode();
        }

        @Override
        public String toString() {
            return licenseStatus + " " + licenseModality + " " + licenseSubtype + " " + licensePeriod + " (" + planCode + ")";
        }


        Element toXml() {
            Element output = new Element("licenseInfo");
            Utils.addChildElement(output, "licenseStatus", licenseStatus);
            Utils.addChildElement(output, "licenseSubtype", licenseSubtype);
            // The modality is written under the element name licenseType, not licenseModality.
            Utils.addChildElement(output, "licenseType", licenseModality);
            Utils.addChildElement(output, "licensePeriod", licensePeriod);
            Utils.addChildElement(output, "planCode", planCode);
            return output;
        }
    }

    DiagnosticInfo() {
        programVersion = ProductName.getNameAndVersion();
        systemInfo = new OperatingSystemInfo();
        javaInfo = new JavaRuntimeInfo();
        vmOptions = LauncherSettings.getVmOptions();
        // Only the first occurrence of "Xmx" in the option string is examined.
        int xmx = vmOptions.indexOf("Xmx");
        if(xmx != -1 && vmOptions.substring(xmx, xmx + 4).equals("Xmx0")) {
            // Xmx0 means the heap size is not fixed, so report the size actually in use
            int heapMb = (int) (Runtime.getRuntime().maxMemory() / 1048576);

            // The options are split on newlines on Windows and on spaces elsewhere before being
            // passed to withMaxMemory.
            String separator = " ";
            if(SystemUtilities.isWindows()) {
                separator = "\n";
            }
            List<String> options = MaxMemoryChanger.withMaxMemory(heapMb,  Arrays.asList(vmOptions.split(separator)));
            // The list returned by withMaxMemory must accept add. The marker shows that the heap
            // figure was derived at runtime rather than configured.
            options.add("(Xmx calculated from runtime)");

            vmOptions = StringUtils.join(options, " ");
        }
        // Keeps the reported options on one line in both branches, including the case where Xmx0
        // was not found and no rejoin took place.
        vmOptions = vmOptions.replace("\n", " ");
        pluginNames = ListSearch.getInstalledPluginNames();
        runningThreads = ThreadUtilities.getRunningThreadsSummary();
        processorCount = Runtime.getRuntime().availableProcessors();
        licenseDetails = new LicenseDetails();
    }

    @Override
    public String toString() {
        // The last two entries are fixed text; the actual plugin names and thread summary appear
        // only in toXml.
        List<String> itemNames = Arrays.asList(
                "Program version: " + programVersion,
                "System: " + systemInfo,
                "Java: " + javaInfo,
                "LicenseInfo: " + licenseDetails,
                "VM Options: " + vmOptions,
                "System memory: " + systemMemory,
                "Available Processors: " + processorCount,
                "A list of plugins you have installed",
                "A list of the currently running Geneious threads");
        // For two items a and b, this gives "<html><ul><li>a</li><li>b</li></ul></html>".
        return "<html><ul><li>" + StringUtilities.join("</li><li>", itemNames) +
                "</li></ul></html>";
    }

    Element toXml() {
        Element output = new Element("additionalInformation");
        Utils.addChildElement(output, "nameAndVersion", programVersion);
        output.addContent(systemInfo.toXml());
        output.addContent(javaInfo.toXml());
        output.addContent(licenseDetails.toXml());
        Utils.addChildElement(output, "vmOptions", vmOptions);
        Utils.addChildElement(output, "systemMemory", systemMemory);
        // The processor count is turned into a string by concatenating it with an empty string.
        Utils.addChildElement(output, "availableProcessors", processorCount + "");

        Element plugins = new Element("plugins");
        // Adds one plugin child per name; an empty list still produces an empty plugins element.
        for (String pluginName : pluginNames) {
            Utils.addChildElement(plugins, "plugin", pluginName);
        }
        output.addContent(plugins);

        Utils.addChildElement(output, "runningThreads", runningThreads);
        return output;
    }


}
