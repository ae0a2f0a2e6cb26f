/*
 * Request body whose four fields Jackson serialises, each marked required.
 */
package com.nordedex.iseek.application.a;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Object describing request for system level of license.
 *
 */
@SuppressWarnings("unused")
public class LicenseUpdateRequest {

  @JsonProperty(required = true)
  private String featureId;

  @JsonProperty(required = true)
  private String licenseKey;

  @JsonProperty(required = true)
  private String machine;

  @JsonProperty(required = true)
  private String email;

  public LicenseUpdateRequest(String licenseKey, String featureId, String machine, String email) {
    // Feature ID and key must be present; the message shows only whether each was null, never its
    // value.
    if (featureId == null || licenseKey == null) {
      throw new IllegalArgumentException(
          String.format("Illegal Arguments fid=%s, key=%s", featureId == null ? "null" : "not null", licenseKey == null ? "null" : "not null"));
    }
    this.featureId = featureId;
    this.licenseKey = licenseKey;
    // A missing machine or email becomes an empty string, so no field is null after construction.
    this.machine = machine == null ? "" : machine;
    this.email = email == null ? "" : email;
  }


  @Override
  public String toString() {
    // Key and email are masked, and since neither can be null here both always print as notNull.
    return String
        .format("LicenseUpdateRequest{ fid=%s, key=%s, machine=%s, email=%s }", featureId, licenseKey == null ? "null" : "notNull", machine,
            email == null ? "null" : "notNull");
  }


}
