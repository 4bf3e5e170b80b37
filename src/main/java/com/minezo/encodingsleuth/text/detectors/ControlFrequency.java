package com.minezo.encodingsleuth.text.detectors;

import com.minezo.encodingsleuth.UnicodeSupport;
import com.minezo.encodingsleuth.text.CharDataBuffer;
import com.minezo.encodingsleuth.text.CharFrequency;
import com.minezo.encodingsleuth.text.Counter;

import java.util.TreeMap;

/**
 * Inspector for a the frequency of control and formatting characters.
 *
 */
public class ControlFrequency extends Detector {

    // expected frequency and standard deviation per control or formatting character
    static TreeMap<Integer, CharFrequency> expectations = new TreeMap<Integer, CharFrequency>();

    private static void addExpectation(CharFrequency charFrequency) {
        expectations.put(charFrequency.code,charFrequency);
    }

    /**
     * Control characters with no registered expectation are expected to have frequency 0 with a
     * very small deviation, so almost any use of them scores -1.
     */
    static final double baseFreq = 0.000000000; // default is zero
    static final double baseStdDev = 0.000001000; // default is somewhat low

    static {

        // HT
        addExpectation(
                new CharFrequency(
                        9,0.0032442378887533254,0.012144005865147968
                ));
        // NL
        addExpectation(
                new CharFrequency(
                        10,0.014150744579522312,0.008952566626836541
                ));
        // SOFT-HYPHEN
        addExpectation(
                new CharFrequency(
                        173,8.461859155978902e-07,7.656193048070223e-06
                ));
        // LRM
        addExpectation(
                new CharFrequency(
                        8206,7.263367278233483e-07,7.133549349065667e-06
                ));
        // RLM
        addExpectation(
                new CharFrequency(
                        8207,2.1335076363195734e-06,2.9271879642908533e-05
                ));
        // LRE
        addExpectation(
                new CharFrequency(
                        8234,3.1766878552185664e-06,2.5640846741262225e-05
                ));
        // PDF
        addExpectation(
                new CharFrequency(
                        8236,3.1766878552185664e-06,2.5640846741262225e-05
                ));
        // BOM
        addExpectation(
                new CharFrequency(
                        65279,6.053924830791286e-06,6.187989187547237e-05
                ));

        // CR, created with the LF stats but not registered
        new CharFrequency(0x000D, 0.014150744579522312, 0.008952566626836541);

        // zero frequency with a stdev of 0.01, created but not registered
        new CharFrequency(0x0000, baseFreq, 0.01d);
    }


    /**
     * CharData is a TreeMap key here, so it must be Comparable, or a ClassCastException is thrown
     * on put.
     */
    TreeMap<UnicodeSupport.UnicodeDatabase.CharData, Counter> controls = new TreeMap<UnicodeSupport.UnicodeDatabase.CharData, Counter>();
    double totalChars;

    public ControlFrequency (String name) {
        super(name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ControlFrequency) {
            return ((ControlFrequency)obj).name.equals(this.name);
        } else return false;
    }


    /**
     * Get the score between -0.999 and 0.999
     * @return the current score.
     */
    @Override
    public double getCurrentScore() {
        // Input with no control characters is neutral (0), not good.
        if (controls.size()==0) return 0.0000000000d;
        double score=0.0000000000d;
        for (UnicodeSupport.UnicodeDatabase.CharData cd : controls.keySet()) {
            Counter c=controls.get(cd);

            CharFrequency ex=expectations.get(cd.code);
            double freq=baseFreq;
            double stdev=baseStdDev;
            if (ex!=null){
                freq=ex.frequency;
                stdev=ex.stdev;
            }
            double var;
            // the actual number of standard deviations away from the acceptable mean
            var=c.getCount()/totalChars; // this character's frequency
            // A stdev of 0 here would give infinity or NaN.
            var=Math.abs(var-freq)/stdev; // ranges from 0 to infinity
            // Each character adds a value from +1 (within 7 deviations) to -1 (14 or more); e.g.
            // 10.5 deviations adds 1-2*0.5 = 0.
            if (var <7) score +=1;
            else if (var <14) {
                score +=(1- 2 * ((var-7) /7)); // decrease from one to -1.0 across [7,14)
            } else {
                score+=-1.00000d;
            }
        }
        // Averaging over the distinct characters seen, then capping at ±0.999, keeps
        // getCurrentResult() from reaching either CERTAIN result from this score.
        score/=controls.size();
        return Math.max(-0.999,Math.min(0.999, score));
    }

    @Override
    public Detector newCopy(){
        // The copy has the same name but starts with no counts.
        ControlFrequency d=new ControlFrequency(this.name);
        d.reset();
        return d;
    }


    @Override
    public void process(CharDataBuffer buf, boolean endOfInput) {
        while (buf.hasRemaining()) {
            UnicodeSupport.UnicodeDatabase.CharData cd=buf.get();
            // Every character is counted, so frequencies are shares of all input.
            totalChars+=1;
            // count control and formatting characters
            if (cd.cat.equals(UnicodeSupport.GeneralCategory.Cc) || cd.cat.equals(UnicodeSupport.GeneralCategory.Cf)) {
                Counter c=controls.get(cd);
                if (c==null){
                    c=new Counter(0);
                    controls.put(cd,c);
                }
                c.inc();
            }
        }
    }

    @Override
    public void reset() {
        controls.clear();
        totalChars=0.0000;
    }
}
