package com.minezo.encodingsleuth.text.detectors;

import com.minezo.encodingsleuth.UnicodeSupport;
import com.minezo.encodingsleuth.Utility;
import com.minezo.encodingsleuth.text.CharDataBuffer;

/**
 * Inspector for the share of punctuation, and for whether opening and closing brackets pair.
 *
 */
public class PunctuationFrequency extends Detector {

    /**
     * Expected share of punctuation among the characters of natural text, control and formatting
     * characters aside, and its deviation. A wrong reading loses punctuation rather than gaining
     * it, so only a share below this one lowers the score.
     */
    static final double expectedShare = 0.045;
    /**
     * A share at or above 0.045 scores as if it were 0.045; 0.045 less one deviation of 0.035 is
     * 0.01.
     */
    static final double expectedStdDev = 0.035;

    /**
     * Opening and closing brackets balance in natural text, so the expected share of unmatched
     * ones is 0; this is its deviation.
     */
    static final double imbalanceStdDev = 0.005;

    /**
     * Doubles, so the ratios in getCurrentScore divide without casts.
     */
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
        // Nothing counted yet, or only control and formatting characters: a neutral 0.
        if (totalChars==0) return 0.0000000000d;
        // Both probabilities are 1 at their expected values, so their product is too.
        double p=Utility.normalProbability(Math.min(punctuation/totalChars, expectedShare), expectedShare, expectedStdDev, true);
        // One unmatched bracket in 100 counted characters is 0.01, two deviations of 0.005.
        p*=Utility.normalProbability(Math.abs(opening-closing)/totalChars, 0, imbalanceStdDev, true);
        // maps 0..1 onto -1..1
        return Math.max(-0.999,Math.min(0.999, 2*p-1));
    }

    @Override
    public Detector newCopy(){
        PunctuationFrequency d=new PunctuationFrequency(this.name);
        // The copy keeps only the name and starts with all counts at 0.
        d.reset();
        return d;
    }

    @Override
    public void process(CharDataBuffer buf, boolean endOfInput) {
        while (buf.hasRemaining()) {
            UnicodeSupport.UnicodeDatabase.CharData cd=buf.get();
            // Control and formatting characters are ControlFrequency's to judge.
            if (cd.cat.equals(UnicodeSupport.GeneralCategory.Cc) || cd.cat.equals(UnicodeSupport.GeneralCategory.Cf))
                continue;
            // Letters, digits and spaces count here too, so the share is over all but Cc and Cf.
            totalChars+=1;
            if (cd.isPunctuation()) {
                punctuation+=1;
                // Only brackets pair: a final quote (U+2019) is also the apostrophe.
                if (cd.isOpenPunctuation())
                    opening+=1;
                else if (cd.isClosePunctuation())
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
