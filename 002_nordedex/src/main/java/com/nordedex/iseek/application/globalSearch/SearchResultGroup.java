/*
 * Pairs a group name and a flag with a non-null list of search result items, and selects items by
 * type.
 */
package com.nordedex.iseek.application.globalSearch;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

final class SearchResultGroup {
    private final String name;
    private final boolean flag;
    private final List<SearchResultItem> results;

    public SearchResultGroup(String name, List<SearchResultItem> results, boolean flag) {
        // A null list is rejected here. The list is stored as given, without a copy.
        this.results = Objects.requireNonNull(results);
        this.name = name;
        this.flag = flag;
    }

    public List<SearchResultItem> getResultsOfTypes(SearchResultItemType... searchResultItemTypes) {
        // Results come back grouped in argument order, so a type passed twice appears twice, and
        // no arguments give an empty list.
        return Arrays.stream(searchResultItemTypes).flatMap(
                type -> results.stream().filter(searchResultSet -> searchResultSet.getType() == type)
        ).collect(Collectors.toList());
    }

    public String getName() {
        return name;
    }

    public List<SearchResultItem> getResults() {
        return results;
    }

    public boolean isFlagged() {
        return flag;
    }
}
