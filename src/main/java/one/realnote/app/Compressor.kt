/*
 * Turns float arrays into Base64 text of zlib-deflated bytes and back again, and extracts zip
 * archives into a single directory. compressFloats and decompressFloats are inverses of each
 * other: floats become big-endian bytes, then are deflated and Base64-encoded, and the reverse
 * steps undo this. The private deflate and inflate helpers drain their output through a 1 KB
 * buffer until the stream reports it is finished. unzip logs any exception and returns false
 * instead of throwing it.
 */
package one.realnote.app

import android.util.Base64
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.zip.Deflater
import java.util.zip.Inflater
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object Compressor {

    // deflate bytes with the best compression level
    private fun deflate(input: ByteArray): ByteArray {
        val compressor = Deflater()
        compressor.setLevel(Deflater.BEST_COMPRESSION)
        compressor.setInput(input)
        val output = ByteArrayOutputStream(input.size)

        // finish() must come before the loop, otherwise finished() never turns true and the loop
        // does not end.
        compressor.finish()

        val buf = ByteArray(1024)
        while (!compressor.finished()) {
            val count = compressor.deflate(buf)
            output.write(buf, 0, count)
        }
        output.close()

        val result = output.toByteArray()

        // Integer division, so inputs under 1024 bytes log as 0 Kb.
        AppLogger.instance.logInfo("Compression", "Original: ${input.size / 1024} Kb")
        AppLogger.instance.logInfo("Compression", "Compressed: ${result.size / 1024} Kb")
        return result
    }

    // inflate compressed bytes into bytes
    private fun inflate(input: ByteArray): ByteArray {
        val inflater = Inflater()
        inflater.setInput(input)

        val output = ByteArrayOutputStream(input.size)

        val buf = ByteArray(1024)
        // Runs until the end of the zlib stream is reached, collecting 1 KB at a time.
        while (!inflater.finished()) {
            val count = inflater.inflate(buf)
            output.write(buf, 0, count)
        }
        output.close()

        val result = output.toByteArray()
        AppLogger.instance.logInfo("Compression", "Original: ${input.size}")
        AppLogger.instance.logInfo("Compression", "Compressed: ${result.size}")
        return result
    }

    fun compressFloats(data: FloatArray): String {

        // Four bytes per float, so 3 floats take 12 bytes; ByteBuffer defaults to big-endian, the
        // same order decompressFloats reads back.
        val byteBuffer = ByteBuffer.allocate(data.size *  4)
        val floatBuffer = byteBuffer.asFloatBuffer()
        floatBuffer.put(data, 0,data.size)
        byteBuffer.rewind()

        // array() returns the whole backing array that the float view wrote through, whatever the
        // buffer position is.
        val byteArray =byteBuffer.array()


        val compressed = deflate(byteArray)
        // NO_WRAP yields a single line with no line breaks; decoding with DEFAULT accepts it.
        val resultBase64 = Base64.encodeToString(compressed,Base64.NO_WRAP)

        AppLogger.instance.logVerbose("Compression","compressFloat: ${data.size}(*4)   ${compressed.size} ${resultBase64.length}")

        return resultBase64
    }

    fun decompressFloats(encodedCompressedArray:String?):FloatArray {

        val bytes = Base64.decode(encodedCompressedArray,Base64.DEFAULT)
        val uncompressed = inflate(bytes)
        val byteBuffer = ByteBuffer.wrap(uncompressed);

        byteBuffer.rewind();

        val floatBuffer = byteBuffer.asFloatBuffer()
        // Trailing bytes that do not fill a whole float are dropped: 10 bytes give 2 floats.
        val array = FloatArray(uncompressed.size / 4)     // 4 bytes per float

        floatBuffer.get(array, 0, uncompressed.size / 4)
        return array
    }

    fun unzip(zipname: String,targetDirectory: String):Boolean {
        try {
            val fileInputStream =  FileInputStream(zipname);
            val zipInputStream =  ZipInputStream(BufferedInputStream(fileInputStream));

            val buffer = ByteArray(1024)
            var ze: ZipEntry?;

            while (true) {

                // nextEntry returns null once the archive has no more entries.
                val n = zipInputStream.nextEntry
                ze = n

                if (ze == null) break;

               val filename = ze.name

                if( ze.isDirectory) {
                    continue
                }

                // entries are extracted flat, without their directories
                val fo = FileOutputStream(targetDirectory+"/"+filename.substringAfterLast("/"))
                // Copies the entry until read returns -1 at its end; entries with the same file
                // name in different folders land on the same path, and the later one overwrites
                // the earlier.
                while (true) {
                    val len = zipInputStream.read(buffer)

                    if (len == -1) break;

                    fo.write(buffer, 0, len)

                }
                fo.close()
                // Closes the current entry before the next nextEntry call.
                zipInputStream.closeEntry()
            }

            zipInputStream.close();

            return true;

        } catch ( e:Exception) {
            // Any failure, including a missing zip file, ends up here and leads to returning
            // false.
            AppLogger.instance.logWarning("Compression","Error unzipping file with name: "+zipname)
            Util.logException(e)
        }

        return false
    }
}
