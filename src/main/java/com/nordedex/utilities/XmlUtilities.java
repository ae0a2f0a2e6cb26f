package com.nordedex.utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Reading things kept in documents' XML.
 */
public final class XmlUtilities {

    /** An element holding the path of a file a document keeps its data in. */
    public static final String FILE_DATA_ELEMENT = "fileData";

    private XmlUtilities() {
    }

    /**
     * @return the files whose paths the XML holds in {@value #FILE_DATA_ELEMENT} elements, at any depth
     */
    public static List<File> getFileData(Element element) {
        List<File> files = new ArrayList<>();
        addFileData(element, files);
        return files;
    }

    private static void addFileData(Element element, List<File> files) {
        if (element.getName().equals(FILE_DATA_ELEMENT) && !element.getTextTrim().isEmpty()) {
            files.add(new File(element.getTextTrim()));
        }
        for (Object child : element.getChildren()) {
            addFileData((Element) child, files);
        }
    }
}
