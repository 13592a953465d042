/*
 * Drives the Rime engine module over the calls JS would make, against the module instance that the
 * keyboard's React host created. Each test starts the keyboard in start(), gets the module from
 * the React context, and passes each call a TestPromise. The module resolves a map holding code,
 * message and data, and the helpers read that map. Results from librime are checked with the
 * bundled mini_pinyin and typeless_empty schemas. Events are read from the React context through
 * host.events after addListener has been called.
 */
package com.quadatec.mobile.keyboard

import android.content.Context
import app.rime.RimeEngine
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.quadatec.mobile.keyboard.Bridges.RimeEngineModule.RimeEngineModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import testing.KeyboardHost
import testing.TestPromise
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The Rime engine through the module the keyboard's React host created, on Debian's librime. */
@RunWith(RobolectricTestRunner::class)
class RimeEngineModuleTest {
    /**
     * Set again before each test, so no state carries over except the engine inside the process.
     */
    private lateinit var host: KeyboardHost
    private lateinit var rime: RimeEngineModule

    @Before
    fun start() {
        // show() runs the whole start sequence and idles the main looper, so the React context and
        // its native modules exist before module() is called.
        host = KeyboardHost().show()
        // This fails with a NullPointerException if the React host created no RimeEngineModule.
        rime = host.module(RimeEngineModule::class.java)
    }

    // The engine is one per process: every test leaves it released.
    @After
    fun stop() = rime.destroy(TestPromise())

    /**
     * Reads the promise as soon as the block returns, so it works only when the module settles
     * before returning. A rejection leaves the value null, and the cast to a map then fails.
     */
    private fun call(block: (TestPromise) -> Unit): ReadableMap = TestPromise().also(block).map

    private fun init(): ReadableMap = call {
        // The page size of 5 is what pagesCandidates relies on: the first page holds indices 0 to
        // 4 and the second page starts at 5.
        rime.initialize(Arguments.makeNativeMap(mapOf("schemaIds" to listOf("mini_pinyin"), "candidatePageSize" to 5)), it)
    }

    private fun session(): Double {
        // Session ids come back as doubles because JS numbers cross the bridge as doubles.
        assertTrue(init().getBoolean("data"))
        return call { rime.createSession(it) }.getDouble("data")
    }

    /**
     * toArrayList turns each candidate into a plain Map, so a field is read by its key. A key that
     * is absent gives null.
     */
    private fun texts(data: ReadableMap, key: String = "text"): List<Any?> =
        data.getArray("candidates")!!.toArrayList().map { (it as Map<*, *>)[key] }

    @Test
    fun initializesAndDestroysWithEvents() {
        // An engine that is not initialized is reported as a resolved map with code -1 and a
        // message, not as a rejection.
        val early = call { rime.createSession(it) }
        assertEquals(-1, early.getInt("code"))
        assertEquals("Engine not initialized", early.getString("message"))
        // Only events emitted after this call are recorded (see secondStartKeepsCompiledData).
        rime.addListener("rime_engine_event")
        assertTrue(init().getBoolean("data"))
        assertTrue(call { rime.destroy(it) }.getBoolean("data"))
        // destroy and finalize each emit "destroyed", which is why that action appears twice in
        // the list below.
        assertTrue(call { rime.finalize(it) }.getBoolean("data"))
        val events = host.events("rime_engine_event").map { it as ReadableMap }
        assertEquals(listOf("initialized", "destroyed", "destroyed"), events.map { it.getString("action") })
        assertTrue(events[0].getMap("params")!!.getBoolean("initialized"))
    }

    @Test
    fun createsAndEndsSessions() {
        val id = session()
        assertTrue(id > 0)
        assertEquals("mini_pinyin", call { rime.getStatus(id, it) }.getMap("data")!!.getString("schemaId"))
        val started = call { rime.startSession(it) }.getMap("data")!!.getDouble("sessionId")
        assertTrue(started != id)
        // A session id that was already destroyed gives false rather than an error.
        assertTrue(call { rime.destroySession(id, it) }.getBoolean("data"))
        assertFalse(call { rime.destroySession(id, it) }.getBoolean("data"))
        // endSession reports its result as a removed flag inside a map, unlike destroySession,
        // which resolves a plain boolean.
        assertTrue(call { rime.endSession(started, it) }.getMap("data")!!.getBoolean("removed"))
    }

