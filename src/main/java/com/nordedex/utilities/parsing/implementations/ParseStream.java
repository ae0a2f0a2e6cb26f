package com.nordedex.utilities.parsing.implementations;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Characters read one at a time by parsers, with marks to go back to: {@link #mark()} remembers the position,
 * {@link #reset()} returns to the last mark and {@link #commit()} forgets it. Marks nest.
 */
public abstract class ParseStream {

    private int position = 0;
    private final Deque<Integer> marks = new ArrayDeque<>();

    /**
     * @return the number of characters of the input
     */
    protected abstract int length();

    /**
     * @return the character at an index of the input
     */
    protected abstract char charAt(int index);

    /**
     * @return the next character, or -1 at the end of the input
     */
    public int read() {
        if (position >= length()) {
            return -1;
        }
        return charAt(position++);
    }

    /**
     * @return the next character without reading it, or null at the end of the input
     */
    public Character peek() {
        return position < length() ? charAt(position) : null;
    }

    /**
     * @return the index of the next character to read
     */
    public int getPosition() {
        return position;
    }

    public void mark() {
        marks.push(position);
    }

    /**
     * Forgets the last mark, keeping the position.
     */
    public void commit() {
        if (marks.isEmpty()) {
            throw new IllegalStateException("commit() without mark()");
        }
        marks.pop();
    }

    /**
     * Goes back to the last mark and forgets it.
     */
    public void reset() {
        if (marks.isEmpty()) {
            throw new IllegalStateException("reset() without mark()");
        }
        position = marks.pop();
    }
}
