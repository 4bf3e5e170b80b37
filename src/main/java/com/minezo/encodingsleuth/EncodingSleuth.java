package com.minezo.encodingsleuth;

import com.minezo.encodingsleuth.UnicodeSupport.UnicodeDatabase;
import com.minezo.encodingsleuth.text.CharDataBuffer;
import com.minezo.encodingsleuth.text.TDScorer;
import com.minezo.encodingsleuth.text.detectors.ControlFrequency;
import com.minezo.encodingsleuth.text.detectors.Detector;
import com.minezo.encodingsleuth.text.detectors.Detector.Result;
import com.minezo.encodingsleuth.text.detectors.LanguageDetection;
import com.minezo.encodingsleuth.text.detectors.PunctuationFrequency;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderMalfunctionError;
import java.nio.charset.CoderResult;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Tests a byte source against several Charsets at once. Every Charset gets its own TrialDecoding
 * fed from one shared reader, and the results come back ranked by score. Detectors and Charsets
 * may be changed only until getTestResults() first runs.
 */
public class EncodingSleuth {

    /**
     * Represents a trial decoding of input.
     */
    public class TDResult implements Comparable<TDResult> {
        private TrialDecoding trial;

        public TDResult(TrialDecoding td) {
            trial = td;
        }

        public boolean decodeFailed() {
            return trial.decodeError;
        }

        public Result getFinalAnswer() {
            return trial.getFinalAnswer();
        }

        public Detector getFinalDetector() {
            return trial.finalDetector;
        }

        public double getScore() {
            return getScorer().getScore(this);
        }

        public List<Detector> getDetectors() {
            return new Vector<Detector>(trial.detectors);
        }

        /**
         * Sorts in descending order of score, so the best trial comes first. Ties are broken by
         * Charset name in reverse order. The TreeSet in test() keeps only one of any two results
         * that compare as 0, so two trials with the same score and the same Charset name would
         * merge into one entry.
         */
        public int compareTo(TDResult other) {
            // The sign of the difference is taken instead of casting the difference itself. A
            // score gap such as 0.4 cast straight to int would give 0 and be treated as a tie.
            int result = (int) Math.signum(other.getScore() - getScore());
            if (result == 0)
                result = (int) Math.signum(other.trial.cs.name().compareTo(trial.cs.name()));
            return result;
        }

        public String toString() {
            return new StringBuilder(getClass().getSimpleName()).append("(cs=").
                    append(trial.cs.name()).append(", score=").
                    append(getScore()).append(", finalAnswer=").
                    append(getFinalAnswer()).append(")").toString();
        }

        public Charset getCharset() {
            return trial.cs;
        }
    }
    
    static public class DefaultScorer implements TDScorer {

        /**
         * A trial rejected at once scores -1, and one accepted at once scores 1. Otherwise the
         * score is the plain mean of the detectors' current scores. For example, scores 0.2, 0.5
         * and 0.8 give 1.5 / 3 = 0.5. With no detectors the score is 0.
         */
        public double getScore(TDResult result) {
            double score = 0;
            int count = 0;

            Result finalAnswer = result.getFinalAnswer();
            if (finalAnswer != null)
                if (finalAnswer.equals(Result.CERTAIN_BAD_REJECT_IMMEDIATELY))
                    return -1; // Bad decode error = ultimate failure.
                else
                if (finalAnswer.equals(Result.CERTAIN_GOOD_ACCEPT_IMMEDIATELY))
                    return 1;

            // At this point no detector may hold an immediate result, because getFinalAnswer()
            // would already have reported it above.
            for (Detector d : result.getDetectors()) {
                if (d.getCurrentResult().equals(Result.CERTAIN_BAD_REJECT_IMMEDIATELY) ||
                        d.getCurrentResult().equals(Result.CERTAIN_GOOD_ACCEPT_IMMEDIATELY))
                    throw new RuntimeException("Unexpected final answer."); // It should have been caught above.
                score += d.getCurrentScore();
                ++count;
            }

            if (count == 0)
                return 0;

            return score / count;
        }
        
    }

