/*
 * Gives AnnotationConverter a converter that passes each annotation to the GenBank conversion
 * utility. The register method installs one instance on its first call, and getAndSet makes that
 * check atomic, so concurrent callers still install it only once.
 */
package com.nordedex.utilities;

import com.nordedex.fileimportexport.genbank.GenBankAnnotationUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

/**
 * Annotation converter backed by the GenBank annotation conversion; registered at most once.
 */
public class GenBankAnnotationConverter implements AnnotationConverter.Converter {
    @Nullable
    public String convert(SequenceAnnotation annotation) {
        // May return null, which the Nullable annotation states.
        return GenBankAnnotationUtilities.convertAnnotation(annotation);
    }

    private static final AtomicBoolean registered = new AtomicBoolean(false);

    public static void register() {
        if (!registered.getAndSet(true)) {
            AnnotationConverter.setConverter(new GenBankAnnotationConverter());
        }
    }
}
