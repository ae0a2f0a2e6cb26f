// Stand-in for com.nordedex.isul.IsulConfiguration, part of ISUL, the online user licensing client library of the
// program's maker (not served by Maven Central or Debian). No licensing service is reached: this stand-in only holds
// the settings; nothing connects to the addresses in them. Written from this program's callers only.
package com.nordedex.isul;

import com.nordedex.isul.listeners.LicensingCallbacks;
import com.nordedex.isul.listeners.StatusListener;

/**
 * How the library is set up for a product: the licensing service's addresses, the product, this computer and
 * session, where the library's files are kept, and who is told what.
 */
public final class IsulConfiguration {
    private final Builder builder;

    private IsulConfiguration(Builder builder) {
        this.builder = builder;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getProductId() {
        return builder.productId;
    }

    /**
     * Sets up an {@link IsulConfiguration}.
     */
    public static final class Builder {
        private StatusListener[] listeners = new StatusListener[0];
        private String apiUrl;
        private String onlineUiUrl;
        private String localUiUrl;
        private String webUiDomain;
        private String helpUrl;
        private String odtUrl;
        private String productId;
        private String productName;
        private String versionSuffix = "";
        private String version;
        private String machineId;
        private String sessionId;
        private boolean debugMode;
        private LicensingCallbacks callbacks;
        private String machineFile;
        private String licenseFile;

        private Builder() {
        }

        public Builder listeners(StatusListener[] listeners) {
            this.listeners = listeners.clone();
            return this;
        }

        public Builder apiUrl(String apiUrl) {
            this.apiUrl = apiUrl;
            return this;
        }

        public Builder onlineUiUrl(String onlineUiUrl) {
            this.onlineUiUrl = onlineUiUrl;
            return this;
        }

        public Builder localUiUrl(String localUiUrl) {
            this.localUiUrl = localUiUrl;
            return this;
        }

        public Builder webUiDomain(String webUiDomain) {
            this.webUiDomain = webUiDomain;
            return this;
        }

        public Builder helpUrl(String helpUrl) {
            this.helpUrl = helpUrl;
            return this;
        }

        public Builder odtUrl(String odtUrl) {
            this.odtUrl = odtUrl;
            return this;
        }

        public Builder productId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder productName(String productName) {
            this.productName = productName;
            return this;
        }

        public Builder versionSuffix(String versionSuffix) {
            this.versionSuffix = versionSuffix;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder machineId(String machineId) {
            this.machineId = machineId;
            return this;
        }

        public Builder sessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder debugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        public Builder callbacks(LicensingCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder machineFile(String machineFile) {
            this.machineFile = machineFile;
            return this;
        }

        public Builder licenseFile(String licenseFile) {
            this.licenseFile = licenseFile;
            return this;
        }

        /**
         * @throws IllegalStateException if the product is not set
         */
        public IsulConfiguration build() {
            if (productId == null || productId.isEmpty()) {
                throw new IllegalStateException("The product id must be set");
            }
            return new IsulConfiguration(this);
        }
    }
}
