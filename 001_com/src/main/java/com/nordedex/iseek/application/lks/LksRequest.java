/*
 * Captures a license key along with the user's email, machine, product and operating system
 * details at construction; Jackson serializes each field through its @JsonProperty annotation.
 */
package com.nordedex.iseek.application.lks;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.license.InstallationId;
import com.nordedex.iseek.application.b.MachineId;
import com.nordedex.utilities.Utils;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LksRequest {
    @JsonProperty
    protected final String licenseKey;
    
    @JsonProperty
    protected final String email;
    
    @JsonProperty
    protected final String machineId;
    
    @JsonProperty
    protected final String macAddresses;
    
    @JsonProperty
    protected final String version;
    
    @JsonProperty
    protected final String releaseLevel;
    
    @JsonProperty
    protected final String osName;
    
    @JsonProperty
    protected final String osVersion;
    
    @JsonProperty
    protected final String computerUser;
    
    @JsonProperty
    protected final String computerName;
    
    @JsonProperty
    protected final String installationId;

    public LksRequest(String licenseKey) {
        this.licenseKey = licenseKey;
        String email = Utils.getUserEmail();
        // A whitespace-only email such as "  " becomes null, while null and non-blank values are
        // kept as they are.
        this.email = email == null || email.trim().length() != 0 ? email : null;

        // Machine id, address description and host name all come from the shared MachineId
        // instance.
        MachineId machineInfo = MachineId.getInstance();
        this.machineId = machineInfo.getMachineId();
        this.macAddresses = machineInfo.describeParts();
        this.computerName = machineInfo.getHostName2();

        this.computerUser = SystemUser.getName();
                
        this.version = ProductName.getVersion();
        // The release level is "beta" for beta builds and "full" otherwise.
        this.releaseLevel = ProductName.isBeta() ? "beta" : "full";
        
        // These may be null when property access is denied.
        this.osName = getSystemProperty("os.name");
        this.osVersion = getSystemProperty("os.version");
        installationId = InstallationId.getInstanceId(false);
    }

    protected String getSystemProperty(String propertyName) {
        // Only a SecurityException is caught; it is logged at info level and null is returned.
        try {
            return System.getProperty(propertyName);
        } catch (SecurityException e) {
            Logs.info(String.format("Couldn't access system property %s due to a security exception: %s", propertyName, e.getMessage()));
            return null;
        }
    }
}
