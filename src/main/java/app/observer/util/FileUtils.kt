package app.observer.util

import android.content.Context
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.charset.Charset

fun resourceFile(obj: Any, fileName: String): File =
    File(obj.javaClass.classLoader!!.getResource(fileName).path)

/**
 * Opens asset and copies it in cache directory
 *
 * @param context the context used to open the asset
 * @param fileName the name of the asset to open
 *
 * @throws IOException an error occurred opening the file
 */
fun copyAssetToCache(context: Context, fileName: String): File {
    // The copy keeps the asset name, and an existing cached file is overwritten.
    val cacheDirectory = File(context.cacheDir, fileName)

    try {
        context.assets.open(fileName).use { asset ->
            cacheDirectory.outputStream().use { fileOut -> asset.copyTo(fileOut) }
        }
    } catch (e: IOException) {
        throw IOException("Could not open file", e)
    }

    return cacheDirectory
}


/**
 * Reads a [File] contents in a [String]
 * @param encoding The charset.
 * @return A [String].
 */
@Throws(IOException::class)
fun File.readText(encoding: Charset): String {
    DataInputStream(BufferedInputStream(FileInputStream(this))).use { inputStream ->
        // The buffer is sized from the length read now; readFully throws EOFException if the file
        // is shorter.
        val byteData = ByteArray(this.length().toInt())
        inputStream.readFully(byteData)
        return String(byteData, encoding)
    }
}
