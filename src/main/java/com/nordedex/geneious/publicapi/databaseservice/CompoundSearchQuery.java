package com.nordedex.geneious.publicapi.databaseservice;

import java.util.List;

/**
 * A query combining other queries: a document matches if it matches all of them (AND) or any of them (OR).
 */
public interface CompoundSearchQuery extends Query {

    enum Operator {
        AND, OR
    }

    List<? extends Query> getChildren();

    Operator getOperator();
}
