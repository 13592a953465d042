/*
 * Drives the audio recorder bridge end to end under Robolectric, with the microphone replaced by a
 * scripted PCM source. setUp clears the audio singletons, grants RECORD_AUDIO, installs the source
 * and shows a fresh keyboard host, then takes the module from that host; tearDown stops the
 * service. Tests call bridge methods through TestPromise and poll until each one settles. They
 * switch feeding on to let the source hand out its one second of sound. They then check the WAV
 * and OGG files, the clip folders, the events sent to JS, and the focus and wake lock handling.
 * fed and feeding are @Volatile because the test thread polls them while the source advances them
 * on the thread that reads the recorder.
 */
package com.quadatec.mobile.keyboard.Bridges.TLAudioRecorderModule

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.AudioRecord
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import app.audio.AudioRecorderEngine
import app.audio.AudioService
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers
import testing.KeyboardHost
import testing.TestPromise
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.sin

/** Voice recording through the TLAudioRecorderModule the keyboard's React host created. */
@RunWith(RobolectricTestRunner::class)
class TLAudioRecorderModuleTest {
    /**
     * The Robolectric application, used for permissions, broadcasts, system services, and the
     * files and cache folders.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var host: KeyboardHost
    private lateinit var module: TLAudioRecorderModule

    /** The microphone: 0.5 s of a 440 Hz tone at 16 kHz, 0.5 s of silence, then nothing. */
    private val mic = ByteBuffer.allocate(16000).order(ByteOrder.LITTLE_ENDIAN).apply {
        // Each of the 8000 samples is a 16-bit little-endian value of peak 8000, which fills the
        // 16000-byte buffer exactly. Appending 16000 zero bytes gives 32000 bytes in all, which is
        // 1.0 s at 16 kHz mono 16-bit (32000 / (16000 × 2)).
        for (i in 0 until 8000) putShort((8000 * sin(2 * Math.PI * 440 * i / 16000)).toInt().toShort())
    }.array() + ByteArray(16000)
    /**
     * Bytes handed out so far. Tests wait for it to reach mic.size (32000) and reset it to 0
     * before any further recording.
     */
    @Volatile private var fed = 0
    /**
     * Gate for the source: while false, every read returns 0 bytes, so a recording and its engine
     * can start before any sound arrives.
     */
    @Volatile private var feeding = false
    /**
     * Wall-clock time of the last read that returned data, used to space reads at least 40 ms
     * apart.
     */
    private var lastRead = 0L

