// Stand-in for com.macrovision.flexlm.FeatureSpecifier, the Java client of the FlexNet (FLEXlm) licence server (a commercial
// product, not served by Maven Central or Debian). This stand-in has no licence server behind it: every licence
// request is refused with a FlexlmException, so the program takes its own no-licence path. Written from this
// program's callers only.
package com.macrovision.flexlm;

/**
 * Which feature a {@link License} asks for: a feature a licence source described, or a feature name and version.
 */
public class FeatureSpecifier {
    private final String description;

    public FeatureSpecifier(Feature feature) {
        description = "the feature signed " + feature.getSignature();
    }

    public FeatureSpecifier(String featureName, String version) {
        description = "feature " + featureName + " version " + version;
    }

    @Override
    public String toString() {
        return description;
    }
}
