/*
 * Marks trusted-storage entries as relevant only when the entry's value parses as a fulfillment
 * whose signature matches the signature of one of the given features. Both constructors pass false
 * to the superclass and collect the signatures into a set, so duplicates collapse. Entries that
 * fail to parse count as irrelevant.
 */
package com.nordedex.iseek.license;

import com.nordedex.activation.ParsedFulfillment;
import com.nordedex.activation.TrustedStorageOutputListener;
import com.macrovision.flexlm.Feature;

import java.text.ParseException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrustedStorageOutputListenerByFeature extends TrustedStorageOutputListener {
    private final Set<String> signatures = new HashSet<String>();

    public TrustedStorageOutputListenerByFeature(Feature f) {
        super(false);

        signatures.add(f.getSignature());
    }

    public TrustedStorageOutputListenerByFeature(List<Feature> features) {
        super(false);
        for (Feature feature : features) {
            signatures.add(feature.getSignature());
        }
    }

    @Override
    protected boolean inRelevantFulfillment(TrustedStorageOutputListener.Entry currentEntry) {
        try {
            return signatures.contains(new ParsedFulfillment(currentEntry.getValue()).signature);
        } catch (ParseException e) {
            return false;
        }
    }
}
