/*
 * Combines several license release actions into one and reports their outcomes together. partition
 * confirms each child that cannot release and files each result's message in a primary list if
 * releasable, or a secondary list otherwise. It then confirms the first child that can release and
 * adds that message last. The two lists become an HtmlMessage, which confirmRelease returns.
 * canRelease throws, so callers go through partition or confirmRelease instead.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Wraps several {@link LicenseReleaseAction}s so they are processed as a single item.
 */
class CompositeMessage extends LicenseReleaseAction {

    /**
     * Kept as given. partition calls canRelease on each child, so no child may itself be a
     * CompositeMessage.
     */
    private final List<LicenseReleaseAction> children;

    public CompositeMessage(List<LicenseReleaseAction> children) {
        super("null", "null");
        this.children = children;
    }

    /**
     * Use this instead of canRelease(), which is not supported on a composite.
     *
     * @return the children's messages, grouped into releasable and non-releasable ones.
     */
    public HtmlMessage partition() {
        //search for a releaseable action first
        LicenseReleaseAction composite = null;
        // Only the first child that can release is remembered. Later children that can release are
        // skipped in the next loop and add no message.
        for (LicenseReleaseAction licenseCheck : children) {
            if (licenseCheck.canRelease()) {
                composite = licenseCheck;
                break;
            }
        }

        List<String> primaryItems = new ArrayList<>();
        List<String> secondaryItems = new ArrayList<>();
        for (LicenseReleaseAction licenseCheck : children) {
            if (licenseCheck.canRelease()) {
                continue;
            }
            LicenseReleaseResult check = licenseCheck.confirmRelease();
            if (check.isReleasable()) {
                primaryItems.add(check.getMessage());
                continue;
            }
            secondaryItems.add(check.getMessage());
        }

        // The releasable child's message goes after all the others. If its confirmRelease still
        // reports not releasable, the message lands in the secondary list.
        if(composite != null) {
            LicenseReleaseResult releaseMessage = composite.confirmRelease();
            if (releaseMessage.isReleasable()) {
                primaryItems.add(releaseMessage.getMessage());
            } else {
                secondaryItems.add(releaseMessage.getMessage());
            }
        }

        return new HtmlMessage(primaryItems, secondaryItems);
    }

    @Override
    public String getLicenseName() {
        // Distinct non-null names joined by newlines in HashSet order; returns null when no child
        // has a name.
        Set<String> names = new HashSet<>();
        for(LicenseReleaseAction action : children) {
            String name = action.getLicenseName();
            if(name != null) {
                names.add(name);
            }
        }
        if(names.isEmpty()) {
           return null;
        }
        return StringUtilities.join("\n", names);
    }

    @Override
    public boolean canRelease() {
        throw new UnsupportedOperationException("Do not call this on composite!");
    }

    @Override
    public String getMessage()  {
        return StringUtilities.join("\n", children.stream().map(LicenseReleaseAction::getMessage).collect(Collectors.toList()));
    }

    @Override
    public LicenseReleaseResult confirmRelease() {
        return partition();
    }

}