    // This is a wrapper class that implements a single trial decoding operation.
    class TrialDecoding {
        private Charset cs;
        private CharsetDecoder dec;
        private CharDataBuffer chars;
        private CharBuffer preChars;
        private Vector<Detector> detectors = new Vector<Detector>();
        private Detector finalDetector = null;
        private int desiredStart;
        private boolean decodeError; // Set to true if the trial fails catastrophically

        /** Creates a TrialDecoding holding objects for a single decoding operation.
         * The detectors held by this trial are copies of the objects passed in. */
        public TrialDecoding(Charset cs, List<Detector> detectors) {
            this.cs = cs;
            dec = cs.newDecoder();

            this.detectors.clear();
            for (Detector d : detectors)
                this.detectors.add(d.newCopy());

            // Both buffers start with a limit of 0, so the first compact() in processBytes sees
            // them as empty instead of as 10240 chars of leftover data.
            chars = CharDataBuffer.allocate(10240, getDatabase());
            preChars = CharBuffer.allocate(10240);
            chars.limit(0);
            preChars.limit(0);
        }

        /** Gets the next starting byte position desired by the test.
         * This method is only valid when getFinalAnswer()==null.
         * @return Zero-based byte offset from start of input to next byte to process.
         */
        public int getNextStart() {
            if (getFinalAnswer() != null)
                throw new IllegalStateException("This method is not valid when isFinal()==true.");
            return desiredStart;
        }

        /** Processes another block of bytes.
         * This method will do nothing if getFinalAnswer()!=null upon entry.
         * This method always processes bytes starting at the offset getNextStart().
         * At the time this method returns, getNextStart() returns the offset of the first byte that should be processed on the next call.
         * @param start The byte offset within the source input corresponding to bytes[0].
         * @param bytes The bytes to be decoded, up to bytes.limit().
         * @param endOfInput true if the bytes passed are the end of input.
         */
        public void processBytes(int start, ByteBuffer bytes, boolean endOfInput) {
            if (getFinalAnswer() != null)
                return;

            int pos = desiredStart - start;
            
            if (pos >= bytes.limit())
                return;

            bytes.position(pos);

            do {
                // compact() keeps any chars that were decoded but not yet moved into chars, and
                // reopens the buffer for writing.
                preChars.compact();
                // pos is reused here. It takes the byte position before decoding, and after
                // decoding it holds the number of bytes consumed in this pass.
                pos = bytes.position();
                CoderResult cr = null;
                try {
                    // A CoderMalfunctionError leaves cr null, which the check below treats the
                    // same as a malformed-input error.
                    cr = dec.decode(bytes, preChars, endOfInput);
                }
                catch (CoderMalfunctionError err) {
                    // No data will have been processed, but this will be apparent by the return value below.
                }
                pos = bytes.position() - pos;
                // Any decoder error ends this trial for good. From then on getFinalAnswer()
                // returns CERTAIN_BAD_REJECT_IMMEDIATELY.
                if (cr==null || cr.isError()) {
                    decodeError = true;
                    break;
                }

                if (pos>0) {
                    chars.compact();
                    preChars.flip();
                    while (preChars.hasRemaining() && chars.hasRemaining()) {
                        try {
                            // chars rejects a code it cannot take with IllegalArgumentException,
                            // and that counts as a decoding failure. Chars that do not fit stay in
                            // preChars for the next pass.
                            chars.addCode(preChars.get());
                        }
                        catch (IllegalArgumentException err) {
                            decodeError = true;
                            break;
                        }
                    }
                    if (decodeError)
                        break;
                }
                else {
                    // Nothing new was decoded; the window still holds chars already read. preChars
                    // goes back to reading, so the next compact() keeps only its unread chars.
                    preChars.flip();
                    break;
                }
                
                // Every detector sees the whole window from position 0. The first detector whose
                // result stops the trial becomes finalDetector, and the detectors after it are not
                // run on this pass.
                chars.flip();
                for (Detector d : detectors) {
                    Result r = d.getCurrentResult();
                    if (r.continueDetector()) {
                        chars.position(0);
                        d.process(chars, endOfInput);
                        r = d.getCurrentResult();
                        if (!r.continueTrial()) {
                            finalDetector = d;
                            break;
                        }
                    }
                }
            } while (finalDetector==null && bytes.remaining()!=0 && pos != 0);

            // The next call resumes at the first byte the decoder did not consume. Those bytes are
            // offered again by the reader.
            desiredStart = start + bytes.position();
        }

