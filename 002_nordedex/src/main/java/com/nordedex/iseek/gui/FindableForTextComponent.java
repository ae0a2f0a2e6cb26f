/*
 * Searches the text of a Swing text component for the find options' string, either stepping to the
 * next or previous match by selecting it, or collecting matches as clickable results up to a fixed
 * cap. Both search paths read the text through getTextContent and lower-case the text and the
 * search string when the search is not case-sensitive. Each collected result shows its match with
 * gray context around it. Selecting a result swaps in a caret whose selection stays visible, and
 * the saved caret is put back the next time the component gains focus.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;

import jebl.util.ProgressListener;

/**
 * Provides text search within a text component.
 */
public class FindableForTextComponent extends Findable {

    private final JTextComponent component;

    public FindableForTextComponent(JTextComponent textComponent) {
        this.component = textComponent;
    }

    /**
     * Runs the full search with ProgressListener.EMPTY as the listener.
     */
    public boolean find(FindOptions options) {
        return find(options, ProgressListener.EMPTY);
    }

    @Override
    public boolean find(FindOptions options, ProgressListener progressListener) {
        String documentText = getTextContent(component);
        String searchText = options.getText();

        if(!options.isCaseSensitive()) {
            documentText = documentText.toLowerCase();
            searchText = searchText.toLowerCase();
        }

        // Records how much was cut from the front of documentText, so it can be added back and the
        // match indexes the full text.
        int offset = 0;
        if(!options.isFromStart()) {
            // not searching from the start, need to check if current selection matches search
            // (so that when searching repeatedly forwards, you don't get stuck with one partial match)

            String selected = component.getSelectedText();
            if(selected != null && !options.isCaseSensitive()) {
                selected = selected.toLowerCase();
            }

            // The start point moves only when the current selection already equals the search
            // text; otherwise the whole text is searched even when not searching from the start.
            if(selected != null && selected.equals(searchText)) {
                if(options.isForwards()) {
                    offset = component.getSelectionEnd();
                    // Example: text "abcabc", search "abc", 0..3 selected, searching forwards:
                    // offset is 3, the remaining "abc" is found at index 0, and 3..6 is selected.
                    documentText = documentText.substring(offset);
                } else {
                    // Backwards keeps offset at 0 and cuts the text at the selection start, so
                    // lastIndexOf finds the match before the current one.
                    documentText = documentText.substring(0, component.getSelectionStart());
                }
            }
        }

        int index;
        if(options.isForwards()) {
            index = documentText.indexOf(searchText);
        } else {
            index = documentText.lastIndexOf(searchText);
        }

        boolean foundMatch = index != -1;
        if(foundMatch) {
            // Focus is requested before select so the new selection shows in the component.
            component.requestFocusInWindow();
            component.select(offset + index, offset + index + searchText.length());
        }

        return foundMatch;
    }

    @Override
    public void findAllResults(FindOptions findOptions, FindAllCallback callback, ProgressListener progressListener) {
        String searchText = findOptions.getText();
        String originalDocumentText = getTextContent(component);
        String documentText = originalDocumentText;

        if(!findOptions.isCaseSensitive()) {
            searchText = searchText.toLowerCase();
            documentText = documentText.toLowerCase();
        }
        int index = 0;
        List<FindResult> results = new ArrayList<FindResult>();
        while(index >= 0) {
            // Each pass resumes from the last match position, so matches come out in text order.
            index = documentText.indexOf(searchText, index);
            if(index >= 0) {
                // The result keeps the original-case text so its displayed context is not
                // lower-cased.
                results.add(new TextFindResult(index, originalDocumentText, searchText.length()));
                int maximumResults = 100;
                // The check runs after adding, so it fires on the 101st match; the gathered
                // matches are dropped and only a TooManyResults marker reaches the callback.
                if(results.size() > maximumResults) {
                    callback.add(Collections.<FindResult>singletonList(new TooManyResults(maximumResults)));
                    return;
                }
                // Stepping only one character also counts overlapping matches: "aa" in "aaaa"
                // gives 0, 1 and 2.
                index++; //don't want to find the string on top of itself
            }
            // On cancel the method returns without calling the callback at all.
            if(progressListener.isCanceled()) {
                return;
            }
        }
        // The callback gets the whole list in one call, which may be empty.
        callback.add(results);
    }

    /**
     * One match at a character position in the full text, shown with context and selectable in the
     * component.
     */
    private class TextFindResult extends FindResult {
        private final int location;
        private final String fullText;
        private final int matchLength;



        public TextFindResult(int location, String fullText, int matchLength) {
            this.location = location;
            this.fullText = fullText;
            this.matchLength = matchLength;
        }

        private String wrapInHtml(String matchNameHtml) {
            return "<html>" + matchNameHtml + "</html>";
        }

         private String wrapInGrayFont(String text) {
            return "<font color='gray'>" + text + "</font>";
        }
        private String escapeHtml(String text) {
            // Newlines become spaces so the label stays on one line.
            return text.replace("<", "&lt;").replace(">", "&gt;").replace("\n", " ");
        }

