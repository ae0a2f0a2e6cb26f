/*
 * Builds a vertical panel with one checkbox per releasable license and reports which of them the
 * user chose. The static factory adds at most one primary entry, picked by the first matching
 * licensing case. It also adds an old-style concurrent entry whenever that license information
 * exists, even if it is not in use. Callers read the choice through getWhatToRelease or
 * getReleaseCount. The nested LicenseReleaseAction subclasses supply each entry's label and the
 * steps run when its release is confirmed.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.iseek.application.isul.IsulLicensingFactory;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseInformation;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.isul.ValidationResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

class ReleaseList extends JPanel{
    static ReleaseList create(){
        List<LicenseReleaseAction> released = new ArrayList<LicenseReleaseAction>();
        final LicensingMethod licensingMethod = GeneiousLicenseImplementation.currentLicensingMethod();
        // Only the first matching case adds an entry, so for example a server-method license never
        // also adds the IsulLicenseReleaseAction entry.
        if(licensingMethod == LicensingMethod.Zalravio) {
            released.add(new ZalravioReleasable(GeneiousLicenseImplementation.getLicenseKey()));
        } else if(licensingMethod == LicensingMethod.Flexnet_server) {
            released.add(new FlexNetReleasable(GeneiousLicenseImplementation.getLicenseKey()));
        } else if(GeneiousLicenseImplementation.isLks2Token()) {
            released.add(new ReleaseLicenseAction(GeneiousLicenseImplementation.getLksToken(), GeneiousLicenseImplementation.getActivationId(), GeneiousLicenseImplementation.getLicenseDescription()));
        } else if(IsulLicensingFactory.getInstance().getLicenseManager().hasLicense() && IsulLicensingFactory.getInstance().getLicenseManager().getActivation().getValidationResult() != ValidationResult.Deactivated) {
            released.add(new IsulLicenseReleaseAction());
        }
        // Added independently of the chain above, so the list ends up with zero, one or two
        // entries.
        LicenseInformation concurrentLicenseInfo = GeneiousLicenseImplementation.getOldStyleConcurrentInfoEvenIfNotInUse();
        if(concurrentLicenseInfo != null) {
            released.add(new OldStyleConcurrentReleasable(concurrentLicenseInfo.getKey()));
        }
        return new ReleaseList(released);
    }

    private final List<ReleasableCheckbox> checkboxes = new ArrayList<ReleasableCheckbox>();

    /**
     * One checkbox per action, labelled with its message and kept in list order;
     * getLicensesToRelease relies on this list.
     */
    private ReleaseList(List<LicenseReleaseAction> releasable){
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        for (LicenseReleaseAction releasableCheckbox : releasable) {
            ReleasableCheckbox checkbox = new ReleasableCheckbox(releasableCheckbox);
            checkboxes.add(checkbox);
            add(checkbox);
        }
    }

    /**
     * Built from the same filtered list that getReleaseCount counts, so the two always agree.
     */
    CompositeMessage getWhatToRelease(){
        return new CompositeMessage(getLicensesToRelease());
    }

    int getReleaseCount() {
        return getLicensesToRelease().size();
    }

    private List<LicenseReleaseAction> getLicensesToRelease() {
        List<LicenseReleaseAction> toRelease = new ArrayList<LicenseReleaseAction>();
        if(checkboxes.size() == 1) {
            // A single license is released whether or not its checkbox is selected
            toRelease.add(checkboxes.get(0).releasable);
        } else {
            // With two entries only the ticked ones are returned, so nothing ticked gives an empty
            // list and a count of 0.
            for (ReleasableCheckbox checkbox : checkboxes) {
                if (checkbox.isSelected()) {
                    toRelease.add(checkbox.releasable);
                }
            }
        }
        return toRelease;
    }

    private static class ReleasableCheckbox extends GCheckBox{
        private final LicenseReleaseAction releasable;

        ReleasableCheckbox(LicenseReleaseAction releasable){
            this.releasable = releasable;
            setText(releasable.getMessage());
        }
    }

    int checkboxCount(){
        return checkboxes.size();
    }

    /**
     * Confirming a release runs release, sets the preferred licensing method through the variant
     * whose name says not to mark it as ever set, and reloads the license state; the result always
     * reports success.
     */
    private static class ZalravioReleasable extends LicenseReleaseAction{

        private ZalravioReleasable( String licenseKey) {
            super(licenseKey, null);
            // The checkbox label is the current license description converted by toPlainText.
            message = toPlainText(GeneiousLicenseImplementation.getLicenseDescription());
        }

        @Override
        public LicenseReleaseResult confirmRelease() {
            release();
            LicensingMethod.setPreferredLicensingMethodDoNotSetEverSet(LicensingMethod.Geneious);
            GeneiousLicenseImplementation.reload(false);
            return new LicenseReleaseResult(true, message);
        }

        @Override
        public boolean canRelease() {
            return true;
        }

        @Override
        public String getLicenseName() {
            return null;
        }
    }

    private static class OldStyleConcurrentReleasable extends LicenseReleaseAction {
        /**
         * Fetched again when the object is built; create only builds one after seeing this info as
         * non-null, and getMessage dereferences it.
         */
        private final LicenseInformation licenseInfo = GeneiousLicenseImplementation.getOldStyleConcurrentInfoEvenIfNotInUse();

        OldStyleConcurrentReleasable(String description) {
            super(description, null);
        }

        @Override
        public boolean canRelease() {
            // True only while the old-style concurrent license is the one in use, even though the
            // entry is listed whenever its information exists.
            return GeneiousLicenseImplementation.isOldStyleConcurrent();
        }

        @Override
        public String getLicenseName() {
            return null;
        }

        @Override
        public LicenseReleaseResult confirmRelease() {
            release();
            Boolean result = GeneiousLicenseImplementation.clearOldStyleConcurrent();
            LicenseReleaseResult licenseReleaseResult;
            // clearOldStyleConcurrent returns a Boolean, so null counts as failure; the licensing
            // method is switched and reloaded only if this license was the active one.
            if(result != null && result) {
                if(canRelease()) {
                    LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
                    GeneiousLicenseImplementation.reload(false);
                }
                licenseReleaseResult = new LicenseReleaseResult(true, getMessage());
            } else {
                licenseReleaseResult = new LicenseReleaseResult(false, getMessage());
            }
            return licenseReleaseResult;
        }

        @Override
        public String getMessage() {
            // describeLicense output is expected to end with LicenseDialogs.SUFFIX, which is cut
            // off before the text is converted.
            String releaseOption = LicenseDialogs.describeLicense(licenseInfo, licenseInfo.isExpiredAt(new Date()), true);
            assert releaseOption.endsWith(LicenseDialogs.SUFFIX);

            releaseOption = releaseOption.substring(0, releaseOption.length() - LicenseDialogs.SUFFIX.length());
            String key = licenseInfo.getKey();
            // Only the last six characters of the key are shown; for a key ending "ABC123" the
            // label ends ". Key ends with ABC123".
            return toPlainText(releaseOption) + ". Key ends with " + key.substring(key.length() - 6);
        }

    }

    private static class FlexNetReleasable extends LicenseReleaseAction {
        FlexNetReleasable(final String licenseKey) {
            super(licenseKey, null);
            message = toPlainText(GeneiousLicenseImplementation.getLicenseDescription());
        }

        @Override
        public boolean canRelease() {
            return true;
        }

        @Override
        public String getLicenseName() {
            return null;
        }

        @Override
        public LicenseReleaseResult confirmRelease() {
            release();
            // If the server release fails, a failure result is returned and neither the preferred
            // method nor the license state is changed.
            if(!GeneiousLicenseImplementation.releaseFlexNetServerLicense()) {
                return new LicenseReleaseResult(false, message);
            }

            LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
            GeneiousLicenseImplementation.reload(false);
            return new LicenseReleaseResult(true, message);
        }
    }
}
