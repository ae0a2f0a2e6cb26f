/*
 * Maps each value type shown in a document table to a cell renderer, and defines the label
 * renderers that turn numbers, dates, lists and URLs into text. Each renderer overrides setValue
 * from LabelCellRenderer and writes its text to the inherited label. Null or empty values mostly
 * show as "-".
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Component;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class DocumentTableRenderers {

    /**
     * Register the standard cell renderers with DocumentTable
     * @param table the table to register the renderers with
     */
    public static void registerRenderers(DocumentTable table) {
        // JTable looks up a renderer by column class and then walks up through the superclasses.
        // So Number covers numeric types not listed here, and Object is the fallback for every
        // other class.
        table.setDefaultRenderer(AnnotatedPluginDocument.class, new AnnotatedDocumentRenderer());
        table.setDefaultRenderer(Icon.class, new IconCellRenderer());
        table.setDefaultRenderer(DocumentIconEntry.class, new IconCellRenderer());

        table.setDefaultRenderer(String.class, new LabelCellRenderer());
        // Boolean columns go through the label renderer and show as text rather than a checkbox.
        table.setDefaultRenderer(Boolean.class, new LabelCellRenderer());
        table.setDefaultRenderer(Double.class, new DecimalRenderer());
        table.setDefaultRenderer(Float.class, new DecimalRenderer());
        table.setDefaultRenderer(Integer.class, new CommaIntegerRenderer());
        table.setDefaultRenderer(Long.class, new CommaIntegerRenderer());
        table.setDefaultRenderer(Date.class, new DateRenderer());
        table.setDefaultRenderer(URN.class, new LabelCellRenderer());
        table.setDefaultRenderer(URL.class, new UrlRenderer());
        table.setDefaultRenderer(Number.class, new NumberRenderer());

        table.setDefaultRenderer(ArrayList.class, new ListRenderer());
        table.setDefaultRenderer(Object.class, new LabelCellRenderer());
        // Columns declared as RuntimeException show the same fixed error text whatever the value
        // is.
        table.setDefaultRenderer(RuntimeException.class, new TableCellRenderer() {
            private final JLabel label = new JLabel();
            @Override
            public Component getTableCellRendererComponent(JTable pTable, Object value, boolean pSelected, boolean pHasFocus, int pRow, int pColumn) {
                label.setText("Error: GEN-9920 ("+ PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON+')');
                return label;
            }
        });
    }


    static class NumberRenderer extends LabelCellRenderer
    {
        public NumberRenderer()
        {
            // The only change from LabelCellRenderer is centring the text.
            label.setHorizontalAlignment(SwingConstants.CENTER);
        }
    }
    static class CommaIntegerRenderer extends LabelCellRenderer
    {
        public CommaIntegerRenderer()
        {
            label.setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        void setValue(Object value) {
            String string;
            // Integer and Long values go through StringUtilities.commaFormat. Any other value uses
            // toString, and null or "" become "-".
            if (value instanceof Integer) {
                string = StringUtilities.commaFormat((Integer)value);
            }else if (value instanceof Long) {
                string = StringUtilities.commaFormat((Long)value);
            }else {
                string = value == null || value.equals("") ? "-" : value.toString();
            }
            label.setText(string);
        }
    }
    static class ListRenderer extends LabelCellRenderer
    {
        @Override
        public void setValue(Object object)
        {
            String text;
            // Null becomes "-". Any other list uses its own toString.
            text = object == null ? "-" : object.toString();
            label.setText(text);
        }
    }
    static class DecimalRenderer extends LabelCellRenderer {
        private NumberFormat numFormat;

        @Override
        public void setValue(Object object)
        {
            // The formatter is created the first time it is used, for the default locale.
            if (numFormat == null) {
                numFormat = NumberFormat.getInstance();
            }
            if (object == null || object.equals("")) {
                label.setText("-");
                return;
            }
            // Only Double is formatted; Float and other types use toString. In an English locale,
            // 1234.5678 renders as "1,234.568", because the default formatter groups digits and
            // keeps at most three fraction digits.
            if (object instanceof Double) {
                Double d = (Double)object;
                label.setText(numFormat.format(d.doubleValue()));
            }
            else label.setText(object.toString());
        }
    }
    static class DateRenderer extends LabelCellRenderer
    {
        private final DateFormat dateTimeFormat = new SimpleDateFormat("dd MMM yyyy h:mm a");
        private final DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
        /**
         * Tests the 12-hour HOUR field, not HOUR_OF_DAY, together with the minute and second.
         * Milliseconds are ignored.
         */
        private boolean isMidnight(Date date)
        {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            return calendar.get(Calendar.HOUR) == 0 && calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.SECOND) == 0;
        }

        @Override
        public void setValue(Object object)
        {
            String text;
            if (object instanceof Date) {
                // For example, 00:00:00 on a day renders as "05 Mar 2020", while 14:30 renders
                // with its time as "05 Mar 2020 2:30 PM".
                if (isMidnight((Date)object)) {
                    // SimpleDateFormat is not thread safe
                    synchronized (dateFormat) {
                        text = dateFormat.format((Date)object);
                    }
                } else {
                    synchronized (dateTimeFormat) {
                        text =  dateTimeFormat.format((Date)object);
                    }
                }
            } else {
                // Non-dates use toString, and null becomes "-".
                text = object != null ? object.toString() : "-";
            }
            label.setText(text);
        }
    }
    static class UrlRenderer extends LabelCellRenderer
    {
        @Override
        public void setValue(Object object)
        {
            // A null URL shows as an empty cell, not "-".
            label.setText(object == null ? "" : object.toString());
        }
    }
}