        /**
         * Gets a non-null value once a "final" value has been determined by the process
         * as a whole.
         * Since this process will be reading potentially millions of characters per trial,
         * it must have some strategy to quit early. A result code of Result.CERTAIN_BAD_REJECT_IMMEDIATELY
         * is used to indicate that a significant decoding error has been encountered, and that
         * this trial has no value when compared to others, and no more data need be processed.
         * Otherwise the result of the detector that ended the trial is returned.
         * @return non-null result if a final determination has been made, and null otherwise.
         */
        public Result getFinalAnswer() {
            if (decodeError)
                return Result.CERTAIN_BAD_REJECT_IMMEDIATELY;
            else
            if (finalDetector != null)
                return finalDetector.getCurrentResult();
            else
                return null;
        }
    }

    /**
     * Reports convergence when the last convSamples samples all lie within the threshold of their
     * own mean. If relative is true, the threshold is a fraction of that mean. The result is
     * cached until a sample or a setting changes.
     */
    static class ConvergenceDetector {
        private List<Double> samples = new Vector<Double>();
        private int convSamples = 0;
        private double convThreshold = 0.0;
        private boolean relative = false;
        private boolean calculated = false;
        private boolean converged = false;

        public ConvergenceDetector(int samples, double thresh, boolean relative) {
            setConvSamples(samples);
            setThreshold(thresh);
            setPercent(relative);
        }

        public void setPercent(boolean b) {
            this.relative = b;
            this.calculated = false;
        }

        public boolean isPercent() {
            return relative;
        }

        public void setConvSamples(int samples) {
            if (samples<1)
                throw new IllegalArgumentException("samples must be >=1.");
            this.convSamples = samples;
            this.calculated = false;
        }

        public int getConvSamples() {
            return convSamples;
        }

        public void setThreshold(double thresh) {
            if (thresh<0)
                throw new IllegalArgumentException("thresh must be >=0.");
            this.convThreshold = thresh;
            this.calculated = false;
        }

        public double getThreshold() {
            return convThreshold;
        }

        public void addSample(double sample) {
            samples.add(sample);
            calculated = false;
        }

        /**
         * Example: the last three samples are 9, 10 and 11, so the mean is 10 and the largest
         * deviation is 1. With a relative threshold of 0.2 the limit is 2, so the samples have
         * converged. The test is a strict <, so a threshold of 0 never reports convergence. With
         * fewer samples than convSamples, the result is always false.
         */
        public boolean isConverged() {
            if (calculated)
                return converged;

            calculated = true;
            converged = false;
            if (samples.size()>=convSamples) {
                double max = -Double.MAX_VALUE;
                double min = Double.MAX_VALUE;
                double mean = 0;
                
                for (int i=samples.size()-convSamples; i<samples.size(); ++i) {
                    double s = samples.get(i);
                    if (s>max)
                        max = s;
                    if (s<min)
                        min = s;
                    mean += s;
                }

                mean /= convSamples;
                
                double maxDeviation = Math.max(Math.abs(max-mean), Math.abs(min-mean));
                if (maxDeviation < (relative ? Math.abs(mean*convThreshold) : convThreshold))
                    converged = true;
            }
            return converged;
        }
    }

    private static Vector<Charset> defaultCharsets = new Vector<Charset>();
    private static List<Detector> defaultDetectors = new Vector<Detector>();
    private static UnicodeDatabase defaultDatabase = UnicodeSupport.forVersion("5.1.0");
    private static TDScorer defaultScorer = new DefaultScorer();

