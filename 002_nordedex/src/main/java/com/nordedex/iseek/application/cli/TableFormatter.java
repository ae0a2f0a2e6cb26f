package com.nordedex.iseek.application.cli;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

/**
 * Utilities class for formatting plain text tables.
 */
public class TableFormatter {

    /**
     * @param cellValues    the values to put into the cells of table's row
     * @param cellWidths    the widths of table's cells
     * @param horizontalSep the character to use as a horizontal separator
     * @param verticalSep   the character to use as a vertical separator
     * @param intersection  the characters to use as intersections of columns and rows separators
     * @param top           should the top border be displayed?
     * @param bottom        should the bottom border be displayed?
     * @return a plain text representation for a table with the given parameters
     * @throws IllegalArgumentException if the length of {@code cellValues} isn't equal to the length of {@code cellWidths}
     *                                  or if length of any element of {@code cellValues} exceeds the width of
     *                                  that cell
     */
    public static String formatTable(String[] cellValues, int[] cellWidths,
                                     char horizontalSep, char verticalSep, char intersection,
                                     boolean top, boolean bottom) throws IllegalArgumentException {

        if (cellValues.length != cellWidths.length) {
            throw new IllegalArgumentException(
                    "Couldn't print row:\n" +
                    "Number of cell values is not equal to number to cell widths.\n" +
                    "Number of cell values: " + cellValues.length + ", " +
                    "number of cell widths: " + cellWidths.length + ".");
        }

        StringBuilder table = new StringBuilder();

        List<String[]> wrappedCellValues = wrapCells(cellValues, cellWidths);

        // The separator goes through the same formatLine layout as the data lines, so its
        // intersections sit exactly under the vertical separators.
        String separator = formatSeparator(cellWidths, horizontalSep, intersection, intersection);

        if (top) {
            table.append(separator).append('\n');
        }

        // With no cell values, wrapCells returns no rows and only the chosen borders are printed.
        for (String[] wrappedCellValue : wrappedCellValues) {
            String line = formatLine(wrappedCellValue, cellWidths, verticalSep, verticalSep);
            table.append(line).append('\n');
        }

        if (bottom) {
            table.append(separator).append("\n");
        }

        return table.toString();
    }

    /**
     * Wraps values of each cell to the cell's width.
     *
     * @param cellValues the values to put into the cells of table's row
     * @param cellWidths the widths of table's cells
     * @return list of wrapped cells
     * @throws IllegalArgumentException if the length of {@code cellValues} isn't equal to the length of {@code cellWidths}
     */
    public static List<String[]> wrapCells(String[] cellValues, int[] cellWidths) throws IllegalArgumentException {

        if (cellValues.length != cellWidths.length) {
            throw new IllegalArgumentException(
                    "Couldn't wrap cell values:\n" +
                    "Number of cell values is not equal to number to cell widths.\n" +
                    "Number of cell values: " + cellValues.length + ", " +
                    "number of cell widths: " + cellWidths.length + ".");
        }

        List<String[]> wrappedCellValues = new ArrayList<>();

        for (int currentCellId = 0; currentCellId < cellValues.length; currentCellId++) {
            String cellValue = cellValues[currentCellId];
            int cellWidth = cellWidths[currentCellId];
            // Long words are broken too, so each piece fits within its cell width and formatLine's
            // length check does not reject the row.
            String[] wrappedCellValue = WordUtils.wrap(cellValue, cellWidth, "\n", true).split("\n");

            for (int currentWrappedCellValueId = 0; currentWrappedCellValueId < wrappedCellValue.length; currentWrappedCellValueId++) {

                // Output rows are created only when a cell first needs that many lines. Cells with
                // fewer pieces keep "" and print as blank padded space, so the tallest cell
                // decides the row count.
                if (wrappedCellValues.size() < currentWrappedCellValueId + 1) {
                    String[] newWrappedRow = new String[cellValues.length];
                    Arrays.fill(newWrappedRow, "");
                    wrappedCellValues.add(newWrappedRow);
                }

                wrappedCellValues.get(currentWrappedCellValueId)[currentCellId] = wrappedCellValue[currentWrappedCellValueId];
            }
        }

        return wrappedCellValues;
    }

