/*
 * Base class for every kind of global search result. It holds the relevance, name, description,
 * optional timestamp and icons, and defines the identity and ordering shared by all subclasses.
 * equals and hashCode compare only getKey, so items of different subclasses that share a key are
 * equal. compareTo sorts by relevance, then newest timestamp, then name. Subclasses supply
 * execute, getType and getKey, and may override enablement, colours, the select and deselect
 * hooks, and XML attributes.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import org.jdom.Element;

abstract class SearchResultItem implements Comparable {

    public abstract void execute();

    public abstract SearchResultItemType getType();

    private final SearchRelevance category;
    private final Icons icons;
    private final String name;
    private final String description;
    private final Date timestamp;

    public SearchResultItem(SearchRelevance category, String name, String description, long timestamp, Icons icons) {
        this.icons = icons;
        this.name = Objects.requireNonNull(name);
        this.description = Objects.requireNonNull(description);
        // A zero timestamp means none: it is stored as null, getTimeStampText returns "", and
        // getTimeMillis gives back 0.
        this.timestamp = timestamp != 0 ? new Date(timestamp) : null;
        this.category = category;
    }

    public void addAttributes(Element resultElement) {

    }

    public Icons getIcons2() {
        return icons;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return stripTags(description);
    }

    private String stripTags(String str) {
        // This removes tags that contain only word characters after any number of slashes, so
        // "<b>x</b>" becomes "x". A tag with attributes, such as "<font color=red>", is kept
        // because the space is not a word character.
        return str.replaceAll("<[/]*(\\w*)>", "");
    }

    public String getTimeStampText() {
        if(timestamp == null) return "";
        // A new formatter is built on each call. It shows the day, the short month name and
        // 12-hour time with an AM/PM marker in the default locale.
        return new SimpleDateFormat("d MMM h:mm a").format(timestamp);
    }

    public long getTimeMillis() {
        return timestamp != null ? timestamp.getTime() : 0 ;
    }

    public boolean isEnabled() {
        return true;
    }

    public Optional<Color> getHighlightColor() {
        return Optional.empty();
    }

    public Color getTextColor() {
        return UI.General.getTextColor();
    }

    public String getUnavailableReason() {
        return "Item is not available.";
    }

    public abstract String getKey();

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SearchResultItem)) return false;
        SearchResultItem rhs = (SearchResultItem) obj;
        return this.getKey().equals(rhs.getKey());
    }

    @Override
    public int hashCode() {
        return this.getKey().hashCode();
    }

    public int compareItems(SearchResultItem rhs) {
        int categoryRank = category.compareRank(rhs.category);
        if (categoryRank != 0) return categoryRank;
        long time = getTimeMillis();
        long rhsTime = rhs.getTimeMillis();
        // When both items have times, the arguments are swapped so the newer item sorts first:
        // 2000 against 1000 gives -1. An item with a time sorts before one without. Only when
        // neither has a time is the name compared.
        if(time != 0 && rhsTime != 0) return Long.compare(rhsTime, time);
        else if(time != 0) return -1;
        else if (rhsTime != 0) return 1;
        else return com.text.ordering.StringComparison.compare(name, rhs.name, false, null, false);
    }

    public void select() {

    }

    public void deselect() {

    }

    public int getExcludedCount() {
        return 0;
    }


    @Override
    public int compareTo(Object o) {
        // Any object that is not a SearchResultItem throws ClassCastException here, because the
        // class implements the raw Comparable.
        return compareItems((SearchResultItem) o);
    }
}
