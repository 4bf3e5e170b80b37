package com.minezo.encodingsleuth.text;

import com.minezo.encodingsleuth.EncodingSleuth;

/**
 * TDScorers can be used to compare TDResults by score.
 */
public interface TDScorer {

    /**
     * A score that is high when the TDResult is from a good candidate file
     * @return
     */
    double getScore(EncodingSleuth.TDResult fromTD);

}
