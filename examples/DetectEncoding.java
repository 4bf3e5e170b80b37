import com.minezo.encodingsleuth.EncodingSleuth;
import com.minezo.encodingsleuth.EncodingSleuth.TDResult;

import java.io.File;

/**
 * Prints the trial decodings of a file, best first: charset, score and final answer.
 * Run: java -cp target/encodingsleuth-1.0.jar examples/DetectEncoding.java FILE
 */
public class DetectEncoding {

    public static void main(String[] args) throws Exception {
        // The file path is the only argument; with none, args[0] throws
        // ArrayIndexOutOfBoundsException.
        EncodingSleuth sleuth = new EncodingSleuth(new File(args[0]));
        // Results come ranked best first, so the first line printed is the likeliest charset.
        for (TDResult r : sleuth.getTestResults())
            System.out.println(r.getCharset().name() + "\t" + r.getScore() + "\t" + r.getFinalAnswer());
    }
}
