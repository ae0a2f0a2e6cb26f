package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A document that stands for another stored document (its target), so one document can appear in several
 * folders. The target's URN is kept in a field, so the aliases of a document can be found by searching.
 */
public class AliasDocument extends AbstractPluginDocument {
    /** the field holding the URN of the target */
    private static final DocumentField TARGET_FIELD = DocumentField.createStringField("Alias Target", "The URN of the document this alias stands for", "aliasTargetUrn", false, false);
    private static final String NAME_ELEMENT_NAME = "name";
    /** aliases of aliases are followed at most this deep, so a cycle of aliases can't loop forever */
    private static final int MAX_ALIAS_DEPTH = 32;

    private String name;

    /**
     * Creates an alias to be read by {@link #fromXML(Element)}.
     */
    public AliasDocument() {
    }

    /**
     * @param target the stored document the alias stands for
     */
    public AliasDocument(AnnotatedPluginDocument target) {
        name = target.getName();
        setTarget(target.getURN());
    }

    private void setTarget(URN target) {
        setFieldValue(TARGET_FIELD, target.toString());
    }

    /**
     * @return the URN of the document this alias stands for
     */
    private URN getTargetURN() {
        try {
            return new URN((String) getFieldValue(TARGET_FIELD.getCode()));
        } catch (MalformedURNException e) {
            throw new IllegalStateException("Alias " + name + " has a bad target: " + e.getMessage(), e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return "Alias to " + name;
    }

    /**
     * @return true if document is an alias
     */
    public static boolean isAlias(AnnotatedPluginDocument document) {
        return document != null && AliasDocument.class.isAssignableFrom(document.getDocumentClass());
    }

    /**
     * @return the document an alias stands for (following aliases of aliases); document itself if it isn't an alias
     * or its target can't be found
     */
    public static AnnotatedPluginDocument followAlias(AnnotatedPluginDocument document) {
        AnnotatedPluginDocument current = document;
        for (int depth = 0; depth < MAX_ALIAS_DEPTH && isAlias(current); depth++) {
            PluginDocument alias = current.getDocumentOrNull();
            if (!(alias instanceof AliasDocument)) {
                return current;
            }
            AnnotatedPluginDocument target = DocumentUtilities.getDocumentByURN(((AliasDocument) alias).getTargetURN());
            if (target == null) {
                return current;
            }
            current = target;
        }
        return current;
    }

    /**
     * @param documents        documents, some of which may be aliases
     * @param removeDuplicates true to keep only the first of documents that turn out to be the same
     * @return the documents with each alias replaced by the document it stands for, in order
     */
    public static List<AnnotatedPluginDocument> followAliases(List<AnnotatedPluginDocument> documents, boolean removeDuplicates) {
        List<AnnotatedPluginDocument> followed = new ArrayList<AnnotatedPluginDocument>(documents.size());
        Set<URN> seen = new LinkedHashSet<URN>();
        for (AnnotatedPluginDocument document : documents) {
            AnnotatedPluginDocument target = followAlias(document);
            if (!removeDuplicates || seen.add(target.getURN())) {
                followed.add(target);
            }
        }
        return followed;
    }

    /**
     * @param documents stored documents
     * @return a new, unstored alias for each document, named after it
     */
    public static List<AnnotatedPluginDocument> createAliases(List<AnnotatedPluginDocument> documents) {
        List<AnnotatedPluginDocument> aliases = new ArrayList<AnnotatedPluginDocument>(documents.size());
        for (AnnotatedPluginDocument document : documents) {
            AnnotatedPluginDocument target = followAlias(document);
            AnnotatedPluginDocument alias = DocumentUtilities.createAnnotatedPluginDocument(new AliasDocument(target));
            alias.setName(target.getName());
            aliases.add(alias);
        }
        return aliases;
    }

    /**
     * Makes the aliases of oldDocument (in oldDocument's database) stand for newDocument instead.
     *
     * @throws DocumentOperationException if the database can't be searched or an alias can't be loaded
     */
    public static void changeAliasesToReferenceNewDocument(AnnotatedPluginDocument oldDocument, AnnotatedPluginDocument newDocument, ProgressListener progressListener) throws DocumentOperationException {
        DatabaseService database = oldDocument.getDatabase();
        if (!(database instanceof WritableDatabaseService)) {
            return;
        }
        WritableDatabaseService root = ((WritableDatabaseService) database).getDatabaseRoot();
        Map<String, Object> searchOptions = Collections.<String, Object>singletonMap("includeSubfolders", true);
        String oldTarget = oldDocument.getURN().toString();
        Query query = Query.Factory.createFieldQuery(TARGET_FIELD, Condition.CONTAINS, new Object[]{oldTarget}, searchOptions);
        List<AnnotatedPluginDocument> found;
        try {
            found = root.retrieve(query, ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException("Could not find the aliases of " + oldDocument.getName() + ": " + e.getMessage(), e);
        }
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, Math.max(1, found.size()));
        for (AnnotatedPluginDocument candidate : found) {
            progress.beginSubtask();
            if (!isAlias(candidate) || !oldTarget.equals(candidate.getFieldValue(TARGET_FIELD))) {
                continue;
            }
            PluginDocument alias = candidate.getDocument();
            ((AliasDocument) alias).setTarget(newDocument.getURN());
            candidate.setHiddenFieldValue(TARGET_FIELD, newDocument.getURN().toString());
            candidate.saveDocument();
        }
    }

    @Override
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        Element root = super.toXML(majorVersion, progressListener);
        root.addContent(new Element(NAME_ELEMENT_NAME).setText(name));
        return root;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        name = element.getChildText(NAME_ELEMENT_NAME);
        if (name == null || getFieldValue(TARGET_FIELD.getCode()) == null) {
            throw new XMLSerializationException("An alias needs a name and a target");
        }
    }
}
