package app.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Process-wide singleton. getInstance is synchronized, so concurrent first calls still create only
 * one engine.
 */
class AudioRecorderEngine private constructor() {
    companion object {
        private var instance: AudioRecorderEngine? = null

        @Synchronized
        fun getInstance(): AudioRecorderEngine {
            if (instance == null) {
                instance = AudioRecorderEngine()
            }
            return instance!!
        }
    }

    private var recorder: AudioRecord? = null
    private var errorCallback: ((AudioError?) -> Unit)? = null
    private var running: Boolean = false
    private var dataCallback: ((ByteArray) -> Unit)? = null
    private var readerThread: Thread? = null
    private var readerActive: Boolean = false
    private var context: Context? = null
    /**
     * At 48000 Hz mono 16-bit PCM, each frame is 2 bytes, which is 96000 bytes per second.
     */
    private val defaultSampleRate: Int = 48000
    // Mono unless the converter is set to two channels, as the WAV header and counts take them.
    private val channelConfig: Int get() = AudioBufferConverter.getInstance().buildFormat()?.channelMask ?: AudioFormat.CHANNEL_IN_MONO
    private val audioFormat: Int = AudioFormat.ENCODING_PCM_16BIT

    init {
        Log.d("TLAudioRecorderAudioEngine", "TLAudioRecorderAudioEngine initialized")
    }

    /**
     * Set application context (for permission checks)
     */
    fun setContext(context: Context) {
        this.context = context
    }

    /**
     * Setup - no special setup needed for AudioRecord
     */
    fun setup() {
        Log.d("TLAudioRecorderAudioEngine", "Setting up audio engine")
        Log.d("TLAudioRecorderAudioEngine", "Audio engine setup completed")
    }

    /**
     * Set data callback
     */
    fun setDataCallback(callback: ((ByteArray) -> Unit)?) {
        this.dataCallback = callback
    }

    /**
     * Set error callback
     */
    fun setErrorCallback(callback: ((AudioError?) -> Unit)?) {
        this.errorCallback = callback
    }

    /**
     * Start audio engine - install audio tap and start AudioRecord
     */
    fun start(completion: (AudioError?) -> Unit) {
        Log.d("TLAudioRecorderAudioEngine", "Starting audio engine")
        
        try {
            // A second start while running reports success without creating another recorder.
            if (running) {
                Log.d("TLAudioRecorderAudioEngine", "Audio engine already running")
                completion(null)
                return
            }

            // Verify context is set (for permission checks and source selection)
            val ctx = context
            // A missing context is raised so that the catch below reports it through completion
            // rather than to the caller.
            if (ctx == null) {
                throw SecurityException("Application context not set, cannot check permissions")
            }

            // Check RECORD_AUDIO permission before creating AudioRecord
            val hasPermission = ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED

            if (!hasPermission) {
                throw SecurityException("RECORD_AUDIO permission not granted")
            }

            // Create AudioRecord
            val sampleRate = getSampleRate()
            // This size is recomputed in startReadingThread. Both agree as long as the converter
            // rate does not change between the two calls.
            val bufferSize = getBufferSize()
            Log.d("TLAudioRecorderAudioEngine", "Creating AudioRecord with sampleRate: $sampleRate, bufferSize: $bufferSize")
            
            // Select audio source based on mic preference
            val audioSource = getAudioSource()

            recorder = AudioRecord(
                audioSource,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize
            )

            // A recorder that fails to initialize reports STATE_UNINITIALIZED instead of throwing,
            // so its state is checked here, and it is released.
            if (recorder?.state != AudioRecord.STATE_INITIALIZED) {
                recorder?.release()
                recorder = null
                throw Exception("Failed to initialize AudioRecord")
            }

            // Install tap (start reading)
            installTap { error ->
                handleStartResult(completion, error)
            }

        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioEngine", "Failed to start audio engine: ${e.message}")
            completion(AudioError.engineError(e))
        }
    }


