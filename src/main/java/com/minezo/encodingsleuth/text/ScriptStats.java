/*
 * Accumulates statistics for one named script over CharData drained from a CharDataBuffer: how
 * many characters carry that script, how many of those are alphabetic, and the sizes of contiguous
 * runs, or blocks, of the script. process may be called repeatedly on successive buffers, because
 * the running position and any open block persist between calls. The summary getters derive the
 * mean, minimum, maximum, population deviation and a large-block weight from the completed block
 * sizes only.
 */
package com.minezo.encodingsleuth.text;

import com.minezo.encodingsleuth.UnicodeSupport;

import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * <p>A class to contain various stats for a single script.</p>
 *
 */
public class ScriptStats {

    /**
     * Orders by script name, then by ascending character count, so two stats with the same script
     * and count compare as equal.
     */
    private static final Comparator<ScriptStats> defaultComparator=new Comparator<ScriptStats>() {

        @Override
        public int compare(ScriptStats o1, ScriptStats o2) {
                if (!o1.script.equals(o2.script))
                    return o1.script.compareTo(o2.script);
                if (o1.myChars!=o2.myChars)
                    return o1.myChars-o2.myChars;
            return 0;
        }

    }; // defaultComparator

    String script;
    int myChars;
    int myLetters;
    // sizes of the completed blocks of this script
    List<Integer> blocks=new Vector<Integer>();

    // the start of the current block, or -1 if no block is open
    private int blockStart;
    /**
     * One-based index of the last character consumed, counted across all calls to process.
     */
    private int pos;

    public ScriptStats(String script){
        if (script==null) throw new NullPointerException("script");
        this.script=script;
        myChars=0;
        myLetters=0;
        pos=0;
        blockStart=-1;
    }

    
    /**
     * Common and Inherited characters neither open nor close a block, so they count toward the
     * block around them. For example, for script Latin over Latin, Latin, Common, Greek, Latin
     * with endOfInput: the first Latin opens a block at 1, Greek at 4 closes it with size 3, the
     * last Latin opens a block at 5, and the end closes it with size 5+1-5=1.
     */
    public void process(CharDataBuffer buf, boolean endOfInput) {

        while (buf.hasRemaining()) {
            UnicodeSupport.UnicodeDatabase.CharData cd=buf.get();
            ++pos;
            // we will need to determine whether this character is ambiguous (common/inherited)
            boolean inherit=cd.script.equals(UnicodeSupport.SCRIPTNAME_COMMON) || cd.script.equals(UnicodeSupport.SCRIPTNAME_INHERIT);
            // we will determine whether this character was qualified by my script.
            boolean isMine=cd.script.equals(this.script);
            if (isMine){
                ++myChars;
                if (cd.isAlphabetic())
                    ++myLetters;
            }
            if (!inherit) {
                if (isMine && blockStart==-1) {
                    // my first-strong char in the block.
                    blockStart=pos;
                } else if (!isMine){
                    if (blockStart!=-1) {
                        blocks.add(pos-blockStart); // end the block
                        blockStart=-1;
                    }
                }
            }
        }
        // A block still open at end of input is closed and includes the last position, hence the
        // +1; without endOfInput it stays open for the next call.
        if (blockStart!=-1 && endOfInput) {
            blocks.add(pos+1-blockStart); // end the block
            blockStart=-1;
        }
    }

    /**
     * Get the number of characters which use this script.
     * @return
     */
    public int getCharCount() {
        return myChars;
    }

    /**
     * Get the number of alphabetic characters which use this script.
     * @return
     */
    public int getLetterCount() {
        return myLetters;
    }

    public double getLetterRatio() {
        // Dividing by at least 1 gives 0 rather than NaN when no characters were seen.
        return (double) myLetters / Math.max(myChars, 1);
    }

    public String getScript() {
        return script;
    }

    @Override
    public String toString() {
        StringBuilder sb=new StringBuilder();
        sb.append(this.getClass().getSimpleName()+"script="+script);
        sb.append(" myChars=").append(myChars);
        sb.append(" myLetters=").append(myLetters);
        sb.append(" blocks(cnt=").append(blocks.size());
        sb.append(" avgsize=").append(getAverageBlockSize()).append(" minsize=").
                append(getMinBlockSize()).append(" maxsize=").append(getMaxBlockSize()).
                append(" stdev=").append(getBlockSizeStdev()).append(")");
        sb.append(" bw=").append(getLargeBlockWeight());
        return sb.toString();
    }

    public double getBlockSizeStdev() {
        // Population deviation, dividing by the block count. For blocks 1, 1 and 4 the mean is 2
        // and the result is sqrt(6/3).
        int cnt=blocks.size();
        if (cnt==0) return 0;
        double mean=getAverageBlockSize();
        double var=0; // to start
        for (int i=0;i<cnt;++i) {
            var+=Math.pow((blocks.get(i)-mean),2);
        }
        return Math.sqrt(var/cnt);
    }

    public int getMinBlockSize() {
        int cnt=blocks.size();
        if (cnt==0) return 0;
        int result=Integer.MAX_VALUE;
        for (int i=0;i<cnt;++i) {
            int v=blocks.get(i);
            result=v<result?v:result;
        }
        return result;
    }

    public int getMaxBlockSize() {
        int cnt=blocks.size();
        if (cnt==0) return 0;
        int result=Integer.MIN_VALUE;
        for (int i=0;i<cnt;++i) {
            int v=blocks.get(i);
            result=v>result?v:result;
        }
        return result;
    }

    public double getAverageBlockSize() {
        int cnt=blocks.size();
        if (cnt==0) return 0;
        double result=0;
        for (int i=0;i<cnt;++i) {
            int v=blocks.get(i);
            result+=v;
        }
        return result/cnt;
    }

    /**
     * A measure that is large when a large block is surrounded by so many small blocks.
     * @return
     */
    public double getLargeBlockWeight() {
        // Squared deviation times block count over the squared gap between the maximum and the
        // mean. For blocks 1, 1 and 4 this is 2*3/(2*2)=1.5. With no blocks, or with all blocks
        // the same size, max equals mean and the block count is returned instead.
        double dev=getBlockSizeStdev();
        double mean=getAverageBlockSize();
        double max=getMaxBlockSize();
        if (max==mean) return blocks.size();
        else return (Math.pow(dev,2)*blocks.size()) /  (Math.pow((max-mean), 2));
    }

    public static Comparator<ScriptStats> defaultSort(){
        return defaultComparator;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the script name, both counts and the number of completed blocks, but not the
        // block sizes or an open block.
        if (!(obj instanceof ScriptStats)) return false;
        ScriptStats other=(ScriptStats) obj;
        if (!other.script.equals(this.script)) return false;
        else if (other.myChars!=myChars || other.myLetters!=myLetters || other.blocks.size()!=blocks.size()) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return script.hashCode()*2^16+myChars;
    }

    @SuppressWarnings("unused")
    void setCharCount(int count){
        myChars=count;
    }

    /**
     * Copies the open block and position as well, so the copy can continue processing mid-stream
     * independently of this one.
     */
    public ScriptStats newCopy() {
        ScriptStats ss=new ScriptStats(this.script);
        ss.blockStart=this.blockStart;
        ss.myChars=this.myChars;
        ss.myLetters=this.myLetters;
        ss.pos=this.pos;
        ss.blocks=new Vector<Integer>(this.blocks);
        return ss;
    }
}
