package com.minezo.encodingsleuth.text.detectors;

import com.minezo.encodingsleuth.UnicodeSupport;
import com.minezo.encodingsleuth.Utility;
import com.minezo.encodingsleuth.text.CharDataBuffer;

/**
 * Inspector for the share of punctuation, and for whether opening and closing punctuation pair.
 *
 */
public class PunctuationFrequency extends Detector {

    /**
     * Expected share of punctuation among all characters of natural text, and its deviation.
     */
    static final double expectedShare = 0.045;
    static final double expectedStdDev = 0.035;

    /**
     * Opening and closing punctuation balance in natural text, so the expected share of unmatched
     * ones is 0; this is its deviation.
     */
    static final double imbalanceStdDev = 0.005;

    double totalChars;
    double punctuation;
    double opening;
    double closing;

    public PunctuationFrequency (String name) {
        super(name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PunctuationFrequency) {
            return ((PunctuationFrequency)obj).name.equals(this.name);
        } else return false;
    }

    /**
     * Get the score between -0.999 and 0.999
     * @return the current score.
     */
    @Override
    public double getCurrentScore() {
        if (totalChars==0) return 0.0000000000d;
        // Both probabilities are 1 at their expected values, so their product is too.
        double p=Utility.normalProbability(punctuation/totalChars, expectedShare, expectedStdDev, true);
        p*=Utility.normalProbability(Math.abs(opening-closing)/totalChars, 0, imbalanceStdDev, true);
        // maps 0..1 onto -1..1
        return Math.max(-0.999,Math.min(0.999, 2*p-1));
    }

    @Override
    public Detector newCopy(){
        PunctuationFrequency d=new PunctuationFrequency(this.name);
        d.reset();
        return d;
    }

    @Override
    public void process(CharDataBuffer buf, boolean endOfInput) {
        while (buf.hasRemaining()) {
            UnicodeSupport.UnicodeDatabase.CharData cd=buf.get();
            totalChars+=1;
            if (cd.isPunctuation()) {
                punctuation+=1;
                // Quotes pair like brackets: an initial quote opens and a final quote closes.
                if (cd.isOpenPunctuation() || cd.isInitialQuote())
                    opening+=1;
                else if (cd.isClosePunctuation() || cd.isFinalQuote())
                    closing+=1;
            }
        }
    }

    @Override
    public void reset() {
        totalChars=0;
        punctuation=0;
        opening=0;
        closing=0;
    }
}
