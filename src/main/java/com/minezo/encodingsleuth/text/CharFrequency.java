/*
 * Holds the expected frequency of one Unicode code point and the expected standard deviation of
 * that frequency; the constructor rejects values that are not code points and frequencies outside
 * 0 to 1.
 */
package com.minezo.encodingsleuth.text;

import com.minezo.encodingsleuth.UnicodeSupport;

public class CharFrequency {

    public double frequency; // the expected frequency of the character
    public double stdev; // the expected standard deviation of the frequency
    public int code;

    public CharFrequency (int code, double freq) {
        // When no deviation is given it is stored as NaN.
        this(code,freq,Double.NaN);
    }

    public CharFrequency (int cd, double freq, double stdev) {
        if  (!UnicodeSupport.isUnicodeCodePoint(cd)) {
            throw new IllegalArgumentException(
                    "UnicodeSupport.isUnicodeCodePoint(cd)==true is required."
            );
        }
        if (freq<0 || freq>1)
            throw new IllegalArgumentException("0<=freq<=1 is required.");
        this.frequency=freq;
        this.code=cd;
        this.stdev=stdev;
    }
}