    /**
     * @param cellWidths    the widths of table's cells
     * @param fill          fill character
     * @param border        character to use at both ends of the separator
     * @param separator     character to use between the cells of the separator
     * @return a separator to divide values of two cells
     */
    public static String formatSeparator(int[] cellWidths, char fill, char border, char separator) {
        String[] cellValues = new String[cellWidths.length];

        for (int currentCellId = 0; currentCellId < cellValues.length; currentCellId++) {
            String currentCell = StringUtils.repeat(fill, cellWidths[currentCellId]);
            cellValues[currentCellId] = currentCell;
        }

        // formatLine pads every cell with one space on each side, and this turns that padding into
        // the fill character. For example, widths {3, 2} with fill '-' and '+' for both ends give
        // "+ --- + -- +", which becomes "+-----+----+". Each line is sum(widths) + 3 * cells + 1
        // characters long. A space border or separator would also be replaced.
        return formatLine(cellValues, cellWidths, border, separator).replace(' ', fill);
    }

    /**
     * @param cellValues the values to put into the cells of table's row
     * @param cellWidths the widths of table's cells
     * @param border     character to use at both ends of the row
     * @param separator  character to use between the cells of the row
     * @return a plain text representation for a table with the given parameters
     * @throws IllegalArgumentException if the length of {@code cellValues} isn't equal to the length of {@code cellWidths}
     *                                  or if length of any element of {@code cellValues} exceeds the width of
     *                                  that cell
     */
    public static String formatLine(String[] cellValues, int[] cellWidths, char border, char separator) throws IllegalArgumentException {

        if (cellValues.length != cellWidths.length) {
            throw new IllegalArgumentException(
                    "Couldn't print line:\n" +
                    "Number of cell values isn't equal to number to cell widths.\n" +
                    "Number of cell values: " + cellValues.length + ", " +
                    "number of cell widths: " + cellWidths.length + ".");
        }


        StringBuilder builder = new StringBuilder();

        String vertical = String.valueOf(border);
        builder.append(vertical);

        for (int currentCellId = 0; currentCellId < cellValues.length; currentCellId++) {
            String cellValue = cellValues[currentCellId];
            int cellWidth = cellWidths[currentCellId];

            // An over-long value is rejected rather than truncated or wrapped here; only
            // formatTable wraps before formatting.
            if (cellValues[currentCellId].length() > cellWidths[currentCellId]) {
                String currentCellOrdinalNumber = ordinal(currentCellId + 1);
                throw new IllegalArgumentException("Couldn't print line:\n" +
                        "Length of " + currentCellOrdinalNumber + " cell's value is greater than " +
                        currentCellOrdinalNumber + " cell's width." +

                        "Length of " + currentCellOrdinalNumber + " cell's value: " + cellValues[currentCellId].length() + ", " +
                        currentCellOrdinalNumber + " cell's width: " + cellWidths[currentCellId]);
            }

            // The separator goes only between cells, so the last cell's trailing space is followed
            // directly by the border. With zero cells the result is just two border characters.
            builder.append(' ').append(StringUtils.rightPad(cellValue, cellWidth)).append(' ');

            if (currentCellId != cellValues.length - 1) {
                builder.append(separator);
            }
        }

        builder.append(border);

        return builder.toString();
    }

    /**
     * @param cardinalNumber cardinal number from which we want to get ordinal number
     * @return ordinal number of {@code cardinalNumber}
     */
    static String ordinal(int cardinalNumber) {

        String number = Integer.toString(cardinalNumber);
        // The suffix is read from the digits without the sign, so -3 gives "-3rd" while the sign
        // stays in the returned text.
        String str = String.valueOf(Math.abs(cardinalNumber));
        int l = str.length();

        // A tens digit of 1 always takes "th" (11th, 12th, 13th, 112th), whatever the last digit
        // is.
        if (l > 1 && Character.digit(str.charAt(l - 2), 10) == 1) {
            return number + "th";
        }

        // Otherwise only the last digit decides: 22 gives "22nd", 101 gives "101st".
        switch (Integer.valueOf(str.substring(l - 1, l))) {
            case 1:
                return number + "st";
            case 2:
                return number + "nd";
            case 3:
                return number + "rd";
            default:
                return number + "th";
        }
    }
}