    static {
        Vector<Charset> defaultCharsets = new Vector<Charset>();
        
        String [] charsetNames = new String [] { "US-ASCII", "UTF-8", "UTF-16BE", "UTF-16LE", "UTF-32BE", "UTF-32LE" };

        for (String name : charsetNames)
            try {
              defaultCharsets.add(Charset.forName(name));
            }
            catch (UnsupportedCharsetException err) {
                // Just don't add it.
            }

        setDefaultCharsets(defaultCharsets);

        // addDefaultDetector refuses a detector equal to one already in the list, so the list is
        // cleared first.
        removeAllDefaultDetectors();
        addDefaultDetector(new PunctuationFrequency("default"));
        addDefaultDetector(new LanguageDetection("default"));
        addDefaultDetector(new ControlFrequency("default"));
    }

    /**
     * Gets the default list of Charsets to try in decoding. The list will vary depending on
     * support available on the JVM the program is running on.
     * The following Charsets are assumed to be tested in the default configuration:<br>
     * US-ASCII<br>
     * UTF-8<br>
     * UTF-16BE<br>
     * UTF-16LE<br>
     * UTF-32BE<br>
     * UTF-32LE<br>
     * If any of the above are not supported, they are silently ignored.
     * @return List of all Charsets to test.
     */
    public static List<Charset> getDefaultCharsets() {
        return new Vector<Charset>(defaultCharsets);
    }

    /** This is official scorer to use unless otherwise specified. Initially, this is "default", which adds
     * together the scores of all detectors and averages them.
     * @return Active scoring strategy.
     */
    public TDScorer getScorer() {
        return scorer==null ? defaultScorer : scorer;
    }

    /**
     * Sets the scoring strategy. Setting this value to null specifies that the default scoring strategy
     * will be used.
     * @param scorer New strategy to use.
     */
    public void setScorer(TDScorer scorer) {
        this.scorer = scorer;
    }

    /**
     * Sets default list of Charsets to test. This also changes the behavior of instances of this class if they
     * were not first set with setCharsets.
     * @see getDefaultCharsets
     * @param charsets Collection of Charsets to test.
     */
    public static void setDefaultCharsets(Collection<Charset> charsets) {
        if (charsets==null)
            throw new NullPointerException("charsets");
        defaultCharsets.clear();
        for (Charset c : charsets)
            defaultCharsets.add(c);
    }

    /**
     * Gets the default UnicodeDatabase. If none is set, the most recent version available is used.
     * @return UnicodeDatabase instance.
     */
    public static UnicodeDatabase getDefaultDatabase() {
        // When no database is set, the last entry of UnicodeSupport.versions() is used.
        if (defaultDatabase==null) {
            List<String> versions = UnicodeSupport.versions();
            defaultDatabase = UnicodeSupport.forVersion(versions.get(versions.size()-1));
        }
        return defaultDatabase;
    }

    /**
     * Sets the UnicodeDatabase to use when none has explicitly been passed to a member function.
     * @param database New database to use.
     */
    public static void setDefaultDatabase(UnicodeDatabase database) {
        if (database==null)
            throw new NullPointerException("database");
        defaultDatabase = database;
    }

    private FileChannel fc = null;
    private FileInputStream fis;
    private ReadableByteChannel bc = null;
    private List<Charset> charsets;
    private TreeSet<TDResult> testResult;
    private UnicodeDatabase database;
    private boolean closeFis = false; // True if we opened fis and should close it.
    private boolean isTested; // When set, Set/Remove of Detectors is no longer allowed.
    private List<Detector> detectors = new Vector<Detector>();
    private TDScorer scorer;

    /** Gets the list of default Detectors copied into new EncodingSleuth objects. The list is copied,
     * the Detectors within it are not.<br>
     * Changing the defaults does not change the Detectors of any existing EncodingSleuth object.
     * @return Collection of Detector objects.
     */
    public static List<Detector> getDefaultDetectors() {
        return new Vector<Detector>(defaultDetectors);
    }

    /** This is official scorer to use unless otherwise specified. Initially, this is "default", which adds
     * together the scores of all detectors and averages them.
     * @return Active scoring strategy.
     */
    public static TDScorer getDefaultScorer() {
        return defaultScorer;
    }