    @Test
    fun typesPinyin() {
        val id = session()
        val typed = call { rime.setInput(id, "nihao", it) }.getMap("data")!!
        assertEquals("nihao", typed.getString("input"))
        // The preedit splits the input into syllables with spaces, and the composition is the text
        // of the first candidate.
        assertEquals("ni hao", typed.getString("preedit"))
        assertEquals("你好", typed.getString("composition"))
        assertEquals("你好", texts(typed)[0])
        assertEquals("ni hao", texts(typed, "comment")[0])
        assertEquals(0, typed.getInt("highlightedIndex"))
        assertTrue(typed.getBoolean("isComposing"))
        // Any string longer than one character is refused with a message.
        val two = call { rime.processChar(id, "ab", it) }
        assertEquals("char must be a single character", two.getString("message"))
        // Backspace drops the last letter: "nihao" becomes "niha".
        assertEquals("niha", call { rime.processBackspace(id, it) }.getMap("data")!!.getString("input"))
        assertFalse(call { rime.processEscape(id, it) }.getMap("data")!!.getBoolean("isComposing"))
        rime.processChar(id, "w", TestPromise())
        // The key code for 'o' is 111 and is passed as a double, with 0.0 as the modifiers. After
        // the "w" above, the input becomes "wo".
        assertEquals("wo", call { rime.processKeyCode(id, 'o'.code.toDouble(), 0.0, it) }.getMap("data")!!.getString("input"))
        // Space commits the highlighted candidate, the first one, which is "我" for "wo".
        assertEquals("我", call { rime.processSpace(id, it) }.getMap("data")!!.getString("commit"))
        rime.setInput(id, "ni", TestPromise())
        // Return commits the raw input "ni" rather than a candidate.
        assertEquals("ni", call { rime.processReturn(id, it) }.getMap("data")!!.getString("commit"))
    }

    @Test
    fun pagesCandidates() {
        val id = session()
        rime.setInput(id, "ni", TestPromise())
        // getContext with a page size of 5 lists the same candidates as the first page that
        // getCandidates returns.
        val context = call { rime.getContext(id, 5.0, it) }.getMap("data")!!
        val first = call { rime.getCandidates(id, 0.0, 5.0, it) }.getMap("data")!!
        // The arguments are an offset and a count. The second page holds indices 5 and 6 and has
        // no more, so "ni" has seven candidates in this schema.
        val second = call { rime.getCandidates(id, 5.0, 5.0, it) }.getMap("data")!!
        assertEquals(texts(first), texts(context))
        assertTrue(first.getBoolean("hasMore"))
        // The index is the candidate's absolute position, not its position within the page.
        assertEquals(listOf(5, 6), texts(second, "index"))
        assertFalse(second.getBoolean("hasMore"))
        // pageDown moves from the first page to the second, and the following pageUp returns to
        // the first, so these two calls must stay in this order.
        assertEquals(texts(second), texts(call { rime.pageDown(id, it) }.getMap("data")!!))
        assertEquals(texts(first), texts(call { rime.pageUp(id, it) }.getMap("data")!!))
    }

    @Test
    fun selectsCommitsAndClears() {
        val id = session()
        val hao = texts(call { rime.setInput(id, "hao", it) }.getMap("data")!!)
        // Candidate indices start at 0, so 1.0 commits the second candidate in the list for "hao".
        assertEquals(hao[1], call { rime.selectCandidate(id, 1.0, it) }.getMap("data")!!.getString("commit"))
        rime.setInput(id, "nihao", TestPromise())
        // getInput resolves a plain string under data, not a map.
        assertEquals("nihao", call { rime.getInput(id, it) }.getString("data"))
        val composition = call { rime.getCompositionText(id, it) }.getMap("data")!!.getString("text")
        assertTrue(call { rime.commitComposition(id, it) }.getMap("data")!!.getBoolean("success"))
        // After commitComposition, the commit text is the composition read just before it.
        assertEquals(composition, call { rime.getCommitText(id, it) }.getMap("data")!!.getString("text"))
        rime.setInput(id, "wo", TestPromise())
        assertTrue(call { rime.clearComposition(id, it) }.getMap("data")!!.getBoolean("success"))
        // Clearing leaves an empty string, not null, for both the input and the composition text.
        assertEquals("", call { rime.getInput(id, it) }.getString("data"))
        assertEquals("", call { rime.getCompositionText(id, it) }.getMap("data")!!.getString("text"))
    }

