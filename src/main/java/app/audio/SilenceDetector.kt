/*
 * Watches 16-bit PCM buffers for silence. While silence lasts, it asks the recorder manager about
 * once per second whether another app has taken the audio input. All work runs on one
 * single-thread executor: enable, disable, each buffer and the delayed checks. A delayed check is
 * a task that sleeps for a second on that thread and then queues the conflict check. Sound cancels
 * it, continued silence reschedules it, and an IllegalStateException from the manager reports
 * interruption_began and stops detection.
 */
package app.audio

import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.math.sqrt

class SilenceDetector private constructor() {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Volatile because onAudioBuffer reads it on the caller's thread before queuing.
     */
    @Volatile private var enabled = false
    private var silent = false
    private var silenceStartMs = 0L
    /**
     * Future of the sleeping check; cancel(true) interrupts the sleep if it is already running.
     */
    private var pendingWork: Future<*>? = null
    private var audioManager: AudioRecorderManager? = null
    private var exceptionHandler: ExceptionHandler? = null
    private var silenceHandler: ((Boolean, Long) -> Unit)? = null
    /**
     * With a threshold of 0, only a buffer whose samples are all zero is treated as silent; any
     * nonzero level counts as sound.
     */
    private var threshold: Float = 0f
    private val workDelayMs: Long = 1000L

    companion object {
        private var instance: SilenceDetector? = null

        @Synchronized
        fun getInstance(): SilenceDetector {
            if (instance == null) {
                instance = SilenceDetector()
            }
            return instance!!
        }
    }

    init {
        Log.d("TLAudioRecorderSilence", "TLAudioRecorderSilence initialized")
    }

    fun setAudioManager(audioManager: AudioRecorderManager) {
        this.audioManager = audioManager
        Log.d("TLAudioRecorderSilence", "Audio manager setup")
    }

    fun setExceptionHandler(exceptionHandler: ExceptionHandler) {
        this.exceptionHandler = exceptionHandler
        Log.d("TLAudioRecorderSilence", "Exception handler setup")
    }

    fun setSilenceHandler(handler: (Boolean, Long) -> Unit) {
        this.silenceHandler = handler
        Log.d("TLAudioRecorderSilence", "Silence handler setup")
    }

    fun start() {
        executor.submit { enable() }
    }

    fun stop() {
        executor.submit { disable() }
    }

    fun onAudioBuffer(buffer: ByteArray) {
        if (!enabled) return

        executor.submit { processBuffer(buffer) }
    }

    private fun enable() {
        Log.d("TLAudioRecorderSilence", "Enabling silence detection")

        enabled = true
        silent = false
        silenceStartMs = 0
        // A check is scheduled on enable even before any silence, so the conflict check first runs
        // about a second after start.
        scheduleSilenceCheck()
    }

    private fun disable() {
        enabled = false
        cancelPendingWork()

        silent = false
        silenceStartMs = 0
        Log.d("TLAudioRecorderSilence", "Silence detection disabled")
    }

    private fun processBuffer(buffer: ByteArray) {
        val level = computeLevel(buffer)
        val hasSound = level > threshold

        if (hasSound) {
            // Only an active silence with a pending check is cancelled; repeated sound buffers do
            // nothing here.
            if (silent && pendingWork != null) {
                Log.d("TLAudioRecorderSilence", "Sound detected, cancelling silence detection (level: $level)")
                cancelPendingWork()
                silent = false
            }
        } else {
            // Only the first quiet buffer of a silent stretch starts the timer; later quiet
            // buffers leave it running.
            if (!silent) {
                silent = true
                silenceStartMs = System.currentTimeMillis()
                Log.d("TLAudioRecorderSilence", "Starting silence detection (level: $level)")
                scheduleSilenceCheck()
            }
        }
    }

    // RMS of 16-bit little-endian PCM samples, scaled to 0..1
    private fun computeLevel(buffer: ByteArray): Float {
        if (buffer.isEmpty()) return 0f

        var sum = 0.0
        var i = 0
        while (i < buffer.size) {
            val sample = ((buffer[i + 1].toInt() and 0xFF) shl 8 or (buffer[i].toInt() and 0xFF)).toShort()
            // Short times Short is an Int here, and 32767² fits in it, so a single product cannot
            // overflow.
            sum += sample * sample
            i += 2
        }

        // The result is relative to full scale: a constant sample of 16384 gives about 0.5.
        val rms = sqrt(sum / (buffer.size / 2))
        return (rms / Short.MAX_VALUE).toFloat()
    }

    private fun scheduleSilenceCheck() {
        Log.d("TLAudioRecorderSilence", "Starting silence work item")

        // Replaces any earlier check, so at most one is pending at a time.
        cancelPendingWork()

        val workItem = Runnable {
            try {
                // The sleep occupies the executor's only thread, so buffers queued meanwhile run
                // after it wakes.
                Thread.sleep(workDelayMs)
            } catch (e: InterruptedException) {
                Log.d("TLAudioRecorderSilence", "Silence work item interrupted")
                return@Runnable
            }

            scheduleConflictCheck()
        }

        pendingWork = executor.submit(workItem)
    }

    private fun scheduleConflictCheck() {
        executor.submit {
            if (enabled) {
                try {
                    audioManager?.checkOtherAppAudioConflict()
                    Log.d("TLAudioRecorderSilence", "Other app audio conflict check completed, no conflict found, continuing detection")

                    if (silent) {
                        Log.d("TLAudioRecorderSilence", "Continuing silence detection, resetting timer")
                        // Rescheduling here makes the check repeat about every second for as long
                        // as silence continues.
                        scheduleSilenceCheck()
                    }
                } catch (e: IllegalStateException) {
                    exceptionHandler?.handleException("interruption_began")
                    Log.e("TLAudioRecorderSilence", "Silence detection found other app is recording: ${e.message}")
                    // stop queues disable behind this task rather than disabling at once.
                    stop()
                }
            }
        }
    }

    private fun cancelPendingWork() {
        pendingWork?.cancel(true)
        pendingWork = null
        Log.d("TLAudioRecorderSilence", "Silence work item cancelled")
    }
}