    /**
     * Sets the default scoring strategy.
     * @param scorer New strategy to use.
     * @exception NullPointerException If scorer is null.
     */
    public static void setDefaultScorer(TDScorer scorer) {
        if (scorer == null)
            throw new NullPointerException("scorer");
        defaultScorer = scorer;
    }

    /** Adds a default detector.
     * @exception NullPointerException If d is null.
     * @exception IllegalArgumentException If a Detector d1 is already in list such that d1.equals(d).
     * @param d Detector to add to list of defaults.
     */
    public static void addDefaultDetector(Detector d) {
        if (d==null)
            throw new NullPointerException("d");
        if (defaultDetectors.contains(d))
            throw new IllegalArgumentException("The list already contains a detector d1 such that d1.equals(d).");
        // A copy is stored, so later changes to d do not affect the defaults.
        defaultDetectors.add(d.newCopy());
    }

    /**
     * Removes a default detector d from the list of default detectors to use.
     * @param d A Detector instance to remove.
     */
    public static void removeDefaultDetector(Detector d) {
        defaultDetectors.remove(d);
    }

    /**
     * Removes all default Detectors from the current list of default Detectors.
     */
    public static void removeAllDefaultDetectors() {
        defaultDetectors.clear();
    }

    /** Initializes a new instance that will process the bytes in buf and decode using copies of
     * the default detectors. Use addDetector to add more detectors.
     * The following Charsets are assumed to be tested in the default configuration:<br>
     * US-ASCII<br>
     * UTF-8<br>
     * UTF-16BE<br>
     * UTF-16LE<br>
     * UTF-32BE<br>
     * UTF-32LE<br>
     * If any of the above are not supported, that decoding test is silently ignored.
     * Use setCharsets to change this view.
     * @param buf Bytes to process.
     * @exception NullPointerException Thrown if buf is null.
     * @exception IllegalStateException Thrown if EncodingSleuth is not licensed.
     */
    public EncodingSleuth(byte[] buf) {
        if (buf==null)
            throw new NullPointerException("buf");
        bc = Channels.newChannel(new ByteArrayInputStream(buf));
        init();
    }

    /** Initializes a new instance that will process <i>length</i> bytes from the buffer starting at byte position <i>offset</i>
     * and decode using copies of the default detectors. Use addDetector to add more detectors.
     * The following Charsets are assumed to be tested in the default configuration:<br>
     * US-ASCII<br>
     * UTF-8<br>
     * UTF-16BE<br>
     * UTF-16LE<br>
     * UTF-32BE<br>
     * UTF-32LE<br>
     * If any of the above are not supported, that decoding test is silently ignored.
     * Use setCharsets to change this view.
     */
    public EncodingSleuth(byte[] buf, int offset, int length) {
        if (buf==null)
            throw new NullPointerException("buf");
        if (offset<0)
            throw new IllegalArgumentException("offset must be >=0");
        if (length<0)
            throw new IllegalArgumentException("length must be >=0");
        if (offset+length>buf.length)
            throw new IllegalArgumentException("offset+length must be <= buf.length.");
        bc = Channels.newChannel(new ByteArrayInputStream(buf, offset, length));
        init();
    }

    /** Initializes a new instance that will read the remaining data of a ByteBuffer. The buffer's position
     * is advanced to its limit.
     * The following Charsets are assumed to be tested in the default configuration:<br>
     * US-ASCII<br>
     * UTF-8<br>
     * UTF-16BE<br>
     * UTF-16LE<br>
     * UTF-32BE<br>
     * UTF-32LE<br>
     * If any of the above are not supported, that decoding test is silently ignored.
     * Use setCharsets to change this view.
     */
    public EncodingSleuth(ByteBuffer buf) {
        // The remaining bytes are copied out at once, which moves buf's position to its limit.
        // Later changes to buf have no effect on the test.
        byte [] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        bc = Channels.newChannel(new ByteArrayInputStream(bytes));
        init();
    }

