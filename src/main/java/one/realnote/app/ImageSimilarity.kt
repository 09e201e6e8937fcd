/*
 * Turns a bitmap into a three-level float array from the shared recognition model and compares two
 * such arrays. extractFeatures scales the image to 114 by 114, runs AiDetections.model and returns
 * a deep copy of the result; on any exception it logs and returns null. The arrays are read as
 * width by height by channel. cosineSimilarity first sums each channel over all positions and then
 * compares those per-channel sums. normalizedDotProduct compares every element and needs norms
 * from l2Norm computed beforehand. Both comparisons log and return -1 when an input is null.
 */
package one.realnote.app

import android.graphics.Bitmap
import android.graphics.Matrix

import kotlin.math.sqrt

class ImageSimilarity {
    companion object {
        /**
         * Sizes every row and cell from alex[0] and alex[0][0], then copies element by element, so
         * it assumes a rectangular array. An empty outer array yields an empty copy without
         * touching alex[0]. The result shares no arrays with the input.
         */
        private fun deepCopy(alex: Array<Array<FloatArray>>?): Array<Array<FloatArray>>? {
            if (alex == null)
                return null
            val result = Array(alex.size) { arrayOf<FloatArray>() }
            for (i in result.indices) {
                result[i] = Array(alex[0].size) { FloatArray(0) }
                for (j in result[i].indices) {
                    result[i][j] = FloatArray(alex[0][0].size)
                }
            }
            for (i in alex.indices) {
                for (j in alex[i].indices) {
                    for (k in alex[i][j].indices) {
                        result[i][j][k] = alex[i][j][k]
                    }
                }
            }
            return result
        }
        fun extractFeatures(bmp: Bitmap): Array<Array<FloatArray>>? {
            try {
                val pictureWidth = bmp.width
                val pictureHeight = bmp.height

                val matrix = Matrix()

                val scaleResolution = 114.0f

                // Separate x and y factors stretch any source to exactly 114 by 114, ignoring
                // aspect ratio; e.g. 1140x570 gives factors 0.1 and 0.2. Filtering is off in
                // createBitmap.
                matrix.postScale(scaleResolution / pictureWidth.toFloat(), scaleResolution / pictureHeight.toFloat())
                val resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, pictureWidth, pictureHeight, matrix, false)

                val alex = AiDetections.model.recognizeImage(resizedBitmap)
                // The resized bitmap cannot be used after this; a source already 114x114 comes back
                // as itself and stays the caller's.
                if (resizedBitmap !== bmp) resizedBitmap.recycle()
                // Copying keeps the returned arrays separate from the ones the model returned.
                return deepCopy(alex)

            } catch (ex: Exception) {
                Util.instance.logException(ex)
            }

            return null
        }
        /**
         * Each channel i becomes one number, the sum over all width and height positions, and the
         * cosine of the two vectors of channel sums is returned. E.g. channel sums (3, 4) and (6,
         * 8) give 50 / (5 * 10) = 1. All sizes come from alex1, so alex2 must be at least as
         * large. If every sum of one input is zero, the result is NaN, not -1.
         */
        fun cosineSimilarity(alex1: Array<Array<FloatArray>>?, alex2: Array<Array<FloatArray>>?): Float {
            var similarity = -1f
            if (alex1 == null || alex2 == null)
                Util.instance.logMessage("alex1 == null || alex2 == null")
            else {
                val epWidth = alex1.size
                val epHeight = alex1[0].size
                val epCount = alex1[0][0].size
                var sumVectorProduct = 0f
                var sumVector1Square = 0f
                var sumVector2Square = 0f
                var i = 0
                while (i < epCount) {
                    //extracts one filter plane values
                    var filterPlane1Sum = 0f
                    var filterPlane2Sum = 0f
                    var j = 0
                    while (j < epWidth) {
                        val alex1j = alex1[j]
                        val alex2j = alex2[j]
                        var k = 0
                        while (k < epHeight) {
                            val alex1jk = alex1j[k]
                            val alex2jk = alex2j[k]
                            filterPlane1Sum += alex1jk[i]
                            filterPlane2Sum += alex2jk[i]
                            k++
                        }
                        j++
                    }

                    // multiplies vectors
                    sumVectorProduct += filterPlane1Sum * filterPlane2Sum
                    // the square of the vectors
                    sumVector1Square += filterPlane1Sum * filterPlane1Sum
                    sumVector2Square += filterPlane2Sum * filterPlane2Sum
                    i++
                }

                // The sums stay Float; they are widened to Double only for the square roots, and
                // the product is narrowed back before dividing.
                similarity = sumVectorProduct / (sqrt(sumVector1Square.toDouble()) * sqrt(sumVector2Square.toDouble())).toFloat()
            }

            return similarity
        }

        /**
         * Divides the full element-wise dot product by norm1 * norm2. When the norms come from
         * l2Norm of the same arrays, this equals the cosine of the two flattened arrays, so unlike
         * cosineSimilarity the spatial layout counts. A null array or a NaN norm is logged and
         * gives -1. A zero norm is not checked, and the division then gives an infinite or NaN
         * result.
         */
        fun normalizedDotProduct(alex1: Array<Array<FloatArray>>?, norm1: Double, alex2: Array<Array<FloatArray>>?, norm2: Double): Float {
            var similarity = -1f
            if (alex1 == null || alex2 == null)
                Util.instance.logMessage("alex1 == null || alex2 == null")
            else if (norm1.isNaN() || norm2.isNaN())
                Util.instance.logMessage("norm1.isNaN() || norm2.isNaN()")
            else {
                val epWidth = alex1.size
                val epHeight = alex1[0].size
                val epCount = alex1[0][0].size
                var sumVectorProduct = 0f
                var i = 0
                while (i < epCount) {
                    //extracts one filter plane values
                    var j = 0
                    while (j < epWidth) {
                        val alex1j = alex1[j]
                        val alex2j = alex2[j]
                        var k = 0
                        while (k < epHeight) {
                            val alex1jk = alex1j[k]
                            val alex2jk = alex2j[k]
                            val s1 = alex1jk[i]
                            val s2 = alex2jk[i]
                            sumVectorProduct += s1 * s2
                            k++
                        }
                        j++
                    }

                    i++
                }

                similarity = sumVectorProduct / (norm1 * norm2).toFloat()
            }

            return similarity
        }

        /**
         * Square root of the sum of squares of all elements, accumulated in Float and widened to
         * Double only at the end. An empty outer or middle array throws on the [0] lookups.
         */
        fun l2Norm(alex: Array<Array<FloatArray>>): Double {
            val epWidth = alex.size
            val epHeight = alex[0].size
            val epCount = alex[0][0].size
            var sum = 0f
            for (i in 0 until epCount) {
                for (j in 0 until epWidth) {
                    for (k in 0 until epHeight) {
                        val value = alex[j][k][i]
                        sum += value * value
                    }
                }
            }

            return sqrt(sum.toDouble())
        }
    }
}