    /**
     * Stop audio engine
     */
    fun stop() {
        Log.d("TLAudioRecorderAudioEngine", "Stopping audio engine")
        
        try {
            // A recorder left while running is false is released here.
            if (!running) {
                Log.d("TLAudioRecorderAudioEngine", "Audio engine already stopped")
                // Still try to release resources if recorder exists
                recorder?.release()
                recorder = null
                return
            }

            // Remove tap (cleanup callbacks)
            removeAudioTap()

            // Stop AudioRecord
            recorder?.let { rec ->
                try {
                    // Check if AudioRecord is in recording state before stopping
                    if (rec.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                        rec.stop()
                        Log.d("TLAudioRecorderAudioEngine", "AudioRecord stopped")
                    } else {
                        Log.d("TLAudioRecorderAudioEngine", "AudioRecord not in recording state (state: ${rec.recordingState}), skipping stop()")
                    }
                } catch (e: IllegalStateException) {
                    Log.w("TLAudioRecorderAudioEngine", "AudioRecord stop() failed (already stopped?): ${e.message}")
                } catch (e: Exception) {
                    Log.e("TLAudioRecorderAudioEngine", "Unexpected error stopping AudioRecord: ${e.message}")
                }

                // Release AudioRecord
                try {
                    rec.release()
                    Log.d("TLAudioRecorderAudioEngine", "AudioRecord released")
                } catch (e: Exception) {
                    Log.e("TLAudioRecorderAudioEngine", "Failed to release AudioRecord: ${e.message}")
                }
            }
            
            recorder = null
            running = false

            Log.d("TLAudioRecorderAudioEngine", "Audio engine stopped successfully")

        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioEngine", "Failed to stop audio engine: ${e.message}")
            // Ensure cleanup even on error
            try {
                recorder?.release()
            } catch (releaseError: Exception) {
                Log.e("TLAudioRecorderAudioEngine", "Failed to release AudioRecord in error handler: ${releaseError.message}")
            }
            recorder = null
            running = false
        }
    }

    /**
     * Clean up resources
     */
    fun release() {
        Log.d("TLAudioRecorderAudioEngine", "#AudioService# ${AudioRecorderEngine::class.java.simpleName}.clean: ...")
        
        try {
            // Stop engine if running
            if (running) {
                // stop() also stops the reader thread and clears dataCallback, so this release is
                // then a no-op on a null recorder.
                stop()
            }
            
            // Release AudioRecord if not already released
            recorder?.release()
            recorder = null
            
            // Clear callbacks
            dataCallback = null
            errorCallback = null
            
            // Reset state
            running = false
            
            // After this, start() fails with a SecurityException until setContext is called again.
            context = null
            
            Log.d("TLAudioRecorderAudioEngine", "#AudioService# ${AudioRecorderEngine::class.java.simpleName}.clean: done")
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioEngine", "#AudioService# ${AudioRecorderEngine::class.java.simpleName}.clean: error - ${e.message}", e)
            // Ensure state is reset even on error
            try {
                recorder?.release()
            } catch (releaseError: Exception) {
                Log.e("TLAudioRecorderAudioEngine", "Failed to release AudioRecord in clean: ${releaseError.message}")
            }
            recorder = null
            running = false
            dataCallback = null
        }
    }

    /**
     * Check if audio engine is currently running
     */
    fun isRecording(): Boolean = running

    /**
     * Install audio tap with retry logic
     */
    private fun installTap(retryCount: Int = 0, completion: (AudioError?) -> Unit) {
        try {
            val currentRecorder = recorder
            if (currentRecorder != null && currentRecorder.state == AudioRecord.STATE_INITIALIZED) {
                currentRecorder.startRecording()
                
                // Verify recording actually started
                if (currentRecorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                    // Recording didn't start properly
                    try {
                        if (currentRecorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                            currentRecorder.stop()
                        }
                    } catch (e: Exception) {
                        Log.w("TLAudioRecorderAudioEngine", "Error stopping AudioRecord in error path: ${e.message}")
                    }
                    try {
                        currentRecorder.release()
                    } catch (e: Exception) {
                        Log.w("TLAudioRecorderAudioEngine", "Error releasing AudioRecord in error path: ${e.message}")
                    }
                    recorder = null
                    throw IllegalStateException("AudioRecord failed to start recording")
                }
                
                // running must be true before the thread starts, because the read loop exits
                // immediately while it is false.
                running = true
                startReadingThread()
                Log.d("TLAudioRecorderAudioEngine", "Audio tap installed successfully")
                completion(null)
            } else {
                // Calls with retryCount 0 through 5 each sleep 200 ms on the calling thread. The
                // seventh call fails, so giving up takes about 1.2 s.
                if (retryCount > 5) {
                    throw Exception("AudioRecord initialization failed after retries")
                }
                // Retry after a short delay
                Log.d("TLAudioRecorderAudioEngine", "AudioRecord not ready, retrying (${retryCount + 1})...")
                Thread.sleep(200)
                installTap(retryCount + 1, completion)
            }
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioEngine", "Failed to install audio tap: ${e.message}", e)
            // Ensure cleanup on failure
            try {
                recorder?.stop()
            } catch (stopError: Exception) {
                Log.w("TLAudioRecorderAudioEngine", "Error stopping AudioRecord: ${stopError.message}")
            }
            try {
                recorder?.release()
            } catch (releaseError: Exception) {
                Log.w("TLAudioRecorderAudioEngine", "Error releasing AudioRecord: ${releaseError.message}")
            }
            recorder = null
            running = false
            // Every failure path ends with recorder null and running false before the completion
            // is called with the error.
            completion(AudioError.engineError(e))
        }
    }

