package app.capture.permission

import androidx.annotation.FloatRange
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * Searches widths in steps of 16 with heights rounded to multiples of 16. Each candidate is scored
 * by how far its geometric side sqrt(w*h) lies from referenceAreaSize (960 for 720x1280). Lying
 * 10% above costs 10 and 10% below costs 30 with the default weights. Black-band rows and cut rows
 * are added to that score.
 */
class ResolutionScorer(

        /** The reference width for aspect ratio sizes calculation */
        val width: Int = 720,

        /** The reference height for aspect ratio sizes calculation */
        val height: Int = 1280,

        /** Score weights */
        private val weight: ScoreWeight = ScoreWeight(1f, 3f, 10f, 30f)
) {

    /** @return the reference area of the screen capture frame dimension */
    private val referenceAreaSize = sqrt(width.toFloat() * height)

    /** @return true if possible scale up keeping the reference vs actual scaling factor */
    private fun canScaleUp(w: Int, h: Int, score: Float) = referenceAreaSize * (1 + score / weight.positiveScaleFactor) >= sqrt(w.toFloat() * h)

    /** @return true if possible scale down keeping the reference vs actual scaling factor */
    private fun canScaleDown(w: Int, h: Int, score: Float) = referenceAreaSize * (1 - score / weight.negativeScaleFactor) <= sqrt(w.toFloat() * h)

    /** return a score of goodness for this surface look preserving resolution and loosing pixels */
    private fun totalScore(width: Float, height: Float, actualHeight: Int) = aspectPenalty(sqrt(width * actualHeight)) + blackPixelPenalty(height, actualHeight)

    /** return a score of goodness for this surface look preserving screen entire frame and loosing resolution */
    private fun totalScoreCropped(width: Float, height: Float, actualHeight: Int) = aspectPenalty(sqrt(width * actualHeight)) + cutPixelPenalty(height, actualHeight)

    /** return a score of goodness for the black band */
    private fun blackPixelPenalty(idealHeight: Float, actualHeight: Int) = ((actualHeight - idealHeight) / actualHeight) * 100f * weight.blackPixelFactor

    /** return a score of goodness for the cut pixels */
    private fun cutPixelPenalty(idealHeight: Float, actualHeight: Int) = ((idealHeight - actualHeight) / actualHeight) * 100f * weight.cutPixelFactor

    /** return a score of goodness for resolution and input surface size matching */
    private fun aspectPenalty(idealHeight: Float): Float = if (idealHeight > referenceAreaSize) ((idealHeight - referenceAreaSize) / referenceAreaSize) * 100 * weight.positiveScaleFactor else ((referenceAreaSize - idealHeight) / referenceAreaSize) * 100 * weight.negativeScaleFactor

    /** round up the given value to the nearest frame quality step */
    private fun roundUp(value: Float, step: Int): Int = ceil(value / step).toInt() * step

    /** round down the given value to the nearest frame quality step */
    private fun roundDown(value: Float, step: Int): Int = floor(value / step).toInt() * step

    /**
     * Find better resolution for the given source frame provider
     *
     * @return [Resolution] best resolution found
     */
    fun findBestResolution(originWidth: Int, originHeight: Int): Resolution {
        // One best score is shared by both passes. Comparisons are strict, so on a tie the earlier
        // candidate is kept.
        var bestScoreUp = Float.MAX_VALUE

        // This value is returned only if no candidate scores below Float.MAX_VALUE.
        var bestResolution = Resolution(originWidth, originHeight)
        // Floors the reference width to a multiple of 16, for example 700 becomes 688.
        val widthStart = (width / 16) * 16 // this get a maximum width starting from the reference width
        val originRatio = originWidth / originHeight.toFloat() // compute the surface ratio

        var w = widthStart
        // A do-while always scores the first candidate, even when widthStart exceeds originWidth.
        do {
            val h = w / originRatio

            // With h = 1559.9 this gives 1568, and roundDown gives 1552.
            val finalHeightUp = roundUp(h, 16) // enlarging frame source
            val finalHeightDown = roundDown(h, 16) // shrinking frame source

            // Extra rows become black bands. For h = 1559.9 rounded up to 1568 the band penalty is
            // 8.1/1568*100*10 ≈ 5.2.
            val scoreUp = totalScore(w.toFloat(), h, finalHeightUp) // total score enlarging frame source
            // Cut rows weigh 30 against 10 for black rows. Rounding down to 1552 gives
            // 7.9/1552*100*30 ≈ 15.3.
            val scoreDown = totalScoreCropped(w.toFloat(), h, finalHeightDown) // total score shrinking frame source

            if (scoreUp < bestScoreUp) {
                bestScoreUp = scoreUp
                bestResolution = Resolution(w, finalHeightUp)
            }

            if (scoreDown < bestScoreUp) {
                bestScoreUp = scoreDown
                bestResolution = Resolution(w, finalHeightDown)
            }

            // The pass continues while the new w fits originWidth and this h fits originHeight.
            // The geometric side of the new w with this rounded-down height must also stay within
            // referenceAreaSize*(1 + best/positiveScaleFactor).
            w += 16
            // No reason to look past a valid max dimension found in the surface that will force dispatching too much scaling
        } while (w <= originWidth && h <= originHeight && canScaleUp(w, finalHeightDown, bestScoreUp))

        // The second pass restarts at widthStart. Rescoring it cannot replace the best because
        // comparisons are strict.
        w = widthStart
        do {
            val h = w / originRatio

            val finalHeightUp = roundUp(h, 16) // enlarging frame source
            val finalHeightDown = roundDown(h, 16) // shrinking frame source

            val scoreUp = totalScore(w.toFloat(), h, finalHeightUp) // total score enlarging frame source
            val scoreDown = totalScoreCropped(w.toFloat(), h, finalHeightDown) // total score shrinking frame source

            if (scoreUp < bestScoreUp) {
                bestScoreUp = scoreUp
                bestResolution = Resolution(w, finalHeightUp)
            }

            if (scoreDown < bestScoreUp) {
                bestScoreUp = scoreDown
                bestResolution = Resolution(w, finalHeightDown)
            }

            // The pass stops below 16, or once the side falls under referenceAreaSize*(1 -
            // best/negativeScaleFactor).
            w -= 16
            // No reason to look past a valid min dimension found in the surface that will force dispatching too much scaling
        } while (w >= 16 && canScaleDown(w, finalHeightUp, bestScoreUp))
        return bestResolution
    }

    /**
     * Find better resolution for the given source frame provider start from the smallest screen source capture resolution
     * (maximizing rank ratio between preserving aspect ratio or keep full frame)
     *
     * @return [Resolution] best resolution found
     */
    fun findBestResolutionFromMin(originWidth: Int, originHeight: Int): Resolution {
        var bestScoreUp = Float.MAX_VALUE

        var bestResolution = Resolution(originWidth, originHeight)
        val originRatio = originWidth / originHeight.toFloat()

        // Unlike findBestResolution, every width from 16 upward is scored with no score-based
        // pruning.
        var w = 16
        do {
            val h = w / originRatio

            val finalHeightUp = roundUp(h, 16) // enlarging frame source
            val finalHeightDown = roundDown(h, 16) // shrinking frame source

            val score = totalScore(w.toFloat(), h, finalHeightUp) // total score enlarging frame source
            val scoreDown = totalScoreCropped(w.toFloat(), h, finalHeightDown) // total score shrinking frame source

            if (score < bestScoreUp) {
                bestScoreUp = score
                bestResolution = Resolution(w, finalHeightUp)
            }

            if (scoreDown < bestScoreUp) {
                bestScoreUp = scoreDown
                bestResolution = Resolution(w, finalHeightDown)
            }

            w += 16
        } while (w <= originWidth && h <= originHeight)
        return bestResolution
    }

    /**
     * Score weight helper
     *
     * @property positiveScaleFactor the weight for derivation from reference ratio on the positive scale (bigger surface)
     * @property negativeScaleFactor the weight for derivation from reference ratio on the negative scale (smaller surface)
     * @property blackPixelFactor the weight for derivation from priority to keep black band minimal
     * @property cutPixelFactor the weight for derivation from priority to keep cut pixels minimal
     */
    data class ScoreWeight(
            @FloatRange(from = 0.0, to = 100.0) val positiveScaleFactor: Float,
            @FloatRange(from = 0.0, to = 100.0) val negativeScaleFactor: Float,
            @FloatRange(from = 0.0, to = 100.0) val blackPixelFactor: Float,
            @FloatRange(from = 0.0, to = 100.0) val cutPixelFactor: Float)

    /**
     * Video dimension helper
     *
     * @property width the video width
     * @property height the video height
     */
    data class Resolution(val width: Int, val height: Int) {
        /** @return the ratio of this dimension */
        var aspectRatio: Float = width.toFloat() / height
    }
}
