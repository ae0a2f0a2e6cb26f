/*
 * Builds matchers that find an existing VM option to be replaced or merged when a new option is
 * added, and builds the text that results. Each generator's createMatcher inspects the option
 * being added and returns a matcher for the kinds it handles, or null for others. generate then
 * produces the resulting option from the matched one and the new one. allSubstitutions gathers the
 * three generators for the Substitution class.
 */
package com.nordedex.iseek.application.vmoptions;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class VmOptionSubstitutions {
    /**
     * Merges rather than replaces, so both library paths are joined into one quoted list.
     */
    public static class LibraryPathSubstitution implements Substitution.MatcherGenerator {
        private static final String libraryPathPrefix = "-Djava.library.path=";

        @Override
        public @Nullable Substitution.StringMatcher createMatcher(String groovyCode) {
            final boolean isLibraryPath = groovyCode.startsWith(libraryPathPrefix);

            if(isLibraryPath) {
                return new Substitution.StringMatcher() {
                    @Override
                    public boolean matches(String s) {
                        return s.startsWith(libraryPathPrefix);
                    }
                };
            }
            return null;
        }

        @Override
        public String generate(String matchedItem, String itemToAdd) {
            // With ':' as File.pathSeparator, an existing -Djava.library.path=/a and a new
            // -Djava.library.path="/b" give -Djava.library.path="/a:/b". An existing value of /a:
            // is not given a second separator.
            String firstPart = stripQuotes(matchedItem.substring(libraryPathPrefix.length()));
            String secondPart = stripQuotes(itemToAdd.substring(libraryPathPrefix.length()));
            return libraryPathPrefix + "\"" + firstPart + (firstPart.endsWith(File.pathSeparator) ? "" : File.pathSeparator) + secondPart + "\"";
        }

        /**
         * Only a value quoted at both ends loses its quotes; a lone quote is kept.
         */
        private static String stripQuotes(String path) {
            if(path.startsWith("\"") && path.endsWith("\"")) {
                return path.substring(1, path.length() - 1);
            }
            return path;
        }
    }

    /**
     * Base for kinds where the new option simply takes the place of the matched one.
     */
    public static abstract class DefaultSubstitution implements Substitution.MatcherGenerator {
        @Override
        public String generate(String matchedItem, String itemToAdd) {
            return itemToAdd;
        }
    }

    public static class MemorySizeSubstitution extends DefaultSubstitution {
        /**
         * Matches whole options such as -Xmx4g, -Xms512m or -Xss1k, and the digits may be absent.
         * Group 1 is the prefix, e.g. -Xmx, so any existing -Xmx option matches whatever its size.
         */
        private static final Pattern memoryOptionPattern = Pattern.compile("(-X(mx|ms|ss))[0-9]*[kKmMgG]");

        @Override
        public @Nullable Substitution.StringMatcher createMatcher(String groovyCode) {
            Matcher matcher = memoryOptionPattern.matcher(groovyCode);
            if(matcher.matches()) {
                final String prefix = matcher.group(1);
                return new Substitution.StringMatcher() {
                    @Override
                    public boolean matches(String s) {
                        return s.startsWith(prefix);
                    }
                };
            }
            return null;
        }
    }

    public static class KeyValueSubstitution extends DefaultSubstitution {
        /**
         * The greedy .* makes group 1 run up to the last '='. For -Dfoo=a=b the prefix is
         * -Dfoo=a=, so only options starting with that exact text match.
         */
        private static final Pattern keyValuePattern = Pattern.compile("(-.*=).*");

        @Override
        public Substitution.StringMatcher createMatcher(String groovyCode) {
            Matcher matcher = keyValuePattern.matcher(groovyCode);
            if(matcher.matches()) {
                final String prefix = matcher.group(1);
                return new Substitution.StringMatcher() {
                    @Override
                    public boolean matches(String s) {
                        return s.startsWith(prefix);
                    }
                };
            }
            return null;
        }
    }

    public static Substitution.MatcherGenerator libraryPathSubstitution = new LibraryPathSubstitution();
    public static Substitution.MatcherGenerator memorySizeSubstitution = new MemorySizeSubstitution();
    public static Substitution.MatcherGenerator keyValueSubstitution = new KeyValueSubstitution();
    /**
     * A library-path option also fits the key-value pattern, so both of those generators return a
     * matcher for it.
     */
    @SuppressWarnings("unchecked")
    public static List<Substitution.MatcherGenerator> allSubstitutions = Collections.unmodifiableList(
            Arrays.asList(
                libraryPathSubstitution,
                memorySizeSubstitution,
                keyValueSubstitution
            )
    );
}
