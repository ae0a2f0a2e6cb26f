/*
 * Scrambles a string by mapping each character through a shuffled alphabet and moving characters
 * to shuffled positions, both drawn from one Random seeded with the seed plus the input length.
 * Since substitution keeps the length, decoding with the same seed rebuilds the same Random
 * sequence and applies the inverse mapping and positions.
 */
package com.nordedex.iseek.license;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Makes a simple encoding of characters by randomly substituting characters in an input string, according to a seed.
 */
final class SubstitutionCipher {
    private SubstitutionCipher() {}

    private static int[] shuffledIndices(int maxIndex, Random r) {
        int[] values = new int[maxIndex];
        for (int i = 0; i < values.length; i++) {
            values[i] = i;
        }
        // A Fisher-Yates shuffle swaps each position with a random earlier or equal one, giving a
        // permutation of 0 to maxIndex - 1.
        for (int i = values.length - 1; i >= 0; i--) {
            int j = r.nextInt(i+1);
            int tmp = values[i];
            values[i] = values[j];
            values[j] = tmp;
        }
        return values;
    }

    private static String substitute(String input, int seed, boolean forwards) {
        if(input == null) {
            return null;
        }
        final int len = input.length();
        Random r = new Random(len + seed);
        String substitutionChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ012346789#-_:%., ";

        // The alphabet shuffle must come before the position shuffle in both directions, or decode
        // would draw different numbers.
        int[] indices = shuffledIndices(substitutionChars.length(), r);
        Map<Character, Character> substitutions = new HashMap<Character, Character>();
        for (int i = 0; i < substitutionChars.length(); i++) {
            char c1 = substitutionChars.charAt(i);
            char c2 = substitutionChars.charAt(indices[i]);
            if(forwards) {
                substitutions.put(c1, c2) ;
            } else {
                substitutions.put(c2, c1) ;
            }
        }

        indices = shuffledIndices(len, r);
        char[] inputChars = input.toCharArray();
        char[] outputChars = new char[len];
        for (int i = 0; i < inputChars.length; i++) {
            int index = indices[i];
            char inputChar = inputChars[forwards ? index : i];

            // Characters outside the alphabet keep their value but are still moved.
            Character outputChar = substitutions.get(inputChar);
            if(outputChar != null) {
                inputChar = outputChar;
            }
            // Forwards reads from index and writes to i, while backwards does the reverse, which
            // undoes the move.
            outputChars[forwards ? i : index] = inputChar;
        }
        return new String(outputChars);
    }

    public static String encode(String input, int seed) {
        return substitute(input, seed, true);
    }

    public static String decode(String input, int seed) {
        return substitute(input, seed, false);
    }
}
