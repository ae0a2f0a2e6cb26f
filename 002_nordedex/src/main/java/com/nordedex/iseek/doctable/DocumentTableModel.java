/*
 * Backs a Swing table in which each row is one document and each visible column is one field. Cell
 * values are read from the document reached by following aliases, except for a few columns that
 * are read from the alias entry itself. Columns are gathered once, at construction, from the given
 * search-result fields and then from every document's displayable fields. Each column's visibility
 * is read from and written to Java Preferences, in a per-uniqueId child node when columns are
 * locked. Edits flow from setValueAt to setColumnValue, which writes a note field or a plain
 * field, saves the document and fires the column-value listeners.
 */
package com.nordedex.iseek.doctable;

import ca.odell.glazedlists.GlazedLists;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DisplayableFieldsManager;
import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.DocumentPropertyProvider;
import com.nordedex.core.documents.Note;
import com.nordedex.core.documents.NoteType;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.PartiallyWritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.application.globalSearch.NavigationHistory;
import com.natural.sort.NaturalOrderComparator;

import java.awt.Component;
import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * The column lists and both annotation maps are filled only while the constructor runs.
 * setDocuments later replaces the rows but builds no new columns, so fields that only appear on
 * later documents get no column.
 */
public class DocumentTableModel extends AbstractTableModel {

    /*
    NB: Keep a reference to the original (before following Aliases) documents. Some columns
    (chosen by field code) show the value of the alias document itself rather than the
    target document the alias resolves to.
     */
    private List<AnnotatedPluginDocument> documentsBeforeFollowingAliases;
    /**
     * Holds the same row order as documentsBeforeFollowingAliases, so one model row index picks
     * the matching entry in both lists.
     */
    private List<AnnotatedPluginDocument> documentsAfterFollowingAliases;

    /**
     * Serves as the icon column's field code, as its key in DEFAULT_COLUMN_WIDTHS and as the
     * prefix of its hidden-state preference key.
     */
    private static final String KEY_ICON = "IconColumn";

    /**
     * Takes a model row index, not a view index, and returns the resolved document rather than the
     * alias entry.
     */
    public AnnotatedPluginDocument getDocument(int rowInTableModel) {
        return documentsAfterFollowingAliases.get(rowInTableModel);
    }

    public int getRowCount() {
        // Reads its size from the pre-alias list; getValueAt indexes both lists with the same row,
        // so both are expected to have equal length.
        return documentsBeforeFollowingAliases.size();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        AnnotatedPluginDocument docBeforeFollowingAlias = documentsBeforeFollowingAliases.get(rowIndex);
        AnnotatedPluginDocument doc = documentsAfterFollowingAliases.get(rowIndex);
        return getColumnValue(doc, docBeforeFollowingAlias, columnIndex);
    }

    /**
     * Matches on the column's code. Unread, URN, icon, deleted original location and database
     * location describe the alias entry itself, so getColumnValue reads these from the unresolved
     * document.
     */
    private boolean isColumnToShowAliasDocumentValueFor(int columnIndex) {
        String columnCode = visibleColumnFields.get(columnIndex).getCode();
        return DocumentField.UNREAD_FIELD.getCode().equals(columnCode)
                || DocumentField.URN_FIELD.getCode().equals(columnCode)
                || ICON_FIELD.getCode().equals(columnCode)
                || DocumentField.DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD.getCode().equals(columnCode)
                || DocumentField.DATABASE_LOCATION_FIELD.getCode().equals(columnCode);
    }

    public DocumentTableModel(
            List<AnnotatedPluginDocument> docList,
            Collection<DocumentField> searchResultFields,
            DocumentField defaultSortingField,
            DocumentPropertyProvider propertiesProvider,
            boolean columnLocked,
            String uniqueId,
            PartiallyWritableDatabaseService partiallyWritableService,
            BooleanSupplier editable,
            boolean isDeletedItemsFolder) {
        // Fills both row lists before any column is built; createCommonFields then walks docList
        // directly.
        setDocuments(docList);
        this.columnLocked = columnLocked;
        this.uniqueId = uniqueId;
        this.partiallyWritableService = partiallyWritableService;
        this.propertiesProvider = propertiesProvider;
        this.editable = editable;
        this.isDeletedItemsFolder = isDeletedItemsFolder;
        // Has to run after the assignments above. addField reads preferences through getPrefs,
        // which depends on columnLocked and uniqueId, and getFieldsOnDocument reads
        // isDeletedItemsFolder.
        createCommonFields(docList, searchResultFields, defaultSortingField);
    }

    /**
     * Call this function after making changes to a document so that it is updated in the table model.
     *
     * @param documents The documents that have changed
     */
    public void setDocuments(List<AnnotatedPluginDocument> documents) {
        documentsBeforeFollowingAliases = documents;
        // The resolved list is rebuilt on every call, so the two lists stay aligned by index.
        documentsAfterFollowingAliases = AliasDocument.followAliases(documents, false);
    }