    /** Initializes a new instance that will process file f and decode using copies of
     * the default detectors. Use addDetector to add more detectors.
     * The following Charsets are assumed to be tested in the default configuration:<br>
     * US-ASCII<br>
     * UTF-8<br>
     * UTF-16BE<br>
     * UTF-16LE<br>
     * UTF-32BE<br>
     * UTF-32LE<br>
     * If any of the above are not supported, that decoding test is silently ignored.
     * Use setCharsets to change this view.
     * @param file File to open. It is closed after the test or when EncodingSleuth is finalized (garbage-collected).
     *          Note that Java garbage-collection does NOT guarantee that all instances of this object will be
     *          finalized in a timely manner.
     * @exception FileNotFoundException If file could not be opened.
     * @exception NullPointerException Thrown if file is null.
     * @exception IllegalStateException Thrown if EncodingSleuth is not licensed.
     */
    public EncodingSleuth(File file) throws FileNotFoundException {
        fis = new FileInputStream(file);
        // fis is opened here, so this object is responsible for closing it.
        closeFis = true; // Note: This class does not call f.close() here.
        fc = fis.getChannel();
        init();
    }

    /** Initializes a new instance that will process data from stream s and decode using copies of
     * the default detectors. Use addDetector to add more detectors.
     * The following Charsets are assumed to be tested in the default configuration:<br>
     * US-ASCII<br>
     * UTF-8<br>
     * UTF-16BE<br>
     * UTF-16LE<br>
     * UTF-32BE<br>
     * UTF-32LE<br>
     * If any of the above are not supported, that decoding test is silently ignored.
     * Use setCharsets to change this view.
     * @param stream Data stream to process. It is closed once the test has run.
     * @exception NullPointerException Thrown if stream is null.
     * @exception IllegalStateException Thrown if EncodingSleuth is not licensed.
     */
    public EncodingSleuth(InputStream stream) {
        if (stream==null)
            throw new NullPointerException("stream");
        bc = Channels.newChannel(stream);
        init();
    }

    /** Initializes a new instance that will process data from the open ReadableByteChannel.
     * The following Charsets are assumed to be tested in the default configuration:<br>
     * US-ASCII<br>
     * UTF-8<br>
     * UTF-16BE<br>
     * UTF-16LE<br>
     * UTF-32BE<br>
     * UTF-32LE<br>
     * If any of the above are not supported, that decoding test is silently ignored.
     * Use setCharsets to change this view.
     * @param channel An open ReadableByteChannel. It is closed once the test has run.
     * @exception NullPointerException Thrown if channel is null.
     * @exception IllegalStateException Thrown if EncodingSleuth is not licensed.
     * @exception IllegalArgumentException Thrown if the channel is not open.
     */
    public EncodingSleuth(ReadableByteChannel channel) {
        if (!channel.isOpen())
            throw new IllegalArgumentException("channel must be open.");
        bc = channel;
        init();
    }

    /** Closes the underlying file or channel. */
    @Override
    protected void finalize() throws Throwable {
        if (bc != null) {
            bc.close();
            bc = null;
        }

        if (fc != null) {
            fc.close();
            fis.close();
        }

        fc = null;
        fis = null;

        super.finalize();
    }

    /** Gets the currently configured list of Charsets to test. If no list was explicitly set, then
     * getDefaultCharsets() is returned.
     * @see setCharsets
     * @return List of Charset objects. The list is a copy but the Charsets within it are not.
     */
    public List<Charset> getCharsets() {
        if (charsets==null)
            return getDefaultCharsets();
        else // Return a copy.
            return new Vector<Charset>(charsets);
    }

    /**
     * Gets the effective UnicodeDatabase currently in use by this object.
     * If the database was set by setDatabase, then it's simply returned.
     * Else, the default Unicode database is returned.
     * @return UnicodeDatabase in use.
     */
    public UnicodeDatabase getDatabase() {
        // The static field is read directly here, so a null default database is not resolved
        // lazily as it is in getDefaultDatabase().
        return (database==null) ? defaultDatabase : database;
    }

    /**
     * Sets a UnicodeDatabase associated with this object.
     * You may set this value to null to indicate that the default instance should be used.
     */
    public void setDatabase(UnicodeDatabase database) {
        this.database = database;
    }

