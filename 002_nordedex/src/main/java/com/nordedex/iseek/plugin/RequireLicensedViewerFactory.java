/*
 * Builds a low-precedence document viewer that shows a fixed preview panel instead of document
 * contents. The panel carries the icon for the selected documents' type, the title passed through
 * License.proOnlyName, and the details text. The factory declares no selection signatures and does
 * not ask for internal plugin documents to be loaded.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.DocumentClassResolver;
import com.nordedex.geneious.common.documents.DocumentTypes;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.License;

import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JComponent;

public class RequireLicensedViewerFactory extends DocumentViewerFactory {
private String title;
private String details;
private String name;
/**
 * The arguments are crossed over: documentName becomes the name returned by getName, and name
 * becomes the title shown in the panel.
 */
public RequireLicensedViewerFactory(String documentName, String name, String details) {
this.title = name;
this.details = details;
this.name = documentName;
}
@Override
public String getName() {
return this.name;
}
@Override
public String getDescription() {
return "";
}
@Override
public String getHelp() {
return null;
}
@Override
public DocumentViewerFactory.ViewPrecedence getPrecedence() {
return DocumentViewerFactory.ViewPrecedence.LOW;
}
@Override
public DocumentSelectionSignature[] getSelectionSignatures() {
return new DocumentSelectionSignature[0];
}
@Override
public boolean loadInternalPluginDocuments() {
return false;
}
@Override
public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedPluginDocuments) {
String licenseText = null;
// The icon is resolved from the document classes of the whole selection together, not from each
// document separately.
Icon icon = DocumentTypes.getIcon(DocumentClassResolver.INSTANCE.getDocumentClasses(Arrays.asList(annotatedPluginDocuments)));
SpecialDocumentPreview specialDocumentPreview = new SpecialDocumentPreview(icon, License.proOnlyName(this.title), licenseText, this.details, null, null, 450, 150);
// Each createViewer call builds a new panel, and getComponent on that viewer returns that same
// panel every time.
return new DocumentViewer(){

@Override
public JComponent getComponent() {
return specialDocumentPreview;
}
};
}
}
