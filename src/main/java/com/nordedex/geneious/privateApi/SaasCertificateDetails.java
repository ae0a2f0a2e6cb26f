package com.nordedex.geneious.privateApi;

/**
 * A software-as-a-service licence certificate registered with this installation
 * ({@link PrivateApiUtilities.Implementation#registerSaasCertificate(String, String)}): whom it was issued to and
 * the certificate itself.
 */
public final class SaasCertificateDetails {
    private final String licenseeName;
    private final String certificate;

    public SaasCertificateDetails(String licenseeName, String certificate) {
        this.licenseeName = licenseeName;
        this.certificate = certificate;
    }

    public String getLicenseeName() {
        return licenseeName;
    }

    public String getCertificate() {
        return certificate;
    }
}
