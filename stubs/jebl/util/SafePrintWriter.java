// Stand-in for jebl.util.SafePrintWriter from JEBL, the Java Evolutionary Biology Library (Debian's
// libjebl2-java, which the build uses, does not have this class). Written from this program's callers only.
package jebl.util;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes lines of text (UTF-8) and, unlike {@link java.io.PrintWriter}, reports every write error as an
 * {@link IOException} instead of hiding it.
 */
public class SafePrintWriter implements Closeable {
    private final Writer writer;

    public SafePrintWriter(OutputStream out) {
        writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    }

    /**
     * Writes the text followed by a line separator.
     */
    public void println(CharSequence text) throws IOException {
        writer.append(text).append(System.lineSeparator());
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
