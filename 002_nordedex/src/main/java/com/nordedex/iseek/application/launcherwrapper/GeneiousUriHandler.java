package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.utilities.parsing.ParsingFailedException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class GeneiousUriHandler  {

    public static final String FILE_TYPE = "file";
    public static final String URN_TYPE = "urn";


    public static final String DOCUMENTS_PATH = "prime/documents?";
    public static final String SCHEME_PREFIX="geneious://";
    public static final int TIMEOUT_MILLIS = 2000;
    public static final String URN_PREFIX = "urn:";

    public static void openUri(String s) {
        if(GuiUtilities.getMainFrame() != null) {
            GuiUtilities.getMainFrame().toFront();
        }
        ParsedUri parsed;
        try {
            parsed = parseUri(s);
        } catch (ParsingFailedException e) {
            Dialogs.showMessageDialog(e.getMessage());
            return;
        }
        com.nordedex.core.startup.Startup.addInitialisedListener(new GeneiousUriListener(parsed));
    }

    public static boolean isGeneiousUri(String s) {
        Objects.requireNonNull(s);
        try {
            return s.startsWith(URN_PREFIX) || s.startsWith(SCHEME_PREFIX) && stripScheme(s).startsWith(DOCUMENTS_PATH);
        } catch (ParsingFailedException e) {
            throw new RuntimeException("Parsing Geneious URI prefix failed");
        }
    }

    public static boolean hasMultipleUrns(String s){
        // This looks only for the separator that parseUrnList splits on; nothing is parsed.
        return s.contains("&");
    }

    /**
     * Holds exactly one of a file URL or an unmodifiable copy of a URN list, and the other field
     * is null. GeneiousUriListener chooses its branch on url being null.
     */
    static final class ParsedUri {
        final String url;
        final List<String> urns;

        public ParsedUri(List<String> urns) {
            this.url=null;
            this.urns = Collections.unmodifiableList(new ArrayList<String>(urns));
        }

        public ParsedUri(String url) {
            this.url = url;
            this.urns = null;
        }
    }

    static ParsedUri parseUri (String uri) throws ParsingFailedException {
        if (uri.startsWith(URN_PREFIX)) {
            // A bare urn: string is taken whole as a single URN, without decoding.
            return new ParsedUri(Collections.singletonList(uri));
        }
        final String originalUri = uri;
        // Decoding happens before the prefix checks, so encoded separators take part in them.
        // URLDecoder also turns '+' into a space.
        uri = decodeUri(uri);
        uri = stripScheme(uri);
        uri = stripDocumentsPrefix(uri);
        uri = stripTrailingSlash(uri);

        // Only the words "file" and "urn" are matched here, without the '='. parseFileUri assumes
        // the next character is the separator.
        if(uri.startsWith(FILE_TYPE)) {
            return parseFileUri(uri);
        } else if(uri.startsWith(URN_TYPE)) {
            return parseUrnList(uri);
        }else {
            throw new ParsingFailedException("<html><b>Geneious URL is invalid.</b><br><br>" + Geneious.getName() + " accepts three types of URL:<br><br>" +
                            "<u>geneious://"+ GeneiousUriHandler.FILE_TYPE +"=&lt;URL of file or plugin to import&gt;</u><br>" +
                            "<u>geneious://"+GeneiousUriHandler.URN_TYPE+"=&lt;URN of document to select in Geneious&gt;</u><br>" +
                            "<u>geneious://"+GeneiousUriHandler.DOCUMENTS_PATH+"urn=&lt;...&gt;</u><br><br>More than one URN can also be provided using'&amp;':<br><br>"+
                            "<u>geneious://"+GeneiousUriHandler.URN_TYPE+"=&lt;URN1&gt;&amp;urn=&lt;URN2&gt;</u><br><br>" +
                            "Your URL: " + originalUri + "</html>");
        }

    }

    private static String decodeUri(String encodedUri) throws ParsingFailedException {
        try {
            // UTF-8 is a charset that every Java platform must support, so this catch is not
            // expected to run.
            return URLDecoder.decode(encodedUri, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ParsingFailedException("Could not decode URI: "+encodedUri);
        }
    }

    private static String stripScheme(String uri) throws ParsingFailedException {
        if (uri.startsWith(SCHEME_PREFIX)) {
            return uri.substring(SCHEME_PREFIX.length());
        } else {
            throw new ParsingFailedException("URI doesn't start with " + SCHEME_PREFIX);
        }
    }

    /**
     * Unlike stripScheme, this prefix is optional and its absence is not an error.
     */
    private static String stripDocumentsPrefix(String uri) {
        if (uri.startsWith(DOCUMENTS_PATH)) {
            uri = uri.substring(DOCUMENTS_PATH.length());
        }
        return uri;
    }

    private static String stripTrailingSlash(String uri) {
        if (uri.endsWith("/")) {
            // Only one trailing slash is removed.
            uri = uri.substring(0, uri.length() - 1);
        }
        return uri;
    }

    private static ParsedUri parseUrnList(String uri) throws ParsingFailedException {
        List<String> urns = new ArrayList<String>();
        // For example, "urn=A&urn=B" splits into "urn=A" and "urn=B", which yields A and B. The
        // key is compared case-insensitively. A segment whose value contains '=' splits into more
        // than two parts and is rejected.
        for (String nextUrn :uri.split("&")) {
            String[] split = nextUrn.split("=");
            if (split.length != 2 || !URN_TYPE.equalsIgnoreCase(
                    split[0])) {
                throw new ParsingFailedException("The URN list provided contains an invalid segment: " + nextUrn
                    + "\n\nFormat must be \"" + URN_TYPE + "=<URNofDocument>\" between each \"&\".");
            }
            urns.add(split[1]);
        }
        return new ParsedUri(urns);
    }

    private static ParsedUri parseFileUri(String uri) {
        String file = uri.substring(FILE_TYPE.length()+1); // Remove the file part and the first '=' e.g. file=<path>
        return new ParsedUri(file);
    }
}
