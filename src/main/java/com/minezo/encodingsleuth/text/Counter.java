package com.minezo.encodingsleuth.text;

/**
 * <p>A helper class that holds an incrementable int value.</p>
 *
 */
public class Counter {

    /**
     * Starts at the given value and only counts up; there is no overflow check.
     */
    int count;

    public Counter(int start) {
        count=start;
    }

    public void inc() {
        ++count;
    }

    public int getCount() {
        return count;
    }
}
