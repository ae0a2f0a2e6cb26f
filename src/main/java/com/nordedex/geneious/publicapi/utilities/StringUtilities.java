package com.nordedex.geneious.publicapi.utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Helpers for building and formatting text.
 */
public final class StringUtilities {

    /**
     * Changing either character stops strings already written by listToString from reading back.
     */
    private static final char LIST_SEPARATOR = ',';
    private static final char LIST_ESCAPE = '\\';

    private StringUtilities() {
    }

    /**
     * @return the items' string values with the separator between them
     */
    public static String join(String separator, Iterable<?> items) {
        StringBuilder builder = new StringBuilder();
        Iterator<?> iterator = items.iterator();
        while (iterator.hasNext()) {
            // A null item is written as "null". No items give an empty string.
            builder.append(iterator.next());
            if (iterator.hasNext()) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    /**
     * @return the number with thousands separators, e.g. 1,234,567
     */
    public static String commaFormat(long number) {
        // Uses the default locale, so the separator may be a dot or a space rather than a comma.
        return String.format("%,d", number);
    }

    /**
     * @return the text cut to at most maxLength characters; when cut and addEllipsis, the last three of those are "..."
     */
    public static String trimToLength(String text, int maxLength, boolean addEllipsis) {
        // A negative maxLength gets past this check and makes substring throw.
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        // At maxLength 3 or less there is no room for text before the dots, so the text is cut
        // plainly. ("abcdefgh", 6, true) gives "abc...".
        if (addEllipsis && maxLength > 3) {
            return text.substring(0, maxLength - 3) + "...";
        }
        return text.substring(0, maxLength);
    }

    /**
     * @return the first character in upper case
     */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * @return the text with &amp;, &lt;, &gt; and &quot; replaced by HTML entities
     */
    public static String escapeHtmlCharacters(String text) {
        // Null text throws. Apostrophes are left as they are.
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    builder.append("&amp;");
                    break;
                case '<':
                    builder.append("&lt;");
                    break;
                case '>':
                    builder.append("&gt;");
                    break;
                case '"':
                    builder.append("&quot;");
                    break;
                default:
                    builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * @return a size in bytes for people to read, e.g. "1.5 MB"
     */
    public static String bytesToString(long bytes) {
        // Exact count below 1024, with "byte" only for 1. Negative sizes also end up here.
        if (bytes < 1024) {
            return bytes + (bytes == 1 ? " byte" : " bytes");
        }
        String[] units = {"KB", "MB", "GB", "TB", "PB"};
        double value = bytes;
        int unit = -1;
        // Divides at least once, since bytes is at least 1024, so unit ends at 0 or more. It stops
        // at PB, so larger sizes show as thousands of PB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // 100 or more drops the decimal: 1536 gives "1.5 KB", 157286400 gives "150 MB".
        return (value >= 100 ? String.format("%.0f", value) : String.format("%.1f", value)) + " " + units[unit];
    }

    /**
     * @param microseconds a duration in microseconds
     * @return the duration for people to read, in the largest fitting unit, e.g. "350 ms", "2.5 seconds", "3 minutes 20 seconds"
     */
    public static String getNicelyFormattedDuration(long microseconds) {
        if (microseconds < 1000) {
            return microseconds + " µs";
        }
        // Whole milliseconds; the leftover microseconds are dropped.
        long milliseconds = microseconds / 1000;
        if (milliseconds < 1000) {
            return milliseconds + " ms";
        }
        // One decimal under a minute: 2,500,000 µs gives "2.5 seconds". 59,999 ms rounds up to
        // "60.0 seconds".
        if (milliseconds < 60 * 1000) {
            return String.format("%.1f seconds", milliseconds / 1000.0);
        }
        long seconds = milliseconds / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        // From an hour up the seconds are dropped: 3,720 s gives "1 hour 2 minutes".
        if (hours > 0) {
            return hours + (hours == 1 ? " hour " : " hours ") + minutes + (minutes == 1 ? " minute" : " minutes");
        }
        // 200 s gives "3 minutes 20 seconds".
        return minutes + (minutes == 1 ? " minute " : " minutes ") + seconds + (seconds == 1 ? " second" : " seconds");
    }

    /**
     * @return the throwable's stack trace (with its causes) as text
     */
    public static String formatStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Reads all of a stream as UTF-8 text.
     *
     * @param closeStream whether to close the stream afterwards
     */
    public static String getTextFromInputStream(InputStream stream, boolean closeStream) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 only at the end of the stream, so shorter reads before that don't
            // end the loop.
            while ((read = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            // Decoded once after all the bytes are in, so a multi-byte character split between two
            // buffers still decodes whole.
            return bytes.toString(StandardCharsets.UTF_8);
        } finally {
            // Runs even when reading throws, so the stream is closed whenever closeStream is true.
            if (closeStream) {
                stream.close();
            }
        }
    }

    /**
     * Writes a list of strings as one string that {@link #stringToList(String)} reads back: the items separated by
     * commas, with commas and backslashes in items escaped by a backslash.
     */
    public static String listToString(List<String> list) {
        return listToString(list, Integer.MAX_VALUE);
    }

    /**
     * As {@link #listToString(List)}, but with only as many of the leading items as fit in maxLength characters.
     */
    public static String listToString(List<String> list, int maxLength) {
        StringBuilder builder = new StringBuilder();
        for (String item : list) {
            StringBuilder encoded = new StringBuilder();
            // The separator goes into the item's encoding so that it counts toward maxLength along
            // with the item.
            if (builder.length() > 0) {
                encoded.append(LIST_SEPARATOR);
            }
            for (int i = 0; i < item.length(); i++) {
                char c = item.charAt(i);
                if (c == LIST_SEPARATOR || c == LIST_ESCAPE) {
                    encoded.append(LIST_ESCAPE);
                }
                encoded.append(c);
            }
            // Stops at the first item that doesn't fit, even if later items are shorter. Items are
            // never cut partway, so the result still reads back.
            if (builder.length() + encoded.length() > maxLength) {
                break;
            }
            builder.append(encoded);
        }
        return builder.toString();
    }

    /**
     * Reads a list written by {@link #listToString(List)}; an empty string is an empty list.
     */
    public static List<String> stringToList(String string) {
        List<String> list = new ArrayList<>();
        // Without this, "" would read back as one empty item. listToString writes both [] and [""]
        // as "", so both read back as [].
        if (string.isEmpty()) {
            return list;
        }
        StringBuilder item = new StringBuilder();
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            // A backslash takes the next character as it is; a lone backslash at the end is kept.
            if (c == LIST_ESCAPE && i + 1 < string.length()) {
                item.append(string.charAt(++i));
            } else if (c == LIST_SEPARATOR) {
                list.add(item.toString());
                item.setLength(0);
            } else {
                item.append(c);
            }
        }
        // The last item has no separator after it, so it is added here: "a," gives ["a", ""].
        list.add(item.toString());
        return list;
    }

    /**
     * @return the element as indented XML text
     */
    public static String formatElement(Element element) {
        return new XMLOutputter(Format.getPrettyFormat()).outputString(element);
    }

    /**
     * @return the element as indented XML text, with the text of its elements kept exactly as it is
     */
    public static String formatElementPreserveText(Element element) {
        // The pretty format trims element text; PRESERVE keeps its whitespace.
        return new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE)).outputString(element);
    }

    /**
     * @return the root element of the XML text, detached from its document
     */
    public static Element parseElement(String xml) throws JDOMException {
        try {
            // Detached so the element can be added to another parent; JDOM refuses an element that
            // still belongs to a document.
            return (Element) new SAXBuilder().build(new StringReader(xml)).getRootElement().detach();
        } catch (IOException e) {
            // a StringReader does not fail to read
            throw new JDOMException("Failed to read XML", e);
        }
    }
}