    /**
     * Shared by all constructors. It checks the license and starts each instance with fresh copies
     * of the default detectors and with the default Charsets and database.
     */
    private void init() {
        if (!Utility.isLicensed(Utility.Product.ENCODINGSLEUTH_TEXT))
            throw new IllegalStateException("EncodingSleuth is not licensed.");
        isTested = false;
        charsets = null;
        database = null;
        detectors.clear();
        for (Detector d : getDefaultDetectors())
            detectors.add(d.newCopy());
    }

    /** Sets the list of Charsets to test. This method may be called any time <i>before</i> the first call to getTestResults() and may
     * remove an explicit list of charsets being used by this object.
     * @exception IllegalStateException Thrown if getTestResults() has already been called.
     *
     * @param newCharsets List of charsets to use. This list is copied into this object. To
     *          change back to the default list of Charsets for this JVM, call this method
     *          with charsets == null.
     */
    public void setCharsets(Collection<Charset> newCharsets) {
        if (isTested)
            throw new IllegalStateException("getTextEncodings() has already been called on this instance.");
        if (newCharsets==null)
            charsets = null;
        else
            charsets = new Vector<Charset>(newCharsets);
    }

    public List<Detector> getDetectors() {
        return new Vector<Detector>(detectors);
    }

    public void addDetector(Detector d) {
        if (isTested)
            throw new IllegalStateException("testInput() has already been called.");
        if (d==null)
            throw new NullPointerException("d");
        if (detectors.contains(d))
            throw new IllegalArgumentException("The list alread contains detector d1 such that d1.equals(d).");

        detectors.add(d.newCopy());
    }

    public void removeDetector(Detector d) {
        if (isTested)
            throw new IllegalStateException("testInput() has already been called.");
        detectors.remove(d);
    }

    public void removeAllDetectors() {
        if (isTested)
            throw new IllegalStateException("testInput() has already been called.");
        detectors.clear();
    }

    public void defaultDetectors() {
        removeAllDetectors();
        for (Detector d : getDefaultDetectors())
            addDetector(d.newCopy());
    }

    // Gets the results of the test, performing that test if needed.
    public List<TDResult> getTestResults() throws IOException {
        // isTested is set even when test() throws, so the detector and Charset lists are locked
        // after the first attempt either way. A call after a failed attempt tries the test again
        // and so reports its error again.
        if (testResult==null)
            try {
                test();
            }
            finally {
                isTested = true;
            }

        return new Vector<TDResult>(testResult);
    }
    
    /**
     * Runs all trials over one forward pass of the input. Each round reads a block starting at the
     * smallest resume offset among the trials still running. Each trial then takes only the bytes
     * past its own resume offset.
     */
    private void test() throws IOException {
        List<Charset> csets = getCharsets();
        // Called here only for its side effect.
        getDatabase();

        if (csets.size()==0) // No use in continuing,
            throw new IllegalStateException("getCharsets().size()>0 required,");

        Vector<TrialDecoding> trials = new Vector<TrialDecoding>();
        for (Charset cs : csets)
            trials.add(new TrialDecoding(cs, getDetectors()));

        InputReader reader = null;

        try {
            reader = new InputReader();

            int blocksize = 10240;
            ByteBuffer bytes = ByteBuffer.allocate(blocksize);
            bytes.limit(0);

            boolean keepTesting = false;
            int start = 0;
            do {
                keepTesting = false;

                // Integer.MAX_VALUE means no trial still running asked for bytes.
                start = Integer.MAX_VALUE;
                for (TrialDecoding td : trials) {
                    Result answer = td.getFinalAnswer();
                    if (answer==null || answer.continueTrial()) {
                        keepTesting = true;
                        start = Math.min(start, td.getNextStart());
                    }
                }

                if (keepTesting && start != Integer.MAX_VALUE) {
                    bytes.clear();
                    reader.read(start, bytes);
                    bytes.flip();

                    // Process as many bytes as we can; getNextStart() reports where each trial wants to resume.
                    keepTesting = false;
                    for (TrialDecoding td : trials) {
                        Result answer = td.getFinalAnswer();
                        if (answer==null || answer.continueTrial()) {
                            keepTesting = true;
                            // Every trial that is still running gets the same block and the same
                            // start offset. processBytes skips whatever part of the block a trial
                            // has already consumed.
                            td.processBytes(start, bytes, reader.endOfInput());
                        }
                    }
                }
                else
                    break;
            } while (keepTesting && !reader.endOfInput());
        }
        finally {
            reader.close();
        }

        testResult = new TreeSet<TDResult>();
        for (TrialDecoding td : trials)
            testResult.add(new TDResult(td));
    }