    /**
     * Remove audio tap
     */
    private fun removeAudioTap() {
        Log.d("TLAudioRecorderAudioEngine", "Removing audio tap")
        
        stopReadingThread()
        // The data callback is cleared on every stop. A caller must set it again before the next
        // start() to receive audio.
        dataCallback = null
        
        Log.d("TLAudioRecorderAudioEngine", "Audio tap removed successfully")
    }

    /**
     * Get sample rate from converter
     * AudioRecorderEngine falls back to its own defaultSampleRate field
     */
    private fun getSampleRate(): Int {
        val converter = AudioBufferConverter.getInstance()
        // A converter rate of 0 or less falls back to the 48000 field. For example, a converter
        // rate of 44100.0 gives 44100, and 0.0 gives 48000.
        return converter.getSampleRate().toInt().takeIf { it > 0 } ?: defaultSampleRate
    }

    /**
     * Get buffer size for AudioRecord
     */
    private fun getBufferSize(): Int {
        val sampleRate = getSampleRate()
        val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        // Use 2x minimum buffer size
        return if (minBufferSize > 0) {
            // getMinBufferSize returns a negative error code for unsupported parameters, so only a
            // positive result is doubled. Otherwise the minimum for the 48000 default is used
            // instead.
            minBufferSize * 2
        } else {
            AudioRecord.getMinBufferSize(defaultSampleRate, channelConfig, audioFormat) * 2
        }
    }

    /**
     * Handle start result
     */
    private fun handleStartResult(completion: (AudioError?) -> Unit, error: AudioError?) {
        if (error != null) {
            Log.e("TLAudioRecorderAudioEngine", "Failed to install audio tap: ${error.message}")
            completion(error)
        } else {
            Log.d("TLAudioRecorderAudioEngine", "Audio engine started successfully")
            completion(null)
        }
    }

    /**
     * Start reading thread
     */
    private fun startReadingThread() {
        readerActive = true
        val bufferSize = getBufferSize()
        
        readerThread = Thread {
            val buffer = ByteArray(bufferSize)
            
            // The loop exits when either flag goes false. stop() clears readerActive through
            // removeAudioTap, and running is cleared by stop(), release or a failed install.
            while (readerActive && running) {
                try {
                    val bytesRead = recorder?.read(buffer, 0, buffer.size) ?: 0
                    // A read returns a negative error code or 0 when nothing was delivered. Those
                    // results are skipped and the loop keeps polling.
                    if (bytesRead > 0) {
                        // The buffer is reused on every pass, so each callback receives its own
                        // copy trimmed to the bytes actually read.
                        dataCallback?.invoke(buffer.copyOf(bytesRead))
                    }
                    
                    // Small sleep to prevent tight loop
                    Thread.sleep(10)
                } catch (e: Exception) {
                    // stopReadingThread interrupts the thread, so an InterruptedException from the
                    // sleep lands here. Because readerActive is already false, that stop is not
                    // reported as an error. Either way the thread ends.
                    if (readerActive) {
                        Log.e("TLAudioRecorderAudioEngine", "Error reading audio data: ${e.message}", e)
                        val error = AudioError.fromReadError(e)
                        errorCallback?.invoke(error)
                    }
                    break
                }
            }
        }.apply {
            start()
        }
        
        Log.d("TLAudioRecorderAudioEngine", "Audio reading thread started")
    }

    /**
     * Stop reading thread
     */
    private fun stopReadingThread() {
        readerActive = false
        readerThread?.interrupt()
        // The wait is capped at one second so stopping cannot block indefinitely on a read in
        // progress.
        readerThread?.join(1000)  // Wait up to 1 second for thread to finish
        readerThread = null
        Log.d("TLAudioRecorderAudioEngine", "Audio reading thread stopped")
    }

    /**
     * Select audio source based on mic preference:
     * MIC for the built-in mic, VOICE_COMMUNICATION otherwise
     */
    private fun getAudioSource(): Int {
        return try {
            // Any failure to read the preference falls back to MIC.
            val useBuiltInMic =
                AudioRecorderManager.getInstance(context).isUseBuiltInMic()

            return if (useBuiltInMic) {
                MediaRecorder.AudioSource.MIC
            } else {
                MediaRecorder.AudioSource.VOICE_COMMUNICATION
            }
        } catch (e: Exception) {
            Log.w("TLAudioRecorderAudioEngine", "Failed to get audio source, using default MIC: ${e.message}")
            return MediaRecorder.AudioSource.MIC
        }
    }

}
