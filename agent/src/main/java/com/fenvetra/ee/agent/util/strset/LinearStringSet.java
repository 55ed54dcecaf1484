/*
 * Answers membership, prefix and suffix queries by scanning an array of strings in order, so each
 * query costs time in proportion to the number of strings. A main method uses it as the reference
 * model in a randomized cross-check. It builds random contents, derives keys from them, and
 * compares each answer from the trie-based prefix and suffix sets with this class. It prints every
 * mismatch and then the contents, or a success line.
 */
package com.fenvetra.ee.agent.util.strset;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Random;

public class LinearStringSet implements PrefixStringSet, SuffixStringSet {

    private final String[] contents;
    private final int length;

    /**
     * The length is read from size() before toArray, so the two must agree.
     */
    public LinearStringSet(Collection<String> strings) {
        this.length = strings.size();
        this.contents = strings.toArray(new String[0]);
    }

    /**
     * Copies the caller's array, so later changes to that array do not affect this set.
     */
    public LinearStringSet(String[] strings) {
        this.length = strings.length;
        this.contents = new String[length];
        System.arraycopy(strings, 0, contents, 0, this.length);
    }

    public boolean contains(String key) {
        for (int i = 0; i < length; i++) {
            if (key.equals(contents[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when some stored string begins key; an empty stored string matches every key.
     */
    public boolean containsPrefixOf(String key) {
        for (int i = 0; i < length; i++) {
            if (key.startsWith(contents[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as containsPrefixOf, but with endsWith.
     */
    public boolean containsSuffixOf(String key) {
        for (int i = 0; i < length; i++) {
            if (key.endsWith(contents[i])) {
                return true;
            }
        }
        return false;
    }

    private static final char[] alphabets = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final char[] digits = "0123456789".toCharArray();
    private static final Random random = new Random();

    /**
     * The first half of contents holds random uppercase strings of length 1 to 20. The second half
     * holds proper prefixes of first-half strings, so many stored strings are prefixes of others.
     * For a source "ABCD", random.nextInt(3) + 1 gives a length of 1 to 3, so "A", "AB" or "ABC".
     * A one-character source is copied as it is.
     */
    public static void main(String[] args) {
        String[] contents = new String[1000];
        int mid = contents.length / 2;
        for (int i = 0; i < mid; i++) {
            contents[i] = randomString(random.nextInt(20) + 1, alphabets);
        }
        for (int i = mid; i < contents.length; i++) {
            String s = contents[random.nextInt(mid)];
            if (s.length() == 1) {
                contents[i] = s;
            } else {
                contents[i] = s.substring(0, random.nextInt(s.length() - 1) + 1);
            }
        }
        // Arrays.asList wraps the array itself, so shuffling the list reorders contents.
        Collections.shuffle(Arrays.asList(contents));

        // Each key is, with equal chance, a stored string, a stored string plus ten digits, ten
        // digits plus a stored string, or a hundred digits. Digits never occur in contents, so the
        // last kind matches nothing.
        String[] keys = new String[5000];
        for (int i = 0; i < keys.length; i++) {
            switch (random.nextInt(4)) {
                case 0:
                    keys[i] = contents[random.nextInt(contents.length)];
                    break;
                case 1:
                    keys[i] = contents[random.nextInt(contents.length)] + randomString(10, digits);
                    break;
                case 2:
                    keys[i] = randomString(10, digits) + contents[random.nextInt(contents.length)];
                    break;
                case 3:
                    keys[i] = randomString(100, digits);
                    break;
            }
        }

        // Both tries are checked for contains as well as for their own prefix or suffix query,
        // always against this linear model.
        LinearStringSet model = new LinearStringSet(contents);
        TriePrefixStringSet prefixStringSet = new TriePrefixStringSet(contents);
        TrieSuffixStringSet suffixStringSet = new TrieSuffixStringSet(contents);

        boolean passed = true;

        for (String key : keys) {
            boolean expected = model.contains(key);
            boolean actual = prefixStringSet.contains(key);
            if (expected != actual) {
                System.out.println(prefixStringSet.getClass().getSimpleName() + " failed on contains for key [" + key + "] expected [" + expected + "] actual [" + actual + "]");
                passed = false;
            }
        }

        for (String key : keys) {
            boolean expected = model.containsPrefixOf(key);
            boolean actual = prefixStringSet.containsPrefixOf(key);
            if (expected != actual) {
                System.out.println(prefixStringSet.getClass().getSimpleName() + " failed on containsPrefixOf for key [" + key + "] expected [" + expected + "] actual [" + actual + "]");
                passed = false;
            }
        }

        for (String key : keys) {
            boolean expected = model.contains(key);
            boolean actual = suffixStringSet.contains(key);
            if (expected != actual) {
                System.out.println(suffixStringSet.getClass().getSimpleName() + " failed on contains for key [" + key + "] expected [" + expected + "] actual [" + actual + "]");
                passed = false;
            }
        }

        for (String key : keys) {
            boolean expected = model.containsSuffixOf(key);
            boolean actual = suffixStringSet.containsSuffixOf(key);
            if (expected != actual) {
                System.out.println(suffixStringSet.getClass().getSimpleName() + " failed on containsSuffixOf for key [" + key + "] expected [" + expected + "] actual [" + actual + "]");
                passed = false;
            }
        }

        if (!passed) {
            System.out.println("The content strings were: ");
            for (String content : contents) {
                System.out.println(content);
            }
            System.out.println("");
        } else {
            System.out.println("All tests passed!");
        }
    }

    /**
     * Builds a string of the given length from symbols picked uniformly with the shared Random.
     */
    private static String randomString(int length, char[] symbols) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(symbols[random.nextInt(symbols.length)]);
        }
        return sb.toString();
    }
}