    @Test
    fun listsAndSwitchesSchemas() {
        val id = session()
        val schemas = call { rime.listSchemas(it) }.getArray("data")!!.toArrayList().map { it as Map<*, *> }
        // The list holds exactly these two schemas, in this order.
        assertEquals(listOf("mini_pinyin", "typeless_empty"), schemas.map { it["id"] })
        assertEquals(listOf("迷你拼音", "Empty"), schemas.map { it["name"] })
        assertTrue(call { rime.selectSchema(id, "typeless_empty", it) }.getMap("data")!!.getBoolean("success"))
        // selectSchema changes the session's schema, and getStatus then reports that schema's
        // name.
        assertEquals("Empty", call { rime.getStatus(id, it) }.getMap("data")!!.getString("schemaName"))
        // A schemaId made only of whitespace counts as missing.
        assertEquals("schemaId is required", call { rime.setSchema(id, " ", it) }.getString("message"))
        val set = call { rime.setSchema(id, "mini_pinyin", it) }
        // Code 0 marks success.
        assertEquals(0, set.getInt("code"))
        assertEquals("mini_pinyin", set.getMap("data")!!.getString("schemaId"))
    }

    /** A new start on the same files: librime's compiled files in user/build are still used. */
    @Test
    fun secondStartKeepsCompiledData() {
        // The first start compiles the schema data into the user build folder. destroy then
        // releases the engine, and the second start runs on the same files.
        session()
        rime.destroy(TestPromise())
        rime.addListener("rime_engine_event")
        val id = session()
        // single() holds because the events of the first start and of destroy came before
        // addListener and were not recorded.
        val started = (host.events("rime_engine_event").single() as ReadableMap).getMap("params")!!
        // assetsUpdated is false, so the second start did not copy the assets again.
        assertFalse(started.getBoolean("assetsUpdated"))
        val build = File(started.getString("userDataDir"), "build")
        assertTrue(File(build, "default.yaml").exists() && File(build, "mini_pinyin.table.bin").exists())
        // Both schemas are still listed after the restart.
        assertEquals(2, call { rime.listSchemas(it) }.getArray("data")!!.size())
        assertEquals("你好", call { rime.setInput(id, "nihao", it) }.getMap("data")!!.getString("composition"))
    }

    /**
     * An update refreshes the shared files: a bundled schema left out of the list that uses
     * mini_pinyin's dictionary is swept, and mini_pinyin keeps that dictionary.
     */
    @Test
    fun refreshKeepsDictionaryOfUnlistedSchema() {
        // The Context held by the engine supplies the asset manager and the files directory that
        // the engine reads and writes.
        val app = ReflectionHelpers.getField<Context>(RimeEngine.getOrCreate(host.service), "context")
        // The shipped assets list every schema they hold, so a tiny package adds one more.
        val extra = File(app.cacheDir, "extra.apk")
        ZipOutputStream(extra.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/mini_pinyin_extra.schema.yaml"))
            // The extra schema takes its dictionary from mini_pinyin, which ties the schema being
            // swept to the dictionary that must stay.
            it.write("translator:\n  dictionary: mini_pinyin\n".toByteArray())
        }
        // addAssetPath adds the zip to the engine's asset manager, so the extra schema is found
        // among the assets.
        ReflectionHelpers.callInstanceMethod<Int>(app.assets, "addAssetPath", ClassParameter.from(String::class.java, extra.path))
        // With the stored bundle version gone, the next initialize takes the update path that
        // refreshes the shared folder.
        File(app.filesDir, "rime/.asset_bundle_version").delete()
        val id = session()
        // The unlisted schema is removed from shared. The dictionary it shares stays, and typing
        // with mini_pinyin still composes.
        assertFalse(File(app.filesDir, "rime/shared/mini_pinyin_extra.schema.yaml").exists())
        assertTrue(File(app.filesDir, "rime/shared/mini_pinyin.dict.yaml").exists())
        assertEquals("你好", call { rime.setInput(id, "nihao", it) }.getMap("data")!!.getString("composition"))
    }
}
