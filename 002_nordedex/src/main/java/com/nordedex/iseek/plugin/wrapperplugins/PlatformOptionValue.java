/*
 * Combo-box value pairing a label with a list of operating-system platforms, offered as four fixed
 * "platform" choices. Platforms are written as "platform" child elements by enum name and read
 * back the same way. forPlatforms maps a list to its fixed instance.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

class PlatformOptionValue extends Options.OptionValue {

    private final List<Utils.Platform> platforms;

    protected PlatformOptionValue(Element element) throws XMLSerializationException {
        super(element);
        platforms = new ArrayList<Utils.Platform>();
        // valueOf throws IllegalArgumentException on a name that is not a Utils.Platform constant.
        for(Element platformElement : (List<Element>)element.getChildren("platform")) {
            platforms.add(Utils.Platform.valueOf(platformElement.getText()));
        }
    }

    /**
     * Keeps the caller's list rather than a copy, so forPlatforms compares against that same list.
     */
    public PlatformOptionValue(String name, String label, List<Utils.Platform> supportedPlatforms) {
        super(name, label);
        this.platforms = supportedPlatforms;
    }

    @Override
    public Element toXML() {
        Element element = super.toXML();
        for (Utils.Platform platform : platforms) {
            element.addContent(new Element("platform").setText(platform.name()));
        }
        return element;
    }

    public List<Utils.Platform> getPlatforms() {
        return platforms;
    }

    /**
     * Equality is order-sensitive: [Windows, MacOS, Linux] yields ALL_PLATFORMS, but the same
     * three in another order throw IllegalArgumentException, as does an empty list.
     */
    public static PlatformOptionValue forPlatforms(List<Utils.Platform> platforms) {
        for (PlatformOptionValue platformOptionValue : ALL_VALUES) {
            if (platformOptionValue.getPlatforms().equals(platforms)) {
                return platformOptionValue;
            }
        }
        throw new IllegalArgumentException("No option value for this combination of platforms: " + platforms);
    }

    public static Options.ComboBoxOption<PlatformOptionValue> addPlatformOption(Options options, PlatformOptionValue defaultValue) {
        return options.addComboBoxOption("platform", "Available on platforms: ", ALL_VALUES, defaultValue);
    }

    public static final PlatformOptionValue WINDOWS_ONLY = new PlatformOptionValue("windowsOnly", "Windows only", Collections.singletonList(Utils.Platform.Windows));
    public static final PlatformOptionValue MACOS_ONLY = new PlatformOptionValue("macosOnly", "MacOS only", Collections.singletonList(Utils.Platform.MacOS));
    public static final PlatformOptionValue LINUX_ONLY = new PlatformOptionValue("linuxOnly", "Linux only", Collections.singletonList(Utils.Platform.Linux));
    public static final PlatformOptionValue ALL_PLATFORMS = new PlatformOptionValue("allPlatforms", "All Platforms", Arrays.asList(Utils.Platform.Windows, Utils.Platform.MacOS, Utils.Platform.Linux));

    /**
     * Public, and built after the four constants so that none of its entries is null.
     */
    public static final List<PlatformOptionValue> ALL_VALUES = Arrays.asList(
            ALL_PLATFORMS,
            WINDOWS_ONLY,
            MACOS_ONLY,
            LINUX_ONLY
    );

}