    /**
     * Reads the input forward only, but it can replay the tail of the previous block. This is
     * needed because trials may resume at different offsets behind the furthest byte read.
     */
    private class InputReader {
        private long nextPos;
        private long bufStart;
        private boolean end;
        private byte[] buf;
        private ByteBuffer skip = null;

        public InputReader() {
            end = false;
            buf = new byte[0];
            bufStart = 0;
            nextPos = 0;
        }

        public boolean endOfInput() {
            return end;
        }

        /**
         * position may not be earlier than the start of the previous block. Example: the previous
         * read at 0 returned 100 bytes, so nextPos is 100. A read at 90 first copies the last 10
         * bytes saved in buf and then reads new bytes after them. A read at 120 first reads and
         * discards 20 bytes.
         */
        public int read(long position, ByteBuffer outBuf) throws IOException {
            if (position<bufStart)
                throw new IndexOutOfBoundsException(new StringBuilder("position must be >= ").append(bufStart).append(" (the position passed to the previous call).").toString());
            if (Math.abs(position - nextPos)>Integer.MAX_VALUE)
                throw new IllegalArgumentException(new StringBuilder("position must be less than Integer.MAX_VALUE before/after ").append(nextPos).toString());

            int skipBack = 0;
            int skipForward = 0;
            if (position>nextPos)
                skipForward = (int)(position-nextPos);
            else if (position < nextPos)
                skipBack = (int)(nextPos - position);
            
            int outBufStart = outBuf.position();
            // Copy back from buffer
            if (skipBack>0)
                outBuf.put(buf, buf.length - skipBack, skipBack);
            else
            // Skip forwards
            if (skipForward > 0) {
                // The skip buffer is kept and grown only when a larger skip is needed.
                if (skip==null || skip.capacity() < skipForward) {
                    if (skipForward > 10240)
                        System.out.println("Trying to skip " + skipForward + " bytes.");
                    skip = ByteBuffer.allocate(skipForward);
                }
                skip.clear();
                skip.limit(skipForward);
                // A read may return fewer bytes than asked before the end; only -1 is the end.
                for (int n = 0; n >= 0 && skip.hasRemaining(); )
                    if (fc != null)
                        n = fc.read(skip);
                    else
                    if (bc != null)
                        n = bc.read(skip);
                    else
                        throw new RuntimeException("Unknown input. This is a bug.");
                // A skip that could not be filled means the input ended.
                if (skip.remaining() > 0)
                    end = true;
            }

            // Read new bytes until outBuf is full or the input ends
            for (int n = 0; n >= 0 && outBuf.hasRemaining(); )
                if (fc!=null)
                    n = fc.read(outBuf);
                else
                if (bc!=null)
                    n = bc.read(outBuf);
                else
                    throw new RuntimeException("Unknown input. This is a bug.");

            // outBuf is left short only when the input has ended.
            if (outBuf.remaining()>0)
                end = true;

            int outLen = outBuf.position() - outBufStart;
            // A copy of this block is kept so that the next call can replay its tail. outBuf is
            // then rewound to where it started, so the caller sees the whole block.
            buf = new byte[outLen];
            bufStart = position;
            nextPos = position + outLen;
            outBuf.position(outBufStart);
            outBuf.get(buf);
            return outLen;
        }

        /**
         * fis is closed only when this object opened it. A channel passed in by the caller is
         * still closed.
         */
        public void close() throws IOException {
            if (fc != null)
                fc.close();
            if (bc != null)
                bc.close();
            if (fis != null && closeFis)
                fis.close();
        }
    }
}
