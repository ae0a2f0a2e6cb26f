package com.nordedex.geneious.privateApi;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.List;

/**
 * Helpers for operations that run an external program and show what it writes in their progress message.
 */
public final class ExecutionForOperation {

    private ExecutionForOperation() {
    }

    /**
     * Shows the most recent lines an external program wrote as a progress listener's message.
     */
    public static final class OutputListenerThatNotifiesProgressListener {
        /** Grey level (0-255) of the oldest line shown; the newest line is black. */
        private static final int OLDEST_LINE_GREY = 200;

        private OutputListenerThatNotifiesProgressListener() {
        }

        /**
         * @param lines the lines to show, oldest first
         * @return an HTML message of the lines, one per row, the newest in black and each earlier one a lighter grey,
         * so the eye goes to the latest output
         */
        public static String getConcatenatedLinesFadingEarlierOnes(List<String> lines) {
            StringBuilder html = new StringBuilder("<html>");
            int count = lines.size();
            int index = 0;
            for (String line : lines) {
                int stepsFromNewest = count - 1 - index;
                int grey = count <= 1 ? 0 : OLDEST_LINE_GREY * stepsFromNewest / (count - 1);
                if (index > 0) {
                    html.append("<br>");
                }
                html.append(String.format("<font color=\"#%02x%02x%02x\">", grey, grey, grey))
                        .append(StringUtilities.escapeHtmlCharacters(line))
                        .append("</font>");
                index++;
            }
            return html.append("</html>").toString();
        }
    }
}
