/*
 * Exercises small helpers for Gson, files, resources, assets, maps and ratios under Robolectric.
 * Each test groups a normal result with its edge cases, so that empty, missing and malformed
 * inputs are checked next to the working case.
 */
package app.observer.util

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.privator.core_av.startSdk
import java.io.File
import java.io.IOException
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    data class Point(val x: Int = 0, val name: String? = null)

    /**
     * Each test instance gets its own temporary directory; file() writes the given text into a
     * fresh .json file there and returns that file.
     */
    private val dir = Files.createTempDirectory("utils").toFile()
    private fun file(text: String) = File.createTempFile("data", ".json", dir).apply { writeText(text) }

    @Test
    fun gsonReadsFilesAndUnescapedJsonAndWritesThroughTheCoresGson() {
        val gson = Gson()
        assertEquals(Point(2, "b"), gson.fromJsonFile(file("""{"x":2,"name":"b"}"""), Point::class.java))
        assertEquals(5, gson.fromJsonFile(file("5"), Int::class.javaPrimitiveType!!))
        // An empty file yields null, while a truncated object throws JsonSyntaxException.
        assertNull(gson.fromJsonFile(file(""), Point::class.java))
        assertThrows(JsonSyntaxException::class.java) { gson.fromJsonFile(file("{x:"), Point::class.java) }

        // The input is a JSON object wrapped in quotes with its inner quotes escaped; the helper
        // must remove one level of escaping before parsing.
        assertEquals(Point(3, "c"), gson.fromUnescapedJson("""\"{\"x\":3,\"name\":\"c\"}\"""", Point::class.java))
        // Escapes inside values keep their meaning.
        assertEquals(Point(3, "a\nb \"c\""), gson.fromUnescapedJson("""\"{\"x\":3,\"name\":\"a\\nb \\\"c\\\"\"}\"""", Point::class.java))
        // An empty string throws NullPointerException, whereas the empty file above yields null.
        assertThrows(NullPointerException::class.java) { gson.fromUnescapedJson("", Point::class.java) }

        // toJSON writes through the SDK's Gson, so the SDK is started first; the result is an
        // org.json object that is read back by key.
        startSdk()
        val json = gson.toJSON(Point(4, "d"))
        assertEquals(listOf(4, "d"), listOf(json.getInt("x"), json.getString("name")))
    }

    @Test
    fun filesResourcesAndAssets() {
        val text = "città ✓"
        val read = file(text)
        assertEquals(text, read.readText(Charsets.UTF_8))
        // The file is closed once read.
        assertFalse(File("/proc/self/fd").listFiles()!!.any { runCatching { it.canonicalPath == read.canonicalPath }.getOrDefault(false) })
        assertThrows(IOException::class.java) { File(dir, "none").readText(Charsets.UTF_8) }
        assertTrue("sdk=" in resourceFile(this, "robolectric.properties").readText(Charsets.UTF_8))

        // A missing asset surfaces as an IOException with a fixed message, and that exception
        // wraps the underlying IOException as its cause.
        val missing = assertThrows(IOException::class.java) { copyAssetToCache(RuntimeEnvironment.getApplication(), "none.json") }
        assertEquals("Could not open file", missing.message)
        assertTrue(missing.cause is IOException)
    }

    @Test
    fun firstEntryOrNullAndRatio() {
        val map = linkedMapOf("a" to 1, "b" to 2, "c" to 2)
        // The linked map keeps insertion order, so of the two entries with value 2, the first one
        // inserted, b, is returned.
        assertEquals("b", map.firstEntryOrNull { it == 2 }?.key)
        assertNull(map.firstEntryOrNull { it > 2 })
        assertNull(emptyMap<String, Int>().firstEntryOrNull { true })

        // ratio divides as doubles, so no case throws: 1 and 4 give 0.25, 1 and 0 give positive
        // infinity, and 0 and 0 give NaN.
        assertEquals(listOf(0.25, Double.POSITIVE_INFINITY), listOf(ratio(1, 4), ratio(1, 0)))
        assertTrue(ratio(0, 0).isNaN())
    }
}
