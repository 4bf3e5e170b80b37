package com.minezo.encodingsleuth.text.detectors;

import com.minezo.encodingsleuth.text.CharDataBuffer;

/**
 * A Detector determines whether or not an object is of the expected state
 * 
 *
 */
public abstract  class Detector {

    public enum Result {

        CERTAIN_BAD_REJECT_IMMEDIATELY, 
            CERTAIN_GOOD_CONTINUE, 
            CERTAIN_GOOD_ACCEPT_IMMEDIATELY, 
            UNCERTAIN;

        /**
         * @return true if the detector should keep processing input
         */
        public boolean continueDetector() {
            // Only UNCERTAIN needs more input; every certain result ends the detector.
            if (this.equals(Result.UNCERTAIN))
                return true;
            else return false;
        }

        /**
         * @return true if the trial should continue
         */
        public boolean continueTrial() {
            // Only the REJECT result stops the trial.
            if (this.equals(Result.UNCERTAIN) || this.equals(Result.CERTAIN_GOOD_CONTINUE))
                return true;
            else return false;
        }

    }

    /**
     * An identifying name for this particular detector configuration.
     */
    String name="default_name";
    
    Detector(String name){
        if (name==null) throw new NullPointerException("name");
        this.name=name;
    }


    /**
     * An identifying name for this particular detector configuration.
     * @return
     */
    public final String getName(){
        return name;
    }


    public Result getCurrentResult(){
        double score=getCurrentScore();

        // Only a score within 1e-7 of -1 or +1 is a certain result. ACCEPT_IMMEDIATELY is never
        // returned here.
        if (Math.abs(-1-score)<0.0000001)
            return Result.CERTAIN_BAD_REJECT_IMMEDIATELY;
        else if (Math.abs(1-score)<0.0000001)
            return Result.CERTAIN_GOOD_CONTINUE;
        else return Result.UNCERTAIN;
    }

    public abstract double getCurrentScore();

    public abstract void process(CharDataBuffer buf, boolean endOfInput);

    public abstract void reset();

    public abstract Detector newCopy();

    /**
     * Subclasses must define equality; hashCode is not redeclared here.
     */
    public abstract boolean equals(Object o);
}
