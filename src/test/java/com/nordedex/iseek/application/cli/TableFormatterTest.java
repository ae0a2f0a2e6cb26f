package com.nordedex.iseek.application.cli;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TableFormatterTest {

    @Test
    public void wrapsLongCellsOntoFurtherLinesBetweenBorders() {
        // Widths exclude padding: each cell gets one space on both sides, so width 4 draws 6
        // dashes and width 10 draws 12. With both flags true, a border line is drawn above and
        // below.
        String table = TableFormatter.formatTable(new String[]{"name", "a long text to wrap"}, new int[]{4, 10},
                '-', '|', '+', true, true);
        assertEquals("+------+------------+\n"
                + "| name | a long     |\n"
                + "|      | text to    |\n"
                + "|      | wrap       |\n"
                + "+------+------------+\n", table);
    }

    @Test
    public void breaksWordsLongerThanTheCellWidth() {
        // "ACGTACGT" has no space to wrap at, so it is cut into width-4 pieces, one per line.
        String table = TableFormatter.formatTable(new String[]{"id", "ACGTACGT"}, new int[]{2, 4},
                '-', '|', '+', false, false);
        assertEquals("| id | ACGT |\n"
                + "|    | ACGT |\n", table);
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsRowsWhoseCellCountDoesNotMatchTheWidths() {
        // One cell but two widths.
        TableFormatter.formatTable(new String[]{"a"}, new int[]{1, 2}, '-', '|', '+', false, false);
    }
}
