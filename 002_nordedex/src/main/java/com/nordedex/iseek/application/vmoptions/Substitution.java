/*
 * Merges new strings into a copy of an existing string list. Each MatcherGenerator is offered
 * every existing item, and the first one that returns a matcher ties that matcher to the item's
 * index. When a string is added, the first tied matcher that accepts it lets its generator rewrite
 * that item; list rules can also mark the string handled. Strings left unhandled are appended or
 * dropped according to NoMatchingRuleBehaviour, and the index map is rebuilt after each string so
 * later strings see earlier changes.
 */
package com.nordedex.iseek.application.vmoptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class Substitution {
    /**
     * Order matters: for each item only the first generator that yields a matcher is used.
     */
    private final List<MatcherGenerator> matcherGenerators;
    private final List<ListRule> rulesOnEntireList;
    private final NoMatchingRuleBehaviour noMatchingRuleBehaviour;

    /**
     * Defaults to containsRule, so a string already present verbatim is not appended again.
     */
    public Substitution(List<MatcherGenerator> matcherGenerators) {
        this(matcherGenerators, Collections.singletonList(containsRule));
    }

    public Substitution(List<MatcherGenerator> matcherGenerators, List<ListRule> rulesOnEntireList) {
        this(matcherGenerators, rulesOnEntireList, NoMatchingRuleBehaviour.ADD_STRING);
    }

    public Substitution(List<MatcherGenerator> matcherGenerators, List<ListRule> rulesOnEntireList, NoMatchingRuleBehaviour noMatchingRuleBehaviour) {
        // Copied, so later changes to the caller's list do not alter this substitution.
        this.matcherGenerators = new ArrayList<MatcherGenerator>(matcherGenerators);
        this.rulesOnEntireList = rulesOnEntireList;
        this.noMatchingRuleBehaviour = noMatchingRuleBehaviour;
    }

    public enum NoMatchingRuleBehaviour {
        IGNORE_STRING,
        ADD_STRING
    }

    public interface MatcherGenerator {
        /**
         * Returning null means this generator does not claim the item, and the next generator is
         * tried.
         */
        @Nullable
        StringMatcher createMatcher(String startingString);

        /**
         * Receives the current item and the matched new string; the result replaces the item at
         * the same index.
         */
        String generate(String original, String replacement);
    }

    public interface StringMatcher {
        boolean matches(String s);
    }

    /**
     * A rule for modifying the entire list. For example you could have a rule that if the entire list contains certain string then don't do anything
     */
    public interface ListRule {
        /**
         * Returning true marks toAdd as handled so it is not appended; the list passed in already
         * reflects any matcher replacement.
         */
        boolean matchesEntireList(String toAdd, List<String> initialString);
    }

    public static ListRule containsRule = new ListRule() {
        @Override
        public boolean matchesEntireList(String toAdd, List<String> initialString) {
            // Uses equals, so adding "a" to ["a"] returns true and nothing is appended, while
            // adding "b" returns false.
            for (String item : initialString) {
                if (item.equals(toAdd)) {
                    return true;
                }
            }
            return false;
        }
    };

    public ListSubstituter newSubstituter(List<String> initialString) {
        return new ListSubstituter(initialString);
    }

    public class ListSubstituter {
        private List<String> items;
        /**
         * Iterated in insertion order, that is, item order; RulePair keeps identity equality, so
         * each claimed item has its own entry.
         */
        private Map<RulePair, Integer> ruleMatches = new LinkedHashMap<RulePair, Integer>();

        private ListSubstituter(List<String> items) {
            this.items = new ArrayList<String>(items);
            rebuildMatches();
        }

        private void rebuildMatches() {
            // Cleared first because matchers and indexes derive from item contents that change
            // after every add.
            ruleMatches.clear();
            for (int i = 0; i < items.size(); i++) {
                String existingValue = items.get(i);
                for (MatcherGenerator matcherGenerator : matcherGenerators) {
                    StringMatcher matcher = matcherGenerator.createMatcher(existingValue);
                    if(matcher != null) {
                        ruleMatches.put(new RulePair(matcher, matcherGenerator), i);
                        break;
                    }
                }

            }
        }

        private class RulePair {
            public final StringMatcher matcher;
            public final MatcherGenerator generator;

            private RulePair(StringMatcher matcher, MatcherGenerator generator) {
                this.matcher = matcher;
                this.generator = generator;
            }
        }

        public void addStrings(List<String> toAdd) {
            for (String newString : toAdd) {
                boolean handledString = false;
                // Only the first accepting entry, in item order, is rewritten.
                for (Map.Entry<RulePair, Integer> patterns : ruleMatches.entrySet()) {
                    StringMatcher matcher = patterns.getKey().matcher;
                    MatcherGenerator matcherGenerator = patterns.getKey().generator;
                    if (matcher.matches(newString)) {
                        Integer index = patterns.getValue();
                        items.set(index, matcherGenerator.generate(items.get(index), newString));
                        handledString = true;
                        break;
                    }
                }
                // Runs even when a matcher already handled the string; a true result can only add
                // to handledString.
                for (ListRule rule : rulesOnEntireList) {
                    if (rule.matchesEntireList(newString, items)) {
                        handledString = true;
                        break;
                    }
                }
                if(!handledString && noMatchingRuleBehaviour == NoMatchingRuleBehaviour.ADD_STRING) {
                    items.add(newString);
                }
                // Rebuilt per string so a replaced or appended item can match the next string in
                // toAdd.
                rebuildMatches();
            }
        }

        public List<String> getItems() {
            // Returns a copy, so callers cannot change the substituter's list.
            return new ArrayList<String>(items);
        }
    }
}
