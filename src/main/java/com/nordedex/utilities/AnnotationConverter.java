package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import javax.annotation.Nullable;

/**
 * Converts annotations into text of a standard annotation format (such as a GenBank feature); the program
 * registers the converter at start-up ({@link GenBankAnnotationConverter#register()}).
 */
public final class AnnotationConverter {

    /** Turns one annotation into text. */
    public interface Converter {
        /**
         * @return the annotation as text, or null if it can't be expressed
         */
        @Nullable
        String convert(SequenceAnnotation annotation);
    }

    private static volatile Converter converter;

    private AnnotationConverter() {
    }

    public static void setConverter(Converter newConverter) {
        converter = newConverter;
    }

    /**
     * @return the annotation as text, or null if no converter is registered or it can't express the annotation
     */
    @Nullable
    public static String convert(SequenceAnnotation annotation) {
        Converter current = converter;
        return current == null ? null : current.convert(annotation);
    }
}
