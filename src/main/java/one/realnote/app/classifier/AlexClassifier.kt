/*
 * Runs a TensorFlow Lite model loaded from assets on a 114×114 RGB bitmap and returns a 5×5×384
 * float array. Instances come only from create, which memory-maps the model, builds an interpreter
 * with NNAPI off, fp16 allowed and half the processors as threads, and sizes the buffers.
 * recognizeImage packs pixels into the input buffer, runs the interpreter and copies the output
 * buffer into an array. That array is reused on every call, so a result a caller keeps is
 * overwritten by the next call. Calls lock on the interpreter, so the shared buffers are not
 * filled concurrently.
 */
package one.realnote.app.classifier

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.os.Trace
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import one.realnote.app.AppLogger
import one.realnote.app.PerfTimer
import one.realnote.app.Util
import org.tensorflow.lite.Interpreter

class AlexClassifier private constructor()
{
    /** A ByteBuffer to hold image data, to be feed into Tensorflow Lite as inputs.  */
    private var inputBuffer: ByteBuffer? = null

    /**
     * Holds 38400 bytes, which is 5 × 5 × 384 floats at 4 bytes each.
     */
    private var outputBuffer: ByteBuffer? = null

    /** Model output, copied out of the output buffer (5 x 5 x 384). */
    private lateinit var outputVector: Array<Array<FloatArray>>

    /** Contains the input values. */
    private lateinit var intValues: IntArray

    private var interpreter: Interpreter? = null

    /** Whether the model takes byte input instead of float input. */
    private var quantized: Boolean = false

    /* the width/height of the input image */
    private val inputSize = 114

    /**
     * The bitmap must be exactly 114×114. A larger one overflows intValues, and any other width
     * breaks the row indexing below, which assumes a stride of 114.
     */
    fun recognizeImage(bitmap: Bitmap): Array<Array<FloatArray>>
    {
        synchronized(this.interpreter!!)
        {
            recognizeTrace.start()
            Trace.beginSection("recognizeImage")
            Trace.beginSection("preprocessBitmap")
            bitmap.getPixels(intValues, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            // Rewinding makes each call write the input from position 0.
            inputBuffer!!.rewind()

            for (i in 0 until inputSize)
            {
                for (j in 0 until inputSize)
                {
                    // The pixel is a packed ARGB int: red is in bits 16–23, green in bits 8–15 and
                    // blue in bits 0–7, and alpha is dropped.
                    val pixelValue = intValues[i * inputSize + j]

                    if (quantized)
                    {
                        // Quantized model
                        inputBuffer!!.put((pixelValue shr 16 and 0xFF).toByte())
                        inputBuffer!!.put((pixelValue shr 8 and 0xFF).toByte())
                        inputBuffer!!.put((pixelValue and 0xFF).toByte())
                    }
                    else
                    { // Float model
                        /**R***/
                        this.inputBuffer!!.putFloat((pixelValue shr 16 and 0xFF) - 104.0f)
                        /**G***/
                        this.inputBuffer!!.putFloat((pixelValue shr 8 and 0xFF) - 117.0f)
                        /**B**/
                        this.inputBuffer!!.putFloat((pixelValue and 0xFF) - 124.0f)
                    }
                }
            }
            Trace.endSection()
            // Run the inference call.
            Trace.beginSection("feed")
            feedTrace.start()
            // Rewinding makes the interpreter write its output from the start of the buffer.
            outputBuffer!!.rewind()
            feedTrace.stop()
            Trace.endSection()
            Trace.beginSection("run")
            runTrace.start()
            this.interpreter!!.run(inputBuffer, outputBuffer)
            runTrace.stop()
            Trace.endSection()
            // Copy the output buffer into the output vector.
            outputBuffer!!.rewind()

            // Reads 9600 floats in i, j, k order into the shared array.
            for (i in 0..4)
            {
                for (j in 0..4)
                {
                    for (k in 0..383)
                    {
                        outputVector[i][j][k] = outputBuffer!!.getFloat()
                    }
                }
            }
            Trace.endSection()
            recognizeTrace.stop()
            return this.outputVector
        }
    }

    companion object Factory
    {
        // Integer division: 8 processors give 4 threads.
        private val threadCount = Runtime.getRuntime().availableProcessors() / 2

        private val feedTrace: PerfTimer = PerfTimer.create("Detect", "Alex.Feed", String::class.java)
        private val runTrace: PerfTimer = PerfTimer.create("Detect", "Alex.Run", String::class.java)

        private val recognizeTrace: PerfTimer = PerfTimer.create("Detect", "Alex", String::class.java)

        /** Memory-map the model file in Assets. */
        @Throws(IOException::class)
        private fun loadModelFile(assetManager: AssetManager): MappedByteBuffer?
        {
            // openFd only works on assets stored uncompressed in the package.
            val fileDescriptor = assetManager.openFd("tf/smaller_alex_lite.tflite")
            val inputStream = FileInputStream(fileDescriptor.getFileDescriptor())
            val fileChannel = inputStream.getChannel()
            // The asset sits inside the package file, so only its offset and declared length are
            // mapped.
            val startOffset = fileDescriptor.getStartOffset()
            val declaredLength = fileDescriptor.getDeclaredLength()

            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength)
        }

        fun create(assetManager: AssetManager, quantized: Boolean): AlexClassifier
        {
            AppLogger.instance.logInfo("TFLiteAPIAlex", "created")
            val classifier = AlexClassifier()
            // Any load failure is logged and rethrown as a RuntimeException, so create never
            // returns an instance without an interpreter.
            try
            {
                val options = Interpreter.Options()
                options.setUseNNAPI(false)

                options.setAllowFp16PrecisionForFp32(true)
                options.setNumThreads(threadCount)
                val model = loadModelFile(assetManager)!!
                classifier.interpreter = Interpreter(model, options)
            }
            catch (e: Exception)
            {
                Util.instance.logException(e)
                throw RuntimeException(e)
            }

            classifier.quantized = quantized
            // The input takes 114 × 114 × 3 × 4 = 155952 bytes for a float model and 38988 bytes
            // for a quantized one.
            val numBytesPerChannel = if (!quantized) 4 else 1 // Floating point
            classifier.inputBuffer = ByteBuffer.allocateDirect(1 * classifier.inputSize * classifier.inputSize * 3 * numBytesPerChannel)
            classifier.inputBuffer!!.order(ByteOrder.nativeOrder())
            classifier.outputBuffer = ByteBuffer.allocateDirect(38400)
            classifier.outputBuffer!!.order(ByteOrder.nativeOrder())
            classifier.intValues = IntArray(classifier.inputSize * classifier.inputSize)
            // The output array is allocated once here and filled in place on every call.
            classifier.outputVector = Array(5) { Array(5) { FloatArray(384) } }
            return classifier
        }

    }
}
