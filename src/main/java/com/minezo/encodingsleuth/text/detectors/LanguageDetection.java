package com.minezo.encodingsleuth.text.detectors;

import com.minezo.encodingsleuth.UnicodeSupport;
import com.minezo.encodingsleuth.text.CharDataBuffer;
import com.minezo.encodingsleuth.text.ScriptStats;

import java.util.TreeMap;

/**
 * Inspector for whether the text reads like a written language. Natural text keeps most of its
 * letters in one script, or a few, in long blocks; bytes decoded with the wrong Charset scatter
 * their letters over many scripts in short blocks.
 *
 */
public class LanguageDetection extends Detector {

    // one ScriptStats per script met, by script name
    TreeMap<String, ScriptStats> scripts = new TreeMap<String, ScriptStats>();
    /**
     * Stays 0 until text with letters has been processed, and reset sets it back to 0.
     */
    double score;

    public LanguageDetection (String name) {
        super(name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LanguageDetection) {
            return ((LanguageDetection)obj).name.equals(this.name);
        } else return false;
    }

    /**
     * Get the score between -0.999 and 0.999
     * @return the current score.
     */
    @Override
    public double getCurrentScore() {
        return score;
    }

    @Override
    public Detector newCopy(){
        // The copy keeps only the name, with no scripts and a score of 0.
        LanguageDetection d=new LanguageDetection(this.name);
        d.reset();
        return d;
    }

    @Override
    public void process(CharDataBuffer buf, boolean endOfInput) {
        // Every ScriptStats reads the same span, so each pass below rewinds the buffer to here.
        int start=buf.position();
        // Common and Inherited characters are neutral, so they get no ScriptStats of their own.
        while (buf.hasRemaining()) {
            UnicodeSupport.UnicodeDatabase.CharData cd=buf.get();
            if (!cd.script.equals(UnicodeSupport.SCRIPTNAME_COMMON) && !cd.script.equals(UnicodeSupport.SCRIPTNAME_INHERIT) &&
                    !scripts.containsKey(cd.script))
                scripts.put(cd.script, new ScriptStats(cd.script));
        }

        ScriptStats lead=null;
        int letters=0;
        for (ScriptStats ss : scripts.values()) {
            buf.position(start);
            ss.process(buf, endOfInput);
            letters+=ss.getLetterCount();
            // On a tie the first script in TreeMap order, the alphabetically first name, stays the
            // lead.
            if (lead==null || ss.getLetterCount()>lead.getLetterCount())
                lead=ss;
        }
        // With no letters in any script, e.g. only digits and spaces, the score keeps its earlier
        // value.
        if (letters==0) return;

        // A copy closes the lead's open block, so the text read so far is judged as a whole.
        lead=lead.newCopy();
        lead.process(buf, true);
        // Example: all letters Latin gives share 1.0; an average block of 3 with large block
        // weight 2 gives 3/5 = 0.6, so the score is 2*1.0*0.6-1 = 0.2.
        double share=(double) lead.getLetterCount()/letters;
        // One long block gives a factor near 1, many short ones a factor near 0.
        double blocks=lead.getAverageBlockSize()/(lead.getAverageBlockSize()+lead.getLargeBlockWeight());
        // If share times the block factor is under one half, the score is negative.
        score=Math.max(-0.999,Math.min(0.999, 2*share*blocks-1));
    }

    @Override
    public void reset() {
        scripts.clear();
        score=0;
    }
}
