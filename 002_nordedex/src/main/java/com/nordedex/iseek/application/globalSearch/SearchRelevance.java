package com.nordedex.iseek.application.globalSearch;

import java.util.Arrays;

/**
 * The relevance ranking of a search result.
 */
public final class SearchRelevance implements Comparable {
    /**
     * EXACT_WORD_SCORE sets the maximum only. Exact matches score through FIRST_WORD_EXACT_SCORE
     * and EXACT_WORD_LATER_SCORE.
     */
    private static final int EXACT_WORD_SCORE = 7;
    private static final int EXACT_WORD_LATER_SCORE = 6;
    private static final int PREFIX_SCORE = 5;
    private static final int SUFFIX_SCORE = 2;
    private static final int SUBSTRING_SCORE = 1;
    private static final int NO_MATCH_SCORE = 0;
    private static final int FIRST_WORD_EXACT_SCORE = 7;

    /** An integer 0-100 representing how well this SearchRelevance ranks. */
    private final int rank;
    /** Used to break ties in rank. Holds the cumulative score after each query word. */
    private final int[] matchedWordScores;

    /** Sole constructor. */
    public SearchRelevance(int rank, int[] matchedWordScores) {
        this.rank = rank;
        // The array is kept by reference, so changing it afterwards changes ordering, equality and
        // hash.
        this.matchedWordScores = matchedWordScores;
    }

    public int getRank() {
        return rank;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof SearchRelevance)) {
            return false;
        }
        SearchRelevance other = (SearchRelevance) o;
        return rank == other.rank && Arrays.equals(matchedWordScores, other.matchedWordScores);
    }

    @Override public int hashCode() {
        return 17 * rank + Arrays.hashCode(matchedWordScores);
    }

    /**
     * Compares this object to another SearchRelevance by rank, then by the per-word scores. This integer will be
     * negative if this represents a better rank than the other result.
     */
    public int compareRank(SearchRelevance other) {
        // Negative when this ranks higher: other 50 against this 60 gives -10. Ties fall back to
        // the cumulative per-word scores, then to the shorter array first. Zero only when equals
        // is true.
        int result = other.rank - rank;
        if (Math.abs(result) > 0) {
            // better rank has higher number
            return result;
        }
        for (int i = 0; i < Math.min(matchedWordScores.length, other.matchedWordScores.length); i++) {
            int match = matchedWordScores[i];
            int scoreDiff = other.matchedWordScores[i] - match;
            if (Math.abs(scoreDiff) > 0) {
                return scoreDiff;
            }
        }
        return matchedWordScores.length - other.matchedWordScores.length;
    }

    /**
     * Calculate the rank of the given text with the full search query, and the individual words in the query. <p/>
     *
     * String matches are scored as follows:
     * <ul>
     *     <li>exact match at the same position: {@link #FIRST_WORD_EXACT_SCORE}.</li>
     *     <li>
     *         exact match at another position:
     *         {@link #EXACT_WORD_LATER_SCORE}.
     *     </li>
     *     <li>prefix match: {@link #PREFIX_SCORE}.</li>
     *     <li>suffix match: {@link #SUFFIX_SCORE}.</li>
     *     <li>non-prefix substring match: {@link #SUBSTRING_SCORE}.</li>
     * </ul>
     * The total is doubled if the query contains the name as a whole word.
     *
     * @param name The name of the search result.
     * @param tags Tags of the search result.
     * @param query The search query. Get the words in the query with {@link #tokenize(String)}.
     */
    public static SearchRelevance score(String name, String[] tags, String query) {
        query = normalize(query);
        // Repeated spaces give empty words, and each one still adds to maxScore.
        final String[] split = query.split(" ");
        // Example: the query "align reads" with tags {"align","reads"} gives per-word scores 7
        // then 14 against a maximum of 28. That is rank 50, or 100 when the name "align" occurs in
        // the query as a whole word.
        int maxScore = split.length * EXACT_WORD_SCORE * 2;
        int score = 0;
        int[] matchedWordScores = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            score += wordScore(tags, split[i], i);
            matchedWordScores[i] = score;
        }
        if (containsWholeWord(query, name)) {
            // Exact name matches, whole words
            score *= 2;
        }
        int rank = Math.round(((float) score / (float) maxScore) * 100);
        return new SearchRelevance(rank, matchedWordScores);
    }

    /**
     * Break the given query text into individual words, as {@link SearchRelevance} sees them.
     */
    public static String[] tokenize(String query) {
        final String key = normalize(query);
        return key.split(" ");
    }

    /**
     * Trims and strips query for comparison.
     */
    public static String normalize(String query) {
        // Example: "  Align... " becomes "align".
        return query.trim().replace("...", "").toLowerCase();
    }

    /**
     * Ranks the given search term against each item in the given word corpus. <p/>
     *
     * The ranking logic used is described by {@link #score(String, String[], String)}.
     */
    private static int wordScore(String[] items, String term, int termIndex) {
        int score = NO_MATCH_SCORE;
        for (int i = 0; i < items.length; i++) {
            String value = items[i];
            // The word's position in the query is compared with the tag's position among the tags.
            if (term.equals(value) && i == termIndex) {
                // Exact match, full name
                return FIRST_WORD_EXACT_SCORE;
            } else if (term.equals(value)) {
                // Exact match for a later word
                score = EXACT_WORD_LATER_SCORE;
                // An exact tag after the word's own position returns 6 at once. An earlier one
                // keeps scanning in case the tag at the word's own position is exact.
                if (i > termIndex) {
                    return score;
                }
            } else if (term.startsWith(value)) {
                // Prefix match, full tag
                score = Math.max(score, PREFIX_SCORE);
            } else if (term.endsWith(value)) {
                // Suffix match, full tag
                score = Math.max(score, SUFFIX_SCORE);
            } else if (term.contains(value)) {
                // matched anywhere
                score = Math.max(score, SUBSTRING_SCORE);
            }
        }

        return score;
    }

    /**
     * Determine if haystack contains needle as a distinct word.
     */
    private static boolean containsWholeWord(String haystack, String needle) {
        if (haystack.isEmpty() || needle.isEmpty() || !haystack.contains(needle)) {
            return false;
        }
        // Only the first occurrence is tested. For "realign align", the name "align" is found
        // inside "realign" first, so this returns false.
        int start = haystack.indexOf(needle);
        int end = start + needle.length() - 1;
        boolean wholeWordStart = false;
        boolean wholeWordEnd = false;
        if (start == 0) {
            wholeWordStart = true;
        } else if (haystack.charAt(start-1) == ' ') {
            wholeWordStart = true;
        }
        if (end == haystack.length() - 1) {
            wholeWordEnd = true;
        } else if (haystack.charAt(end + 1) == ' ') {
            wholeWordEnd = true;
        }
        return wholeWordStart && wholeWordEnd;
    }

    @Override public int compareTo(Object other) {
        // Any object that is not a SearchRelevance throws ClassCastException.
        return compareRank((SearchRelevance) other);
    }
}
