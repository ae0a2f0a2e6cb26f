/*
 * Adds, multiplies and raises to powers non-negative integers held as decimal strings, working on
 * arrays of single digits with the most significant digit first. pow repeats multiply, multiply
 * repeats addDigits, and toDigits and toText convert between strings and digit arrays.
 */
package com.nordedex.iseek.license;

import java.util.Arrays;

/**
 * This class helps you to do big integer calculations.
 *
 */
final class BigNumber {

    public static boolean debug = false;

    /**
     * x to the power of y.
     */
    public static String pow(String x, int y) {
        String z = "1";
        if (debug) System.out.println("The operands of pow are " + x + "  " + y);
        // With y of zero, "1" is returned. The base is passed as multiply's second argument, so it
        // must parse as an int.
        for (int i = 0; i < y; i++) {

            z = multiply(z, x);
        }
        return z;

    }

    /**
     * x multiplied by y.
     */
    public static String multiply(String x, String y) {
        if (debug) System.out.println("The operands for multiply are" + x + "  " + y);

        // The product is built by adding x to the accumulator yValue times, so a "0" multiplier
        // yields "0".
        int yValue = Integer.parseInt(y);
        int[] xDigits = toDigits(x);
        int[] accumulator = toDigits("0");
        for (int i = 0; i < yValue; i++) {
            accumulator = addDigits(accumulator, xDigits);
            // addDigits may overwrite its longer argument with the sum, so x's digits are rebuilt
            // to keep adding the original value.
            xDigits = toDigits(x);
        }

        if (debug) System.out.println("The result of multiplying " + x + " * " + y + " is " + Arrays.toString(accumulator));
        return toText(accumulator);
    }

    /**
     * Get the digits from string x.
     */
    public static int[] toDigits(String x) {
        int yDigits[] = new int[x.length()];
        for (int i = 0; i < x.length(); i++) {
            // Any non-digit character, including a sign, makes parseInt throw
            // NumberFormatException.
            yDigits[i] = Integer.parseInt(String.valueOf(x.charAt(i)));
        }

        return yDigits;
    }


    /**
     * Adds two digit arrays; the longer array is overwritten with the sum.
     */
    public static int[] addDigits(int[] digitsX, int[] digitsY) {
        int tempNumber;
        int previousResult = 0;

        int[] result;
        int[] shorter;

        int startX;
        int startY;
        if (digitsX.length >= digitsY.length) {
            startX = digitsX.length - 1;
            startY = digitsY.length - 1;
            result = digitsX;
            shorter = digitsY;

        }

        else {
            startX = digitsY.length - 1;
            startY = digitsX.length - 1;
            result = digitsY;
            shorter = digitsX;
        }

        for (int i = startX; i >= 0; i--) {


            if ( startY >= 0 ) {
                tempNumber = result[i] + shorter[startY] + previousResult;
            } else if (previousResult > 0) {
                tempNumber = result[i] + previousResult;
            } else {
                tempNumber = result[i];
            }
            previousResult = 0;
            // For non-negative sums this detects 10 or more; for example, 5 + 7 writes 2 and
            // carries 1.
            if (String.valueOf(tempNumber).length() > 1) {
                result[i] = tempNumber % 10;
                previousResult = tempNumber / 10;
            } else {
                result[i] = (tempNumber);
            }
            startY--;
        }

        // A leftover carry needs a longer array: 95 + 7 leaves [0,2] with carry 1, giving [1,0,2].
        // Only in this case is a new array returned instead of the overwritten input.
        if (previousResult != 0) {
            int[] temp = new int[result.length + 1];
            temp[0] = previousResult;
            for (int i = 1; i < temp.length; i++) {
                temp[i] = result[i - 1];
            }
            result = temp;
        }
        return result;
    }

    public static String toText(int[] input) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < input.length; i++) {
            result.append(input[i]);
        }

        return result.toString();
    }

    public static String addStrings(String x, String y) {

        int[] digitsX = toDigits(x);
        int[] digitsY = toDigits(y);
        int[] added;
        added = addDigits(digitsX, digitsY);
        return toText(added);

    }

    /**
     * Prints 2 to the power of 10.
     */
    public static void main(String[] args) {
        String result = pow("2", 10);

        System.out.println("The result is:" + result);


    }


}
