/*
 * Turns 16-bit PCM buffers into seven bar heights for a level meter and pushes copies of them to a
 * handler every 100 ms while active. Every state change, buffer and timer tick goes through one
 * single-thread executor, so levels is read and written only on that thread. start and stop just
 * queue activate and deactivate. onAudioBuffer drops buffers while inactive, reading the volatile
 * flag on the caller's thread.
 */
package app.audio

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class AudioVisualizer private constructor() {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @Volatile private var active = false
    private var timer: Timer? = null
    /**
     * Replaced rather than cleared by resetLevels; it always holds barCount entries.
     */
    private var levels: MutableList<Float> = mutableListOf()
    private var levelHandler: ((List<Float>) -> Unit)? = null
    private val periodMs: Long = 100L
    private val barCount: Int = 7
    /**
     * One weight per bar, peaking in the middle so loud audio draws a hump.
     */
    private val baseWeights: List<Float> = listOf(0.2f, 0.4f, 0.7f, 1.0f, 0.7f, 0.4f, 0.2f)
    /**
     * Applied once per quiet buffer: a bar at 0.8 drops to 0.08, then to 0.008.
     */
    private val decay: Float = 0.1f
    /**
     * A level at or below this value counts as quiet.
     */
    private val threshold: Float = 0.03f

    companion object {
        private var instance: AudioVisualizer? = null

        @Synchronized
        fun getInstance(): AudioVisualizer {
            if (instance == null) {
                instance = AudioVisualizer()
            }
            return instance!!
        }
    }

    init {
        repeat(barCount) {
            levels.add(0f)
        }
        Log.d("TLAudioRecorderVisualization", "TLAudioRecorderVisualization initialized")
    }

    fun setLevelHandler(handler: (List<Float>) -> Unit) {
        this.levelHandler = handler
    }

    fun start() {
        executor.submit { activate() }
    }

    fun stop() {
        executor.submit { deactivate() }
    }

    fun resetLevels() {
        executor.submit {
            val zeros = List(barCount) { 0f }
            levels = zeros.toMutableList()
        }
    }

    fun onAudioBuffer(buffer: ByteArray) {
        if (!active) return

        executor.submit { processBuffer(buffer) }
    }

    private fun activate() {
        active = true
        // This already runs on the executor, so the reset is queued behind the current task rather
        // than run at once.
        resetLevels()
        startTimer()
    }

    private fun deactivate() {
        active = false
        stopTimer()
        resetLevels()
    }

    private fun processBuffer(buffer: ByteArray) {
        val level = computeLevel(buffer)
        updateLevels(level)
    }

    // Maps the RMS of 16-bit PCM onto a 0..1 scale covering -40 dB..0 dB
    private fun computeLevel(buffer: ByteArray): Float {
        if (buffer.isEmpty()) return 0f

        val samples = ShortArray(buffer.size / 2)
        for (i in samples.indices) {
            val byteIndex = i * 2
            // Little-endian: the high byte comes from the odd index.
            samples[i] = ((buffer[byteIndex + 1].toInt() and 0xFF) shl 8 or (buffer[byteIndex].toInt() and 0xFF)).toShort()
        }

        var sum = 0.0
        for (sample in samples) {
            val normalized = sample.toDouble() / Short.MAX_VALUE
            sum += normalized * normalized
        }

        val rms = sqrt(sum / samples.size).toFloat()
        val db = 20 * log10(rms)
        // Maps 20·log10(rms) onto 0..1: rms 0.1 is -20 dB and gives 0.5. Silence gives log10(0) =
        // -infinity, which clamps to 0.
        val normalizedDb = (db + 40f) / 40f
        val clamped = max(0f, min(1f, normalizedDb))
        return if (clamped > threshold) clamped else 0f
    }

    private fun updateLevels(level: Float) {
        if (level > threshold) {
            animateBars(level)
        } else {
            for (i in levels.indices) {
                levels[i] *= decay
            }
        }
    }

    private fun animateBars(level: Float) {
        for (i in levels.indices) {
            val weight = baseWeights[i]
            // Worked case: level 0.5 on the middle bar gives 0.6, then random noise in [-0.1, 0.3)
            // is added before clamping.
            var barLevel = level * weight * 1.2f
            barLevel += (Math.random() * 0.4 - 0.1).toFloat()
            val clamped = max(0f, min(1f, barLevel))
            levels[i] = clamped
        }
    }

    private fun startTimer() {
        stopTimer()
        val newTimer = Timer()
        // Ticks run at a fixed rate on the Timer's own thread, the first one at once. startTimer
        // cancels any earlier timer first, so only one ever ticks.
        newTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                notifyLevels()
            }
        }, 0, periodMs)
        timer = newTimer
    }

    private fun stopTimer() {
        timer?.cancel()
        timer = null
    }

    private fun notifyLevels() {
        // The tick only queues work, so the read of levels and the handler call both happen on the
        // executor thread.
        executor.submit { dispatchLevels() }
    }

    private fun dispatchLevels() {
        if (!active || levelHandler == null) return
        // A copy is handed to the handler, so later updates do not change the list it received.
        val snapshot = levels.toList()
        levelHandler?.invoke(snapshot)
    }
}
