/*
 * Holds the licensed flag that Jackson binds and isLicensed() returns.
 */
package com.nordedex.iseek.application.a;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Class representing a license response.
 *
 */
public class LicenseResponse {

  @JsonProperty
  boolean licensed;

  @Override
  public String toString() {
    return "Response{"+licensed+"}";
  }

  public boolean isLicensed() {
    return licensed;
  }

}
