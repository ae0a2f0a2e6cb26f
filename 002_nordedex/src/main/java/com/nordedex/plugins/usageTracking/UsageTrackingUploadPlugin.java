/*
 * Registers the usage tracking upload service with the plugin framework; apart from descriptive
 * metadata, the plugin only supplies that service from getServices.
 */
package com.nordedex.plugins.usageTracking;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

public class UsageTrackingUploadPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Usage Tracking Upload Plugin";
    }
    
    @Override
    public String getDescription() {
        return "Uploads data about usage of functions in Geneious if the user has opted in";
    }

    @Override
    public String getVersion() {
        return "1.33.7";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.60";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // Each call creates a new service object, but the upload timer and running flag it
        // controls are static and shared.
        return new GeneiousService[] { new UsageTrackingUploadService() };
    }
}
