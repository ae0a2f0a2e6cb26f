package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.documents.URN;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * An option whose value is a choice of documents: some documents, all documents of a folder, or all documents
 * (of the search cache's type). The user chooses with the document search dialog.
 */
public class DocumentSelectionOption extends Options.Option<DocumentSelectionOption.FolderOrDocuments, JPanel> {
    private static final String URN_SEPARATOR = ",";
    private static final String FOLDER_PREFIX = "folder:";

    private final DocumentSearchCache<?> searchCache;
    private final boolean allowMultipleSelection;
    private JLabel description;

    /**
     * @param searchCache            the documents that may be chosen
     * @param allowMultipleSelection true to allow choosing more than one document
     */
    public DocumentSelectionOption(String name, String label, DocumentSearchCache<?> searchCache, boolean allowMultipleSelection) {
        super(name, label, FolderOrDocuments.EMPTY);
        this.searchCache = searchCache;
        this.allowMultipleSelection = allowMultipleSelection;
    }

    /**
     * @return the chosen documents: those chosen, those of the chosen folder, or all documents of the search cache
     */
    public List<AnnotatedPluginDocument> getDocuments() {
        FolderOrDocuments value = getValue();
        if (value != null && value.getDocuments() != null) {
            return value.getDocuments();
        }
        List<AnnotatedPluginDocument> result = new ArrayList<>();
        for (AnnotatedPluginDocument document : searchCache.getDocuments(false)) {
            if (value == null || value.getFolder() == null || value.getFolder() == document.getDatabase()) {
                result.add(document);
            }
        }
        return result;
    }

    /**
     * @return the documents' URNs, or the folder's identifier, as text; empty for all documents
     */
    @Override
    protected String valueToString(FolderOrDocuments value) {
        if (value == null || value == FolderOrDocuments.EMPTY) {
            return "";
        }
        if (value.getFolder() != null) {
            return FOLDER_PREFIX + value.getFolder().getUniqueID();
        }
        List<String> urns = new ArrayList<>();
        for (AnnotatedPluginDocument document : value.getDocuments()) {
            urns.add(document.getURN().toString());
        }
        return String.join(URN_SEPARATOR, urns);
    }

    @Override
    public FolderOrDocuments getValueFromString(String valueAsString) {
        String text = valueAsString.trim();
        if (text.isEmpty()) {
            return FolderOrDocuments.EMPTY;
        }
        if (text.startsWith(FOLDER_PREFIX)) {
            GeneiousService service = PluginUtilities.getGeneiousService(text.substring(FOLDER_PREFIX.length()));
            if (!(service instanceof WritableDatabaseService)) {
                throw new IllegalArgumentException("No folder " + text.substring(FOLDER_PREFIX.length()));
            }
            return new FolderOrDocuments((WritableDatabaseService) service);
        }
        List<AnnotatedPluginDocument> found = new ArrayList<>();
        List<AnnotatedPluginDocument> candidates = searchCache.getDocuments(true);
        for (String urn : text.split(URN_SEPARATOR)) {
            AnnotatedPluginDocument match = null;
            for (AnnotatedPluginDocument candidate : candidates) {
                URN candidateUrn = candidate.getURN();
                if (candidateUrn != null && candidateUrn.toString().equals(urn.trim())) {
                    match = candidate;
                    break;
                }
            }
            if (match == null) {
                throw new IllegalArgumentException("No document " + urn.trim());
            }
            found.add(match);
        }
        return new FolderOrDocuments(found);
    }

    @Override
    public String getPossibleValues() {
        return "Document URNs separated by \"" + URN_SEPARATOR + "\", \"" + FOLDER_PREFIX + "\" and a folder identifier, or nothing for all documents";
    }

    @Override
    protected JPanel createComponent() {
        JPanel panel = new JPanel(new BorderLayout(5, 0));
        panel.setOpaque(false);
        description = new JLabel();
        JButton choose = new JButton("Choose...");
        choose.addActionListener(e -> {
            FolderOrDocuments chosen = PluginUtilities.displayDocumentSearchDialog(searchCache, getDocuments(), getValue(),
                    Collections.emptyList(), allowMultipleSelection, true, panel);
            if (chosen != null) {
                setValue(chosen);
            }
        });
        panel.add(description, BorderLayout.CENTER);
        panel.add(choose, BorderLayout.EAST);
        return panel;
    }

    @Override
    protected void setValueOnComponent(JPanel component, FolderOrDocuments value) {
        description.setText(value == null ? "" : value.toString());
    }

    /**
     * Some documents, all documents of a folder, or (EMPTY) all documents.
     */
    public static final class FolderOrDocuments {
        /** All documents in all folders. */
        public static final FolderOrDocuments EMPTY = new FolderOrDocuments();

        private final WritableDatabaseService folder;
        private final List<AnnotatedPluginDocument> documents;

        private FolderOrDocuments() {
            this.folder = null;
            this.documents = null;
        }

        public FolderOrDocuments(WritableDatabaseService folder) {
            this.folder = folder;
            this.documents = null;
        }

        public FolderOrDocuments(List<AnnotatedPluginDocument> documents) {
            this.folder = null;
            this.documents = Collections.unmodifiableList(new ArrayList<>(documents));
        }

        /**
         * @return the chosen documents, or null when a folder or all documents were chosen
         */
        public List<AnnotatedPluginDocument> getDocuments() {
            return documents;
        }

        /**
         * @return the chosen folder, or null
         */
        public DatabaseService getFolder() {
            return folder;
        }

        @Override
        public String toString() {
            if (folder != null) {
                return "All documents in " + folder.getName();
            }
            if (documents != null) {
                return documents.size() == 1 ? documents.get(0).getName() : documents.size() + " documents";
            }
            return "All documents";
        }
    }
}
