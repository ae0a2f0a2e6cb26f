package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.URN;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Documents deleted on purpose whose removal from the lineage (the operation records linking documents to the
 * documents they were made from) need not be repaired: clean-ups of the lineage pass over them.
 */
public final class LineageIgnoreList {
    private static final Set<URN> ignored = Collections.synchronizedSet(new HashSet<URN>());

    private LineageIgnoreList() {
    }

    public static void add(URN document) {
        ignored.add(document);
    }

    /**
     * @return true if lineage clean-ups should pass over the document
     */
    public static boolean isIgnored(URN document) {
        return ignored.contains(document);
    }
}
