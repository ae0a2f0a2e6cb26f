package com.nordedex.utilities;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps noise out of standard output and error: what some libraries print, and stack traces of exceptions
 * thrown in some classes that are known to be harmless. Installs filtering streams as System.out and System.err
 * on first use.
 */
public final class OutputFilter {

    private static final List<String> suppressedMessageSources = new CopyOnWriteArrayList<>();
    private static final List<String> suppressedExceptionSources = new CopyOnWriteArrayList<>();
    private static final ThreadLocal<Boolean> suppressingStackTrace = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static boolean installed = false;

    private OutputFilter() {
    }

    /**
     * Drops output printed by code in classes whose names start with the prefix.
     */
    public static void suppressMessagesFrom(String classNamePrefix) {
        suppressedMessageSources.add(classNamePrefix);
        install();
    }

    /**
     * Drops the printed stack traces of exceptions thrown from (or passing through) the class.
     */
    public static void suppressExceptionsFrom(String className) {
        suppressedExceptionSources.add(className);
        install();
    }

    private static synchronized void install() {
        if (!installed) {
            System.setOut(new FilteringPrintStream(System.out));
            System.setErr(new FilteringPrintStream(System.err));
            installed = true;
        }
    }

    private static boolean isSuppressedException(Throwable throwable) {
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            for (StackTraceElement element : t.getStackTrace()) {
                if (suppressedExceptionSources.contains(element.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true if what the current thread is writing now should be dropped
     */
    private static boolean isSuppressedNow() {
        return StackWalker.getInstance().walk(frames -> {
            boolean[] printingStackTrace = {false};
            boolean fromSuppressedSource = frames.anyMatch(frame -> {
                String className = frame.getClassName();
                if (className.equals(Throwable.class.getName()) && frame.getMethodName().startsWith("printStackTrace")) {
                    printingStackTrace[0] = true;
                }
                for (String prefix : suppressedMessageSources) {
                    if (className.startsWith(prefix)) {
                        return true;
                    }
                }
                return false;
            });
            if (suppressingStackTrace.get() && !printingStackTrace[0] && !fromSuppressedSource) {
                suppressingStackTrace.set(Boolean.FALSE);
            }
            return fromSuppressedSource || suppressingStackTrace.get();
        });
    }

    private static class FilteringPrintStream extends PrintStream {
        FilteringPrintStream(PrintStream original) {
            super(new FilteringOutputStream(original), true);
        }

        @Override
        public void println(Object x) {
            // Throwable.printStackTrace starts by printing the throwable itself
            if (x instanceof Throwable) {
                boolean suppressed = isSuppressedException((Throwable) x);
                suppressingStackTrace.set(suppressed);
                if (suppressed) {
                    return;
                }
            }
            super.println(x);
        }
    }

    private static class FilteringOutputStream extends FilterOutputStream {
        FilteringOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            if (!isSuppressedNow()) {
                out.write(b);
            }
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            if (!isSuppressedNow()) {
                out.write(bytes, offset, length);
            }
        }
    }
}
