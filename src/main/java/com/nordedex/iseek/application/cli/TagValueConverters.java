package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.options.TagOption;
import com.google.common.base.Function;

/**
 * Converters making {@link TagOption} tags from the values given to the command line interface.
 */
final class TagValueConverters {

    /**
     * Only holds static converters, so no instance is ever made.
     */
    private TagValueConverters() {
    }

    /**
     * Makes a tag standing for a document: its name and URN.
     */
    static final Function<AnnotatedPluginDocument, TagOption.TagValue> FROM_DOCUMENT =
            document -> new TagOption.TagValue(document.getName(), document.getURN());
}