        @Override
        public String getName() {
            String matchingText = fullText.substring(location, location + matchLength);
            final int maxLengthToUse = 70;
            // Matches of 60 characters or more are shown alone, trimmed to 70 characters.
            if(matchLength >= (maxLengthToUse - 10)) {
                return StringUtilities.trimToLength(matchingText, maxLengthToUse, true);
            }else {
                // For a 10-character match, (70-10-6)/2 = 27 characters of context are taken on
                // each side.
                int additionalDisplayChars = (maxLengthToUse - matchLength - 6) / 2; //-6 to account for length taken by ellipses
                int startExtractIndex = Math.max(0, location - additionalDisplayChars);
                int endExtractIndex = Math.min(fullText.length(), location + matchLength + additionalDisplayChars);

                String precedingText = (startExtractIndex > 0 ? "..." : "") + fullText.substring(startExtractIndex, location);
                // Context is cut at the line break nearest the match, so only the match's own line
                // shows; this also drops the leading ellipsis.
                int lastLineBreakIndex = precedingText.lastIndexOf('\n');
                if (lastLineBreakIndex >= 0) {
                    precedingText = precedingText.substring(lastLineBreakIndex + 1);
                }

                String trailingText = fullText.substring(location + matchLength, endExtractIndex) + (endExtractIndex < fullText.length() ? "..." : "");
                int firstLineBreakIndex = trailingText.indexOf('\n');
                if (firstLineBreakIndex >= 0) {
                    trailingText = trailingText.substring(0, firstLineBreakIndex);
                }

                // Each piece is escaped before the gray font tags are added, so that "<" and ">"
                // in the text do not act as tags.
                matchingText =
                        wrapInGrayFont(escapeHtml(precedingText)) +
                        escapeHtml(matchingText) +
                        wrapInGrayFont(escapeHtml(trailingText));
                return wrapInHtml(matchingText);
            }
        }

        @Override
        public String getTimeStampOrLocationText() {
            // The shown position is 1-based, so location 1233 is formatted from 1234.
            return StringUtilities.commaFormat(location + 1);
        }


        @Override
        public void executeSelection(boolean recordStateForUndoExecuteSelection) {
            component.getHighlighter().removeAllHighlights();
            // A non-null originalCaret means this result already swapped carets, so the
            // component's own caret is saved only once and the listener is added only once.
            if (originalCaret == null) {
                originalCaret = component.getCaret();
                component.setCaret(new CaretWithSelectionAlwaysVisible());
                component.getCaret().setSelectionVisible(true);
                component.addFocusListener(caretRestoreListener);
            }

            // DefaultCaret normally hides the selection when the component loses focus; the
            // replacement caret keeps this selection shown.
            component.select(location, location + matchLength);
        }

        @Override
        public Icons getIcons() {
            return StandardIcons.document.getIcons();
        }

        /**
         * Runs once: it removes itself on the first focus gain, then restores the saved caret and
         * clears it so a later executeSelection saves it again.
         */
        private final FocusListener caretRestoreListener = new FocusListener() {
            public void focusGained(FocusEvent e) {
                component.removeFocusListener(this);
                ThreadUtilities.invokeLater(new Runnable() {
                    public void run() {
                        //restore the original caret after other focus handlers have run
                        if (originalCaret != null) {
                            component.setCaret(originalCaret);
                            originalCaret = null;
                        }
                    }
                });

            }

            public void focusLost(FocusEvent e) {

            }
        };
        private Caret originalCaret;

    }

    /**
     * Forces the selection to stay visible whatever value is passed, including the hide request a
     * DefaultCaret makes on focus loss.
     */
    private static class CaretWithSelectionAlwaysVisible extends DefaultCaret {
        @Override
        public void setSelectionVisible(boolean vis) {
            super.setSelectionVisible(true);
        }
    }

    /**
     * Disabled result sent alone in place of the matches once the cap is exceeded; it reports the
     * cap as the excluded count.
     */
    private static class TooManyResults extends FindResult {
        private final int maxResults;

        public TooManyResults(int maximumMatches) {
            maxResults = maximumMatches;
        }

        @Override
        public String getName() {
            return "Over " + StringUtilities.commaFormat(maxResults) + " matches";
        }

        @Override
        public Icons getIcons() {
            return StandardIcons.info.getIcons();
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public String getReasonIfNotEnabled() {
            return "Make search more specific to show these";
        }

        @Override
        public int getNumberOfExcludedResults() {
            return maxResults;
        }

        /**
         * Throws if selected, as this marker has no match to select.
         */
        public void executeSelection(boolean recordStateForUndoExecuteSelection) {
            throw new IllegalStateException();
        }
    }

    /**
     * JTextPane text is reparsed as HTML in a scratch pane and its visible text is read back by
     * selecting all; other components give their text directly, and null selected text becomes
     * empty.
     */
    private String getTextContent(JTextComponent component) {
        if(!(component instanceof JTextPane)) {
            return component.getText();
        }
        JTextPane pane = new JTextPane();
        pane.setContentType("text/html");
        pane.setText(component.getText());
        pane.selectAll();
        String text = pane.getSelectedText();
        if (text == null) {
            text = "";
        }
        return text;
    }
}