    /**
     * Order matters: the singletons are cleared and the source provider is installed before
     * KeyboardHost().show(), so the module the host creates finds no stale instance.
     */
    @Before
    fun setUp() {
        // Each test is a new app process: no audio singleton keeps an earlier test's context
        // (KeyboardHost resets the React host).
        val singletons = listOf("AudioService", "AudioPathManager", "AudioFileRecorder", "AudioRecorderManager", "AudioRecorderShare",
            "ExceptionHandler", "AudioRecorderEngine", "AudioBufferConverter", "AudioRecorderConfig")
        // Sets each listed class's static instance field to null by reflection; isAccessible lets
        // it write a private field.
        for (type in singletons) Class.forName("app.audio.$type").getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Every test starts with the grant; the permission test revokes it with denyPermissions.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // One source object serves every AudioRecord in the test, so fed carries over across
        // recordings unless a test resets it.
        val source = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                // One 0.1 s buffer per 40 ms, faster than real time.
                if (!feeding || System.currentTimeMillis() - lastRead < 40) return 0
                lastRead = System.currentTimeMillis()
                // Each read hands out at most 3200 bytes, which is 1600 samples or 0.1 s of 16 kHz
                // mono audio, so the 32000 bytes take 10 reads. Once fed equals mic.size, n is 0
                // and every later read returns nothing.
                val n = minOf(size, 3200, mic.size - fed)
                System.arraycopy(mic, fed, b, off, n)
                fed += n
                return n
            }
        }
        // Every shadowed AudioRecord from here on draws its data from source.
        ShadowAudioRecord.setSourceProvider { source }
        host = KeyboardHost().show()
        // The tests call the module instance the shown host holds, so the events it emits can be
        // read back through host.events.
        module = host.module(TLAudioRecorderModule::class.java)
    }

    /**
     * Stops the service after every test, whether or not the test started one; the promise is not
     * awaited.
     */
    @After
    fun tearDown() = module.stopService(TestPromise())

    /**
     * Runs one bridge method with a fresh TestPromise, waits until it settles, and returns the map
     * it settled with. A method that never settles fails after 8 s.
     */
    private fun call(method: (TestPromise) -> Unit): WritableNativeMap {
        val p = TestPromise()
        method(p)
        await { p.settled }
        return p.map
    }

    /**
     * Polls done until it returns true. Each round calls host.idle(20) and then sleeps 20 ms of
     * real time, because the source only hands out data on 40 ms steps of the wall clock. After 8
     * s of real time it throws "timed out".
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            host.idle(20)
            Thread.sleep(20)
        }
    }

    /**
     * Casts each payload the host recorded under name to WritableNativeMap.
     */
    @Suppress("UNCHECKED_CAST")
    private fun events(name: String) = host.events(name).map { it as WritableNativeMap }

    /**
     * Builds a bridge options map; numbers are written as Double values, for example 16000.0.
     */
    private fun options(vararg pairs: Pair<String, Any>) = WritableNativeMap().apply { putAll(pairs) }

    /**
     * True while FLAG_KEEP_SCREEN_ON is set on the keyboard service's window. The infix and binds
     * tighter than !=, so the flags are masked before the comparison.
     */
    private val screenKeptOn get() = host.service.window.window!!.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    /**
     * Checks the first Ogg page: the capture pattern OggS at byte 0, and the OpusHead header at
     * byte 28, after the 27-byte page header and a one-byte segment table.
     */
    private fun assertOgg(ogg: File) {
        val b = ogg.readBytes()
        assertEquals("OggS", String(b, 0, 4))
        assertEquals("OpusHead", String(b, 28, 8))
    }

    @Test
    fun recordsWavOggClipsAndLevels() {
        // startService on its own answers code 0 with timestamp and device_id in data, and
        // stopService then answers 0 as well.
        val service = call { module.startService(options("sampleRate" to 16000.0), it) }
        assertEquals(0, service.getInt("code"))
        assertTrue(service.getMap("data").hasKey("timestamp") && service.getMap("data").hasKey("device_id"))
        assertEquals(0, call { module.stopService(it) }.getInt("code"))

        // chunkDuration 0.5 with the 1.0 s input yields the two 500 ms clips checked below.
        val started = call { module.startRecording(options("sampleRate" to 16000.0, "chunkDuration" to 0.5), it) }
        assertEquals(0, started.getInt("code"))
        host.idle()
        // The screen is kept on while recording and released after stopRecording.
        assertTrue(screenKeptOn)
        feeding = true
        await { fed == mic.size }
        // Advances the main looper by 500 ms so that audio_ripples_data events timed on it are
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(events("audio_ripples_data").isNotEmpty())
        // The recorder's own MODE_IN_COMMUNICATION is not taken for another app's call.
        assertEquals(listOf<Any>(), events("audio_exception"))

        val data = call { module.stopRecording(it) }.getMap("data") as WritableNativeMap
        host.idle()
        assertTrue(!screenKeptOn)
        assertEquals("record_audio.wav", data.getString("wavFileName"))
        // audio_time is bytes over byte rate: 32000 / (16000 × 2) = 1.0.
        assertEquals("1.0", data.getString("audio_time"))
        val wav = File(data.getString("wavFilePath")).readBytes()
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF" to "WAVE", String(wav, 0, 4) to String(wav, 8, 4))
        // Canonical 44-byte WAV header: the RIFF size at offset 4 is the file length minus 8, the
        // sample rate is at 24 and the data size at 40. PCM follows from byte 44 and must equal
        // the input byte for byte.
        assertEquals(wav.size - 8, header.getInt(4))
        assertEquals(16000, header.getInt(24))
        assertEquals(mic.size, header.getInt(40))
        assertTrue(mic.contentEquals(wav.copyOfRange(44, wav.size)))
        assertOgg(File(data.getString("oggFilePath")))

        // The clips folder, as the start gave it.
        assertEquals(started.getMap("data").getString("wavClipsPath"), data.getString("wavClipsPath"))
        // Clips are sorted by fileIndex so the check does not depend on the order the module
        // returns them in.
        val clips = (call { module.getAudioClipFiles(data.getString("wavClipsPath"), it) }.getArray("data") as List<*>)
            .map { it as WritableNativeMap }.sortedBy { it.getInt("fileIndex") }
        assertEquals(listOf(1, 2), clips.map { it.getInt("fileIndex") })
        assertEquals(listOf(500, 500), clips.map { it.getInt("durationMs") })
        val empty = File(app.cacheDir, "none").apply { mkdirs() }
        // A folder with no clips answers code -1 instead of an empty list.
        assertEquals(-1, call { module.getAudioClipFiles(empty.path, it) }.getInt("code"))
    }

    @Test
    fun buffersAreWrittenInOrderWhileClipsConvert() {
        // Each 0.1 s buffer ends a clip, which is converted to OGG while the next buffers arrive.
        val oggClips = File(call { module.startRecording(options("sampleRate" to 16000.0, "chunkDuration" to 0.1, "opusCompression" to true), it) }
            .getMap("data").getString("oggClipsPath"))
        feeding = true
        // chunkDuration 0.1 is 1600 samples, which is exactly one 3200-byte read, so the ten reads
        // give ten OGG clips.
        await { oggClips.list()?.size == 10 }
        val wav = File(call { module.stopRecording(it) }.getMap("data").getString("wavFilePath")).readBytes()
        // The main WAV still holds all 32000 bytes in input order while the conversions run
        // alongside it.
        assertTrue(mic.contentEquals(wav.copyOfRange(44, wav.size)))
    }

    @Test
    fun sampleSizes32And64AreRecordedAs16BitPcm() {
        // The engine records 16-bit PCM whatever sampleSize asks for: the WAV says so and times it right.
        for (size in listOf(64.0, 32.0)) {
            // Both recordings share the source, so fed is reset here and feeding is turned off
            // after each one; otherwise the second recording would get no data.
            fed = 0
            assertEquals(0, call { module.startRecording(options("sampleRate" to 16000.0, "sampleSize" to size), it) }.getInt("code"))
            feeding = true
            await { fed == mic.size }
            feeding = false
            val data = call { module.stopRecording(it) }.getMap("data")
            val wav = File(data.getString("wavFilePath")).readBytes()
            val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
            // Format 1 (integer PCM), 16 bits a sample.
            assertEquals(1 to 16, header.getShort(20).toInt() to header.getShort(34).toInt())
            assertTrue(mic.contentEquals(wav.copyOfRange(44, wav.size)))
            // Timed as 16-bit: 32000 / (16000 × 2) = 1.0 s. Timing at 32 or 64 bits would give 0.5
            // or 0.25.
            assertEquals("1.0", data.getString("audio_time"))
            assertOgg(File(data.getString("oggFilePath")))
        }
    }

    /**
     * record starts a recording and checks, by reflection, that the engine's AudioRecord has the
     * requested channel count. When asked, it swaps the OGG clips folder for an empty file of the
     * same name, so no folder can be made there. It then feeds until two WAV clips exist and
     * returns the start and stop results.
     */
    @Test
    fun stereoClipsAndAClipThatFailsToConvert() {
        // Each recording below makes two clips, the second ended by the last buffer.
        val record = { options: WritableNativeMap, blockClipsOgg: Boolean ->
            fed = 0
            val start = call { module.startRecording(options, it) }.getMap("data")
            assertEquals(options.getInt("channels"), ReflectionHelpers.getField<AudioRecord>(AudioRecorderEngine.getInstance(), "recorder").channelCount)
            if (blockClipsOgg) File(start.getString("oggClipsPath")).apply { delete(); writeText("") }
            feeding = true
            await { File(start.getString("wavClipsPath")).list()!!.size == 2 }
            feeding = false
            start to call { module.stopRecording(it) }.getMap("data")
        }
        // The tone as two channels is 0.5 s: two clips of 0.25 s.
        val (start, stereo) = record(options("sampleRate" to 16000.0, "channels" to 2.0, "chunkDuration" to 0.25), false)
        // audio_time follows the channel count: 32000 / (16000 × 2 channels × 2 bytes) = 0.5.
        assertEquals("0.5", stereo.getString("audio_time"))
        val clips = (call { module.getAudioClipFiles(start.getString("wavClipsPath"), it) }.getArray("data") as List<*>)
        // Each clip holds 16000 bytes, so durationMs is 250 for both.
        assertEquals(listOf(250, 250), clips.map { (it as WritableNativeMap).getInt("durationMs") })

        // The engine keeps its channels while the service runs.
        call { module.stopService(it) }
        // Clips to OGG where the clips' OGG folder can't be made: the recording goes on whole.
        val (_, failed) = record(options("sampleRate" to 16000.0, "channels" to 1.0, "chunkDuration" to 0.5, "opusCompression" to true), true)
        assertEquals("1.0", failed.getString("audio_time"))
        // 44 + 32000 = 32044 bytes: the failed clip conversion cost the main file nothing.
        assertEquals(44L + mic.size, File(failed.getString("wavFilePath")).length())
    }

    @Test
    fun startWithoutMicrophonePermissionFails() {
        // With RECORD_AUDIO denied, startRecording answers -30002 and sends exactly one
        // audio_exception, whose event is start_audiorecord_fail.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(-30002, call { module.startRecording(options(), it) }.getInt("code"))
        assertEquals("start_audiorecord_fail", events("audio_exception").single().getMap("params").getString("event"))
    }

    @Test
    fun focusLossStopsRecordingAndScreenLockIsReported() {
        // On focus loss the start's completion runs again; like React Native, later settles are ignored.
        val start = {
            var result: Any? = null
            module.startRecording(options("sampleRate" to 16000.0), object : Promise {
                override fun resolve(value: Any?) { if (result == null) result = value }
                // Every rejection throws at once through error, failing the test with its code.
                override fun reject(code: String?, message: String?) = error("$code $message")
                override fun reject(code: String?, throwable: Throwable?) = error("$code")
                override fun reject(code: String?, message: String?, throwable: Throwable?) = error("$code")
                override fun reject(throwable: Throwable?) = error("$throwable")
            })
            assertEquals(0, (result as WritableNativeMap).getInt("code"))
        }
        start()
        host.idle(300)
        // Screen off and then on during a recording gives one lock and one open event, in that
        // order.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        host.idle()
        assertEquals(listOf("lock", "open"), events("onScreenLockStateChange").map { it.getString("state") })

        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Calls the listener from the module's last focus request, as the system would on a
        // transient loss.
        shadowOf(audio).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        val params = events("audio_exception").single().getMap("params")
        // Exactly one audio_exception is sent, with code -20001, event interruption_began and
        // status idle.
        assertEquals(-20001, params.getInt("code"))
        assertEquals("interruption_began" to "idle", params.getString("event") to params.getString("status"))

        // Another app takes the focus for good: that too stops the recording and tells JS.
        start()
        shadowOf(audio).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        // Each focus loss, transient or permanent, adds one -20001 event.
        assertEquals(listOf(-20001, -20001), events("audio_exception").map { it.getMap("params").getInt("code") })

        // Focus lost while the service only runs: stopping it lets the device sleep again.
        assertEquals(0, call { module.startService(options("sampleRate" to 16000.0), it) }.getInt("code"))
        shadowOf(audio).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        call { module.stopService(it) }
        // The wake lock the service took is released once stopService runs after the loss.
        assertTrue(!ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun screenLockIsReportedOnceAndOnlyWhileRecording() {
        // states lists the lock states sent so far. screenOff sends the broadcast and idles the
        // host so the event is delivered.
        val states = { events("onScreenLockStateChange").map { it.getString("state") } }
        val start = { assertEquals(0, call { module.startRecording(options("sampleRate" to 16000.0), it) }.getInt("code")) }
        val screenOff = { app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)); host.idle() }
        // Start, stop, then two starts in a row: the single lock below shows that the repeated
        // start does not report the broadcast twice.
        start(); call { module.stopRecording(it) }; start(); start()
        screenOff()
        assertEquals(listOf("lock"), states())
        // Not after stopRecording, nor after the React host tears the module down.
        call { module.stopRecording(it) }
        screenOff()
        start()
        // invalidate is the React host's teardown call; a screen-off after it must send nothing.
        module.invalidate()
        screenOff()
        assertEquals(listOf("lock"), states())
    }

    @Test
    fun routeRestartCompletesAndTheRecordingGoesOn() {
        val service = AudioService.getInstance(app)
        // Schedules a route restart on the service singleton and waits until its callback has
        // stored data and error as a pair.
        fun restart(): Any? {
            var result: Any? = null
            service.scheduleRouteRestart { data, error -> result = data to error }
            await { result != null }
            return result
        }
        // Idle, or recording with the engine running: nothing to restart.
        assertEquals(mapOf<String, Any?>() to null, restart())
        assertEquals(0, call { module.startRecording(options("sampleRate" to 16000.0), it) }.getInt("code"))
        assertEquals(mapOf<String, Any?>() to null, restart())
        // With the engine stopped, the restart starts it again and the recording takes its buffers.
        AudioRecorderEngine.getInstance().stop()
        assertEquals(mapOf<String, Any?>() to null, restart())
        feeding = true
        await { fed == mic.size }
        // 44 header bytes plus all 32000 input bytes show that the restarted engine fed the same
        // recording.
        assertEquals(44L + mic.size, File(call { module.stopRecording(it) }.getMap("data").getString("wavFilePath")).length())
    }

    @Test
    fun convertsLeftOverRecordingAndClearsCache() {
        val session = File(app.filesDir, "audio/1700000000000000")
        // The temp WAV is the raw 32000 PCM bytes, written with no header.
        val temp = File(session, "temp/record_audio.wav").apply { parentFile!!.mkdirs(); writeBytes(mic) }
        assertEquals(0, call { module.convertMainAudioFileToOgg(temp.path, it) }.getInt("code"))
        // Conversion writes record_audio.ogg in the session folder, one level above temp.
        assertOgg(File(session, "record_audio.ogg"))
        // The size is in bytes and exceeds 32000, the size of the temp file alone.
        assertTrue(call { module.audioCacheSize(it) }.getDouble("data") > mic.size)

        val clips = File(app.filesDir, "audio/1700000000001000/clips_wav").apply { mkdirs() }
        File(clips, "a.wav").writeBytes(mic)
        // Clearing by a clip's path removes that clip's clips_wav folder and leaves the other
        // session folder in place.
        assertEquals(0, call { module.clearAudioCache(File(clips, "a.wav").path, it) }.getInt("code"))
        assertTrue(!clips.exists() && session.exists())
        assertEquals(0, call { module.clearAllAudioCache(it) }.getInt("code"))
        // After everything is cleared, the reported size is exactly 0.0.
        assertEquals(0.0, call { module.audioCacheSize(it) }.getDouble("data"), 0.0)
    }

    @Test
    fun sharesThePickedSessionOrSaysThereIsNone() {
        // Resuming the host gives the module a current activity for the dialogs and the chooser
        // below.
        host.manager.onHostResume(host.activity)
        File(app.filesDir, "audio").mkdirs()
        // With an empty audio folder, sharing shows a dialog titled No Audio Sessions and answers
        // -20000.
        val none = TestPromise().also { module.shareAudioFile(it) }
        assertEquals("No Audio Sessions", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(-20000, none.map.getInt("code"))

        File(app.filesDir, "audio/1700000000000000/record_audio.wav").apply { parentFile!!.mkdirs(); writeBytes(mic) }
        val shared = TestPromise().also { module.shareAudioFile(it) }
        // Picking the first listed session settles the promise with 0 and starts a chooser that
        // wraps a send intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(0, shared.map.getInt("code"))
        val chooser = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The stream is the session's WAV as a content URI from the app's file provider, not a
        // file path.
        assertEquals(listOf(Uri.parse("content://com.quadatec.mobile.provider/files/audio/1700000000000000/record_audio.wav")),
            send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun silenceDetectionAndChunkTimer() {
        // Here silence detection only has to start and stop with code 0.
        assertEquals(0, call { module.startSilentDetection(it) }.getInt("code"))
        assertEquals(0, call { module.stopSilentDetection(it) }.getInt("code"))

        // A recording ticks its clips path to JS every second, until stopAudioChunkTimer or stopRecording.
        val start = { call { module.startRecording(options("sampleRate" to 16000.0, "chunkDuration" to 1.0), it) }.getMap("data") }
        val ticks = { events("audio_chunk_timer_tick").map { it.getMap("params").getString("clipFilesPath") } }
        start()
        // stopAudioChunkTimer resolves with true instead of a code map, and no tick arrives in the
        // next 1.2 s.
        assertEquals(true, TestPromise().also { module.stopAudioChunkTimer(it) }.value)
        Thread.sleep(1200)
        assertEquals(listOf<String>(), ticks())
        call { module.stopRecording(it) }
        val clips = start().getString("wavClipsPath")
        Thread.sleep(2500)
        // After 2.5 s of a new recording, the ticks at 1 s and 2 s have each carried its
        // wavClipsPath.
        assertEquals(listOf(clips, clips), ticks())
        call { module.stopRecording(it) }
        // The next tick was due at 3 s.
        Thread.sleep(700)
        // 2.5 s plus 0.7 s passes the 3 s mark, so a third tick would show here if stopRecording
        // had left the timer running.
        assertEquals(2, ticks().size)
    }

    @Test
    fun startServiceAgainOrAfterFocusLossKeepsItRunningButACallBlocksIt() {
        // Every service start uses mono at 16 kHz and returns only the code.
        val startService = { call { module.startService(options("sampleRate" to 16000.0, "channels" to 1.0), it) }.getInt("code") }
        assertEquals(0, startService())
        val firstLock = ShadowPowerManager.getLatestWakeLock()
        assertEquals(0, startService())
        // The second start takes a new wake lock in place of the first, not beside it.
        assertTrue(!firstLock.isHeld)
        // Another app takes the focus for a while: recording asks for it again, in the mode the service set.
        val audio = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        // Keeps the service's request to compare with the one that recording abandons.
        val lost = audio.lastAudioFocusRequest
        lost.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(0, call { module.startRecording(options("sampleRate" to 16000.0), it) }.getInt("code"))
        // startRecording gives up the request that was lost to the other app before asking for
        // focus again.
        assertEquals(lost.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
        feeding = true
        await { fed == mic.size }
        val wav = File(call { module.stopRecording(it) }.getMap("data").getString("wavFilePath"))
        assertEquals(44L + mic.size, wav.length())

        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_IN_CALL
        assertEquals(-10002, startService())
    }
}