    public ArrayList<Field> getAllColumns() {
        // Returns the model's own list, which includes hidden columns; addField appends to it in
        // discovery order.
        return allColumnFields;
    }

    public List<Field> getVisibleColumns() {
        return visibleColumnFields;
    }

    // Table Model Methods
    public int getColumnCount() {
        return visibleColumnFields.size();
    }

    public String getColumnName(int col) {
        return visibleColumnFields.get(col).getName();
    }

    /**
     * Returns the index of the column with the specified name.
     *
     * @param columnName the name of the column for which we wish to find the index (case-sensitive)
     * @return the index of the column or -1 if no column with the specified name exists.
     */
    public int getColumnIndex(String columnName) {
        // Does a linear scan over the visible columns only, so the first column with a matching
        // name wins.
        List<Field> visibleColumns = getVisibleColumns();
        for (int i = 0; i < visibleColumns.size(); i++) {
            if (visibleColumns.get(i).getName().equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only writes preferences and leaves visibleColumnFields unchanged, so the new visibility
     * shows only in a model built afterwards. When columns are unlocked it also bumps the static
     * stateChangeCount, which hasChanged compares against.
     */
    public void setColumnVisible(String code, String name, boolean visible) {
        Logs.fine("set column visible =" + code + "=" + visible);
        if (!columnLocked) {
            stateChangeCount++;
        }
        Preferences node = getPrefs();
        // Stores the hidden flag, which is the inverse of visible, under the field code plus the
        // HIDDEN_BY_CODE suffix.
        node.putBoolean(code + HIDDEN_BY_CODE, !visible);
        // Deletes the old name-keyed entry; otherwise addField would keep preferring that entry
        // over the code-keyed one.
        node.remove(name + ".hidden");
    }


    /**
     * Returns null when no visible column has this code, including when the column exists but is
     * hidden.
     */
    public String getColumnName(String code) {
        for (Field field : visibleColumnFields) {
            if (field.getCode().equals(code)) return field.getName();
        }
        return null;
    }

    /**
     * Resolves visibility from preferences, with the field's own default used when no entry
     * exists. For example, a field visible by default with no stored entry reads
     * getBoolean(default true negated = false), which gives visible = true. A name-keyed ".hidden"
     * entry wins over the code-keyed one whenever it exists.
     */
    private void addField(Field field, AnnotatedPluginDocument doc, boolean isAnnotationField) {
        String code = field.getCode();
        String name = field.getName();

        boolean visible;
        if (getPrefs().get(name + ".hidden", null) != null) {
            //respect info from old way of storing hidden columns
            visible = !getPrefs().getBoolean(name + ".hidden", !field.isVisibleByDefault());
        } else {
            visible = !getPrefs().getBoolean(code + HIDDEN_BY_CODE, !field.isVisibleByDefault());
        }

        // The flag lives in the same node as the column entries, so each locked table (with its
        // own uniqueId node) forces the Date Modified column visible once, just as the shared
        // unlocked node does.
        if (field.getCode().equals(DocumentField.MODIFIED_DATE_FIELD.getCode())) {
            // Show the Date Modified column once when upgrading and update its position in the columns
            final String MODIFIED_FORCE_SHOWN = ".modifiedForceShown";
            if (!getPrefs().getBoolean(MODIFIED_FORCE_SHOWN, false)) {
                getPrefs().putBoolean(MODIFIED_FORCE_SHOWN, true);
                DocumentTable.updatePositionOfModifiedColumnForUpgrading();
                // Persists the forced visibility through setColumnVisible, which also bumps the
                // change counter when columns are unlocked.
                setColumnVisible(code, name, true);
                visible = true;
            }
        }

        // HashSet.add returns false when the code was already seen. A duplicate throws in
        // non-release builds and is silently skipped in release builds.
        if (!allColumnFieldCodes.add(field.getCode())) {
            if (!ProductName.isReleaseBuild()) {
                throw new IllegalStateException("Document " + doc.getName() + " has duplicate displayable field for " + field + ". All fields:" + doc.getExtendedDisplayableFields());
            }
            else /* don't display columns twice */ {
                return;
            }
        }
        // Hidden columns are still kept in allColumnFields so that saveColumnState and
        // loadColumnState can write an entry for them.
        allColumnFields.add(field);
        Logs.fine(code + " get visible (" + name + ") =" + visible);
        if (!visible) return;

        // The order in which visible fields are appended is the table's column order.
        visibleColumnFields.add(field);
        // Fields added with a null document, such as the search-result fields from
        // createCommonFields, never become annotation columns. The maps are keyed by visible
        // index, and indexOf finds the position that was just appended.
        if(isAnnotationField && doc != null) { // The document can be null in some cases
            annotationDefinitions.put(visibleColumnFields.indexOf(field), AnnotatedDocumentImplementation.getNoteType(code));
            annotationFields.put(visibleColumnFields.indexOf(field), AnnotatedDocumentImplementation.getNoteField(code));
        }


    }

    /**
     * Convenience function for adding both displayable fields and alias-document displayable fields
     */
    private void addFields(AnnotatedPluginDocument doc) {
        // A null document fails the assertion when assertions are enabled; otherwise it is
        // ignored.
        if(doc == null) {
            assert false : "Cannot update fields for null document";
            return;
        }
        // Passing the set of known codes makes the helper skip fields that already have a column.
        List<Field> fields = getFieldsOnDocument(doc, allColumnFieldCodes);
        if(!fields.isEmpty()) {
            // Assumes the document is an AnnotatedDocumentImplementation. Whether a field counts
            // as an annotation is decided by Field equality with the document's note fields.
            List<Field> annotations = ((AnnotatedDocumentImplementation)doc).getNoteFields();
            for (Field field : fields) {
                addField(field, doc, annotations.contains(field));
            }
        }
        // Recurses into the alias target so that the target's fields also become columns; the
        // identity check stops it from recursing into itself.
        if(AliasDocument.isAlias(doc)) {
            AnnotatedPluginDocument underlyingDocument = AliasDocument.followAlias(doc);
            if (underlyingDocument != doc) {
                addFields(underlyingDocument);
            }
        }
    }

    /**
     * Copies the document's displayable fields so that the additions and removals below leave the
     * document's own list untouched.
     */
    private List<Field> getFieldsOnDocument(AnnotatedPluginDocument doc, Set<String> allColumnFieldCodes) {
        List<DocumentField> displayableFields = new ArrayList<DocumentField>(doc.getExtendedDisplayableFields());
        List<Field> fields = new ArrayList<Field>();
        // The icon column is offered only once, by whichever document is processed first.
        if (!allColumnFieldCodes.contains(ICON_FIELD.getCode())) {
            fields.add(ICON_FIELD); // Icon column gets added first
        }

        Object numSequences = doc.getFieldValue(DocumentField.SEQUENCE_COUNT.getCode());
        // For a document holding more than one sequence, the count column is added while the
        // per-sequence length and GC columns are dropped. For example, a count of 3 gives Sequence
        // Count but no Sequence Length.
        if (numSequences != null && ((Integer) numSequences).intValue() > 1) {
            if (!displayableFields.contains(DocumentField.SEQUENCE_COUNT)) {
                displayableFields.add(DocumentField.SEQUENCE_COUNT);
            }
            displayableFields.remove(DocumentField.SEQUENCE_LENGTH);
            displayableFields.remove(DocumentField.GC_PERCENT);
        }

        for (DocumentField displayableField : displayableFields) {
            // Rewrites the stored ISO offset timestamp into display text and stores that text back
            // on the document. For example, a deletion time 9 days and 20 hours ahead yields "9
            // Days (...)", because DAYS.between counts only whole days. Once rewritten, the value
            // no longer parses, so later passes fall into the ignored DateTimeParseException and
            // leave it as it is.
            if(displayableField.getCode().equals(DocumentField.getTimeUntilDeletionCode())) {
                String dueDateString = (String)doc.getFieldValue(displayableField.getCode());
                if(dueDateString != null) {
                    try {
                        ZonedDateTime deletionTime = OffsetDateTime.parse(dueDateString).atZoneSameInstant(ZoneId.systemDefault());
                        long days = ChronoUnit.DAYS.between(ZonedDateTime.now(ZoneId.systemDefault()), deletionTime);
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMM yyyy h:mm a");
                        doc.setFieldValue(displayableField, String.format("%d Days (%s)", days, formatter.format(deletionTime)));
                    } catch (DateTimeParseException ignore) {
                    }
                }
            }
            // Skips codes that already have a column. The deleted-original-location field is also
            // skipped anywhere except the deleted-items folder.
            if (allColumnFieldCodes.contains(displayableField.getCode()) ||
                    (!isDeletedItemsFolder && displayableField.getCode().equals(DocumentField.DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD.getCode()))) {
                continue;
            }
            Object value = doc.getFieldValue(displayableField);

            // Standard fields get a column even when empty; any other field needs a value that is
            // non-null and not the empty string.
            if (showFieldEvenIfEmpty(displayableField) || (value != null && !value.equals(""))) {
                Field field = new Field(displayableField);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Built once per class from every standard field except NOTES, so a notes column appears only
     * when some document has a non-empty value for it.
     */
    private static Set<String> fieldsToShowEvenIfEmpty = new HashSet<String>();
    static {
        for (DocumentField field : DocumentField.ALL_STANDARD_FIELDS) {
            String code = field.getCode();
            if (!code.equals(DocumentField.NOTES.getCode())) {
                fieldsToShowEvenIfEmpty.add(code);
            }
        }
    }
    private static boolean showFieldEvenIfEmpty(DocumentField documentField) {
        return fieldsToShowEvenIfEmpty.contains(documentField.getCode());
    }

    /**
     * Keyed by field code. Codes missing from this map get DEFAULT_COLUMN_WIDTH (85) in
     * setDefaultColumnState.
     */
    public static final Map<String, Integer> DEFAULT_COLUMN_WIDTHS = new HashMap<String, Integer>();
    public static final int ICON_COLUMN_WIDTH = 36;
    public static final int UNREAD_COLUMN_WIDTH = 24;
    public static final int DEFAULT_COLUMN_WIDTH = 85;
    static {
        DEFAULT_COLUMN_WIDTHS.put(KEY_ICON, ICON_COLUMN_WIDTH);
        DEFAULT_COLUMN_WIDTHS.put(DocumentField.NAME_FIELD.getCode(), 150);
        DEFAULT_COLUMN_WIDTHS.put(DocumentField.DESCRIPTION_FIELD.getCode(), 250);
        DEFAULT_COLUMN_WIDTHS.put(DocumentField.MODIFIED_DATE_FIELD.getCode(), 135);
        DEFAULT_COLUMN_WIDTHS.put(DocumentField.UNREAD_FIELD.getCode(), UNREAD_COLUMN_WIDTH);
    }

    /**
     * Creates the common DocumentFields for the search results.
     * This is determined by matching the desired common DocumentFields with the
     * DocumentFields contained by each document.
     *
     * @param list                the list of documents for which the common DocumentFields will be calculated.
     * @param fields              the search result fields
     * @param defaultSortingField the field to add first, may be null
     */
    private void createCommonFields(List<AnnotatedPluginDocument> list, Collection<DocumentField> fields, DocumentField defaultSortingField) {

        // Column order therefore becomes: the sorting field, then the search-result fields, then
        // the icon column and the fields discovered on each document in list order.
        if(defaultSortingField != null) {
            addField(new Field(defaultSortingField), null, false);
        }

        for (DocumentField field : fields) {
            // Uses DocumentField equality, so the sorting field is not offered a second time. A
            // second offer would hit the duplicate-code check in addField.
            if(field.equals(defaultSortingField)) {
                continue; // Don't add it twice
            }
            addField(new Field(field), null, false);
        }

        for (AnnotatedPluginDocument doc : list) {
            addFields(doc);
        }
        Logs.fine("created " + visibleColumnFields.size() + " common fields");
    }

    /**
     * Prefers a non-empty description, falls back to a non-empty name, and otherwise returns null.
     */
    public String getColumnHint(int column) {
        Field field = visibleColumnFields.get(column);
        String desc = field.getDescription();
        String name = field.getName();
        if (desc != null && desc.length() > 0) return desc;
        if (name != null && name.length() > 0) return name;
        return null;
    }

    @SuppressWarnings("unchecked")
    public Class getColumnClass(int column) {
        // The field's declared type picks the comparator in getColumnComparator and triggers the
        // String conversion of annotation values in getColumnValue.
        return visibleColumnFields.get(column).getType();
    }

    /**
     * Returns the value to display in the specified column
     *
     * @param doc doc
     * @param col col
     * @return the value for the Document field
     */
    public Object getColumnValue(AnnotatedPluginDocument doc, AnnotatedPluginDocument docBeforeFollowingAliases, int col) {
        // The alias entry is used only when the row really is an alias (the two references differ)
        // and the column is one of the alias-level columns. The null check follows, so it also
        // covers the substituted document.
        if(doc != docBeforeFollowingAliases && isColumnToShowAliasDocumentValueFor(col)) {
            doc = docBeforeFollowingAliases;
        }
        if (doc == null)
            return null;

        String columnCode = visibleColumnFields.get(col).getCode();
        if(columnCode.equals(KEY_ICON)) {
            // The icon cell gets a fresh DocumentIconEntry holding the icons and the document
            // itself, instead of a field value.
            return new DocumentIconEntry(doc.getIcons(), doc);
        }

        // Length and GC values only make sense for a single sequence, so they are blanked when the
        // count is above 1.
        if (columnCode.equals(DocumentField.SEQUENCE_LENGTH.getCode()) || columnCode.equals(DocumentField.GC_PERCENT.getCode())) {
            Object numSeqs = doc.getFieldValue(DocumentField.SEQUENCE_COUNT);
            if (numSeqs != null && ((Integer)numSeqs).intValue() > 1) {
                return null; // Only return the length if there is one sequence
            }
        }
        // A count above 1 is returned directly. A count of 1 or null falls through to the normal
        // lookup below.
        if (columnCode.equals(DocumentField.SEQUENCE_COUNT.getCode())) {
            Object numSeqs = doc.getFieldValue(DocumentField.SEQUENCE_COUNT);
            if (numSeqs != null && ((Integer)numSeqs).intValue() > 1) {
                return numSeqs;
            }
        }

        if (propertiesProvider != null) {
            // The provider is always given the pre-alias document, even for columns that otherwise
            // read the target. A non-null answer overrides the document's own field value.
            Object propertyValue = propertiesProvider.getProperty(docBeforeFollowingAliases, columnCode);
            if (propertyValue != null) {
                return propertyValue;
            }
        }

        Object value = doc.getFieldValue(columnCode);
        // Annotation columns declared as String get the value's toString, so editors and the
        // String comparator receive a String.
        if (value != null && isAnnotationColumn(col) && getColumnClass(col) == String.class) {
            value = value.toString();
        }
        return value;
    }

    /**
     * Both maps are keyed by visible column index and are filled only in addField. Their keys stay
     * valid because columns are only ever appended.
     */
    private Map<Integer, NoteType> annotationDefinitions = new HashMap<Integer, NoteType>();
    private Map<Integer, Field> annotationFields = new HashMap<Integer, Field>();

    public boolean isAnnotationColumn(int columnIndex) {
        return annotationDefinitions.containsKey(columnIndex);
    }

    /**
     * An index of -1 is rejected before the list lookup. The icon test relies on identity with the
     * single ICON_FIELD instance, and any code starting with "bioregisterMetadata" is never
     * editable.
     */
    public boolean isEditableColumn(int columnIndex) {
        if(columnIndex == -1) {
            return false;
        }
        Field field = visibleColumnFields.get(columnIndex);
        if(field == ICON_FIELD || field.getCode().startsWith("bioregisterMetadata")) {
            return false;
        }

        return !field.asDocumentField().isNeverEditable();
    }

    /**
     * Returns null if the column at columnIndex has not been created to display an annotation.
     *
     * @param columnIndex the column index to check
     * @return the note type that provided the annotation column at columnIndex, or null if columnIndex was not created for an annotation
     */
    public NoteType getAnnotationDefinitionAt(int columnIndex) {
        return annotationDefinitions.get(columnIndex);
    }

    /**
     * Returns null if the column at columnIndex has not been created to display an annotation. This method will
     * return null if columnIndex is not a valid column.
     *
     * @param columnIndex the column index to check
     * @return the Field that provided the annotation column at columnIndex, or null if columnIndex was not created for an annotation
     */
    public Field getAnnotationDefinitionFieldAt(int columnIndex) {
        return annotationFields.get(columnIndex);
    }

    public Field getColumnFieldAt(int columnIndex) {
        return visibleColumnFields.get(columnIndex);
    }

    /**
     * Delegates to the header's default renderer so the look matches the other headers, then
     * replaces the label text with a single space.
     */
    public static TableCellRenderer getIconColumnHeaderRenderer(final JTableHeader header) {
        return (table, value, isSelected, hasFocus, row, column) -> {
            Component c =
                    header.getDefaultRenderer().getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (c instanceof JLabel jLabel) {
                jLabel.setText(" ");
            }
            return c;
        };
    }

    /**
     * Assumes the header's column model holds at least as many columns as visibleColumnFields, in
     * the same order, because index i is used for both.
     */
    public void setDefaultColumnState(JTableHeader header) {
        for (int i = 0; i < visibleColumnFields.size(); i++) {
            TableColumn column = header.getColumnModel().getColumn(i);
            String columnCode = visibleColumnFields.get(i).getCode();
            // The icon and unread columns get fixed widths; every other column can be resized.
            column.setResizable(!columnCode.equals(DocumentTableModel.KEY_ICON) && !columnCode.equals(DocumentField.UNREAD_FIELD.getCode()));
            if (columnCode.equals(DocumentTableModel.KEY_ICON)) {
                column.setHeaderRenderer(getIconColumnHeaderRenderer(header));
            }

            Integer width = DEFAULT_COLUMN_WIDTHS.get(columnCode);
            if (width == null) {
                width = DEFAULT_COLUMN_WIDTH;
            }

            // Sets both the current and the preferred width so the default is applied at once and
            // also kept as the target.
            column.setWidth(width.intValue());
            column.setPreferredWidth(width.intValue());
        }
    }

    /**
     * Fired once after every successful edit in setColumnValue, on the note path and the
     * plain-field path alike.
     */
    private SimpleListenerManager columnValueChangedListeners = new SimpleListenerManager();

    public void addColumnValueChangedListener(SimpleListener listener) {
        columnValueChangedListeners.add(listener);
    }

    public void removeColumnValueChangedListener(SimpleListener listener) {
        columnValueChangedListeners.remove(listener);
    }

    /**
     * Sets a column value
     *
     * @param _doc the document to set the column value for
     * @param col  the column of the value
     */
    public AnnotatedPluginDocument setColumnValue(AnnotatedPluginDocument _doc, Object editedValue, int col) {
        // Returns null when nothing was written (no change, user cancel, validation or service
        // failure) and the document on success. The old value is read with the same document in
        // both parameters, so no alias substitution applies.
        AnnotatedDocumentImplementation doc = (AnnotatedDocumentImplementation) _doc;
        Object oldValue = getColumnValue(doc, doc, col);

        boolean nullOldValue = oldValue == null;
        // An empty string counts the same as null. For example, old null with new "" is treated as
        // no change and returns null.
        boolean nullNewValue = editedValue == null || editedValue.equals("");
        if(nullOldValue && nullNewValue || !nullOldValue && !nullNewValue && editedValue.equals(oldValue)) {
            return null;    // Don't change anything for nothing!
        }

        Field field = getColumnFieldAt(col);

        // The field is read-only for the document's class when its code appears in the manager's
        // read-only list.
        List<Field> readOnlyFields = DisplayableFieldsManager.getReadOnlyFields(doc.getDocumentClass());
        boolean currentlyReadOnly = false;
        for(Field readOnlyField : readOnlyFields) {
            if (readOnlyField.getCode().equals(field.getCode())) {
                currentlyReadOnly = true;
                break;
            }
        }

        // Warns only when all of these hold: the field is not value-editable, it is read-only for
        // this class, and it already has a value. A null dialog result, as happens when "Don't
        // show this again" was chosen before, goes ahead with the edit.
        if(!field.isValueEditable() && currentlyReadOnly && !nullOldValue) {
            String readOnly = "This value is read-only because it has been provided by a database or operation.\n\nAre you sure you want to change it?";
            String changeIt = "Change It";
            String[] yesNo = new String[]{changeIt, "Cancel"};
            Object option = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(yesNo, "Change Read-Only Value?",
                    null, Dialogs.DialogIcon.WARNING), readOnly, "changeReadOnlyField", "Don't show this again");
            if((option != null && !changeIt.equals(option))) {
                return null;
            }
        }

        if(isAnnotationColumn(col)) {
            NoteType annotationType = getAnnotationDefinitionAt(col);
            if(annotationType == null) {
                Dialogs.showMessageDialog(
                        "This value cannot be modified because the note type that defines it cannot be found.", "Cannot Edit Note", null, Dialogs.DialogIcon.INFORMATION);
                return null;
            }
            Field noteField = AnnotatedDocumentImplementation.getNoteField(field.getCode());
            // Constraints are checked only for non-empty input; clearing a value always passes.
            if(noteField != null && !nullNewValue && !noteField.conformsToConstraints(editedValue)) {
                Dialogs.showMessageDialog("The following constraints don't hold for '" + noteField.getName() + "':\n\n" + Constraint.constraintsToString(noteField.getConstraints()), "Invalid Input", null, Dialogs.DialogIcon.INFORMATION);
                return null;
            }

            boolean updatedNote = true;
            // With no old value, an existing note field with this code is updated. Otherwise a new
            // note is created, with the field code taken after the "type." prefix; for example,
            // "T.f" with type code "T" stores under "f".
            if(nullOldValue) {
                Optional<Field> matchingField = doc.getNoteFields().stream().filter((f) -> f.getCode().equals(field.getCode())).findAny();
                if(matchingField.isPresent()) {
                    updatedNote = updateAnnotationField(doc, matchingField.get().getCode(), editedValue);
                }
                else {
                    String typeCode = annotationType.getCode();
                    assert field.getCode().startsWith(typeCode + ".");
                    String fieldCode = field.getCode().substring(typeCode.length() + 1);
                    Note note = new Note(annotationType);
                    note.setFieldValue(fieldCode, editedValue);
                    AnnotatedPluginDocument.DocumentNotes documentNotes = doc.getDocumentNotes(true);
                    documentNotes.setNote(note);
                    documentNotes.saveNotes();
                }
            }
            else if(nullNewValue) {
                for(Field matchingField : doc.getNoteFields()) {
                    if(matchingField.getCode().equals(field.getCode())) {
                        updatedNote = updateAnnotationField(doc, matchingField.getCode(), null);
                        break;
                    }
                }
            }
            else {
                updatedNote = updateAnnotationField(doc, field.getCode(), editedValue);
            }

            // Reached only when the note rejected the value even though it passed the constraint
            // check above.
            if(!updatedNote) {
                throw new IllegalStateException("Failed to set Note Value even though we checked the constraints");
            }
        }
        else {
            // The database service is asked first. If it throws, a message is shown and the local
            // field is left untouched.
            if (partiallyWritableService != null) {
                try {
                    DocumentFieldAndValue fieldAndValue = new DocumentFieldAndValue(field.asDocumentField(), nullNewValue ? null : editedValue);
                    partiallyWritableService.editDocumentField(doc, fieldAndValue);
                }
                catch (DatabaseServiceException e) {
                    Dialogs.showMessageDialog(e.getMessage(), "Could not edit " + field.getName(), null, Dialogs.DialogIcon.INFORMATION);
                    return null;
                }
            }

            // An empty value is stored as null. The modified-date column saves with save(false);
            // every other field saves with the plain save().
            doc.setFieldValue(field.asDocumentField(), nullNewValue ? null : editedValue);
            if (field.getCode().equals(PluginDocument.MODIFIED_DATE_FIELD.getCode())) {
                doc.save(false);
            }
            else {
                doc.save();
            }

            // Only the plain-field path schedules this refresh; the note path does not.
            NavigationHistory.scheduleRefresh();
        }
        columnValueChangedListeners.fire();
        return doc;
    }

    /**
     * Splits the combined code into the note type and its field. If the note rejects the value, it
     * returns false without saving anything.
     */
    public boolean updateAnnotationField(AnnotatedPluginDocument doc, String code, Object value) {
        Field field = AnnotatedDocumentImplementation.getNoteField(code);
        NoteType annotationType = AnnotatedDocumentImplementation.getNoteType(code);

        AnnotatedPluginDocument.DocumentNotes documentNotes  = doc.getDocumentNotes(true);

        DocumentNote note = documentNotes.getNote(annotationType.getCode());
        if(!note.setFieldValue(field.getCode(), value)) {
            return false;
        }

        // When every field of the note type is null after the edit, the whole note is removed
        // instead of being stored empty.
        boolean allFieldsEmpty = true;
        for(DocumentNoteField noteField : annotationType.getFields()) {
            if(note.getFieldValue(noteField.getCode()) != null) {
                allFieldsEmpty = false;
                break;
            }
        }
        if(allFieldsEmpty) {
            documentNotes.removeNote(annotationType.getCode());
        }
        else {
            documentNotes.setNote(note);
        }
        // Saves the notes first and then the document.
        documentNotes.saveNotes();
        doc.save();
        return true;
    }

    /**
     * Glaze requires compareTo to throw a nullPointerEx if one of the objects is null
     * so instead we used this and always put nulls on higher
     */
    @SuppressWarnings("unchecked")
    private Comparator nullHighestComparator = new Comparator() {

        // Nulls sort after all non-null values in ascending order. For example, [2, null, 1] sorts
        // to [1, 2, null]. Two nulls are equal.
        public int compareNullsHighest(Comparable o1, Comparable o2) {
            if (o1 != null && o2 != null) {
                return o1.compareTo(o2);
            }
            if (o1 == null && o2 == null) return 0;

            if (o1 == null) return 1;
            return -1;
        }

        public int compare(Object o1, Object o2) {
            return compareNullsHighest((Comparable) o1, (Comparable) o2);
        }
    };




    /**
     * Used when the column type is not Comparable. Null becomes an empty string, and the toString
     * results are compared by NaturalOrderComparator.compareNatural.
     */
    private static Comparator<Object> toStringComparator = new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
            final String s1 = (o1 != null) ? o1.toString() : "";
            final String s2 = (o2 != null) ? o2.toString() : "";

            return NaturalOrderComparator.compareNatural(s1, s2);
        }
    };

    /**
     * Built once per class from the default-locale collator. At SECONDARY strength, differences in
     * case are ignored but differences in accents still count.
     */
    static Comparator<String> stringColumnComparator;
    static {
        // Natural sorting
        Collator primaryOrderedCollator = Collator.getInstance();	// system local
        primaryOrderedCollator.setStrength(Collator.SECONDARY);	// not case sensitive

        // rules to treat '_' as just a space character
        if (primaryOrderedCollator instanceof RuleBasedCollator) {
            RuleBasedCollator ruleBasedCollator = (RuleBasedCollator) primaryOrderedCollator;
            String defaultRules = ruleBasedCollator.getRules();
            // Changes the rule "<'_'" into "<' '<'_'", so a space sorts right before the
            // underscore.
            String patchedRules = defaultRules.replaceAll("<'_'", "<' '<'_'");
            try {
                RuleBasedCollator rbcollator = new RuleBasedCollator(patchedRules);
                rbcollator.setStrength(Collator.SECONDARY);
                stringColumnComparator = NaturalOrderComparator.withCollator(rbcollator);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Covers a collator that is not rule-based and a patched rule string that failed to parse;
        // both fall back to the unpatched collator.
        if (stringColumnComparator == null) {
            stringColumnComparator = NaturalOrderComparator.withCollator(primaryOrderedCollator);
        }

    }

    /**
     * Checks run in order: String, then EValue, then any other Comparable, then the toString
     * fallback. EValue is tested before the general Comparable case so that its columns get the
     * null-tolerant comparator.
     */
    public Comparator getColumnComparator(int col) {
        Class columnClass = getColumnClass(col);

        if (columnClass == String.class) {
            return stringColumnComparator;
        }
        if (columnClass == EValue.class) {
            return nullHighestComparator;
        }
        if (Comparable.class.isAssignableFrom(columnClass)) {
            return GlazedLists.comparableComparator();
        }

        //fallback
        return toStringComparator;
    }

    /**
     * Appended to a field code to form the preference key; a value of true means the column is
     * hidden.
     */
    private static final String HIDDEN_BY_CODE = ".hiddenByCode";

    /**
     * The visible subset, in display order; column indexes across the model refer to positions in
     * this list.
     */
    private ArrayList<Field> visibleColumnFields = new ArrayList<Field>();
    private ArrayList<Field> allColumnFields = new ArrayList<Field>();
    /**
     * Holds the codes of every column added so far, hidden or visible. addField uses it to catch
     * duplicates and getFieldsOnDocument uses it to skip known fields.
     */
    private Set<String> allColumnFieldCodes = new HashSet<String>();

    /**
     * A single shared instance, so the identity comparison in isEditableColumn matches it.
     */
    public static final Field ICON_FIELD = new Field("Icon", "", KEY_ICON, DocumentIconEntry.class);

    private PartiallyWritableDatabaseService partiallyWritableService;

    /**
     * Writes under "saved/<key>" of the package root node, whether or not columns are locked. Each
     * known column gets the string "true" if hidden and "false" if visible.
     */
    public void saveColumnState(String key) {
        Preferences node = Preferences.userNodeForPackage(DocumentTableModel.class);
        node = node.node("saved").node(key);

        for (Field field : allColumnFields) {
            node.put(field.getCode() + HIDDEN_BY_CODE, "" + !visibleColumnFields.contains(field));
        }

    }

    /**
     * Writes into the uniqueId child node, which getPrefs reads only while columns are locked.
     * Every current column is first marked hidden, and the saved entries then overwrite those
     * flags. This model's own column lists are left unchanged.
     */
    public void loadColumnState(String key) {
        Preferences node = Preferences.userNodeForPackage(DocumentTableModel.class);
        Preferences fromNode = node.node("saved").node(key);
        Preferences toNode = node.node(uniqueId);

        for (Field field : allColumnFields) {
            toNode.put(field.getCode() + HIDDEN_BY_CODE, Boolean.TRUE.toString());
        }

        //sometimes the column set is out of date.  We detect this if no
        //column is active. Otherwise we will end up with no columns which is a bit weird.
        boolean atLeastOneColumnActive = false;

        try {
            String codeKey;
            // Only keys containing the hidden suffix are copied; any saved "false" marks at least
            // one visible column.
            for (String prefKey : fromNode.keys()) {
                if (prefKey.contains(HIDDEN_BY_CODE)) {
                    codeKey = prefKey;
                    String pref = fromNode.get(codeKey, null);
                    toNode.put(prefKey, pref);
                    if (pref != null && pref.toLowerCase().equals(Boolean.FALSE.toString())) {
                        atLeastOneColumnActive = true;
                    }
                }
            }
        } catch (BackingStoreException e) {
            ErrorUtilities.handleException(e);
        }

        // If nothing was marked visible, Name and the icon column are forced visible so the table
        // does not end up with no columns.
        if (!atLeastOneColumnActive) {
            Logs.warning("Column state with no columns loaded (probably from pre-6.1.6)");
            toNode.put(DocumentField.NAME_FIELD.getCode() + HIDDEN_BY_CODE, "false");
            toNode.put(KEY_ICON + HIDDEN_BY_CODE, "false");
        }
    }

    /**
     * Locking with copyCols empties the uniqueId node and then fills it with the shared root
     * node's hidden flags, so the locked table starts from the shared visibility. In every other
     * case nothing happens.
     */
    public static void setColumnLocked(String uniqueId, boolean locked, boolean copyCols) {
        if (locked && copyCols) {
            Preferences node = Preferences.userNodeForPackage(DocumentTableModel.class);
            Preferences fromNode = node;
            Preferences toNode = node.node(uniqueId);
            try {
                toNode.clear();
                for (String key : fromNode.keys()) {
                    if (key.contains(HIDDEN_BY_CODE)) {
                        toNode.put(key, fromNode.get(key, null));
                    }
                }
            } catch (BackingStoreException e) {
                ErrorUtilities.handleException(e);
            }
        }
    }

    /**
     * Unlocked models all share the package root node; a locked model uses its own uniqueId child
     * node.
     */
    private Preferences getPrefs() {
        Preferences pref = Preferences.userNodeForPackage(DocumentTableModel.class);

        if (columnLocked) {
            pref = pref.node(uniqueId);
        }
        return pref;
    }

    private DocumentPropertyProvider propertiesProvider;
    /**
     * The counter is static and shared by every instance, and lastStateChange captures it when the
     * model is created. hasChanged is therefore true once any unlocked model has changed
     * visibility since then.
     */
    private static int stateChangeCount = 0;
    private int lastStateChange = stateChangeCount;
    private boolean columnLocked;
    private final String uniqueId;
    private BooleanSupplier editable;
    private boolean isDeletedItemsFolder;

    public boolean hasChanged() {
        // A locked model never reports a change.
        if (columnLocked) return false;
        return lastStateChange != stateChangeCount;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        if(columnIndex < 0 || rowIndex < 0) {
            return false;
        }
        // Without a database service, the editable supplier decides. With a service, the supplier
        // is not consulted and the per-document service check below decides instead.
        if (partiallyWritableService == null && !editable.getAsBoolean()) {
            return false;
        }

        Field columnFieldAt = getColumnFieldAt(columnIndex);
        if (columnFieldAt.getCode().equals(KEY_ICON)) {
            return false;
        }

        if (partiallyWritableService != null) {
            // Asks the service about the resolved document, not the alias entry.
            AnnotatedPluginDocument doc = getDocument(rowIndex);
            if(doc == null) {
                return false;
            }
            if(!partiallyWritableService.canEditDocumentField(doc, columnFieldAt.asDocumentField())) {
                return false;
            }
        }

        // All checks passed, so the column's own rules decide.
        return isEditableColumn(columnIndex);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Takes a model row index and resolves it to a document first. The returned document, or
        // null when nothing changed, is discarded.
        setColumnValue(getDocument(rowIndex), aValue, columnIndex);
    }
}
