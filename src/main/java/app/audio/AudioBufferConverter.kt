/*
 * Holds one process-wide PCM format (encoding, channel count, sample rate) and turns incoming byte
 * buffers into 16-bit PCM or hands them back unchanged. A caller sets the format through the
 * setters, then calls createConverter. createConverter checks that AudioFormat.Builder accepts
 * those settings and marks the converter running. convert refuses all work until then, and again
 * after clean. The encoding field picks the conversion branch on every convert call.
 */
package app.audio

import android.media.AudioFormat
import android.util.Log
import kotlin.math.max
import kotlin.math.min

/**
 * The private constructor means the only instance comes from getInstance.
 */
class AudioBufferConverter private constructor() {

    /**
     * Selects the branch in convert; a value other than the three handled encodings passes buffers
     * through unchanged.
     */
    private var encoding: Int = AudioFormat.ENCODING_PCM_16BIT
    /**
     * Only 2 maps to a stereo mask in buildFormat; 0, 3 or any other count is built as mono.
     */
    private var channelCount: Int = 1
    /**
     * Truncated to Int when the format is built, so 44100.9 becomes 44100.
     */
    private var sampleRate: Double = 48000.0
    /**
     * Set by createConverter and cleared by clean; convert returns null while it is false.
     */
    private var running: Boolean = false

    companion object {
        private var instance: AudioBufferConverter? = null

        /**
         * Synchronized so that two threads calling it at the same moment cannot each create an
         * instance.
         */
        @Synchronized
        fun getInstance(): AudioBufferConverter {
            if (instance == null) {
                instance = AudioBufferConverter()
            }
            return instance!!
        }
    }

    init {
        Log.d("TLAudioRecorderAudioBuffer", "TLAudioRecorderAudioBuffer initialized")
    }

    /**
     * A rejected format returns false without touching running, so an earlier successful call
     * stays in effect.
     */
    fun createConverter(): Boolean {
        Log.d("TLAudioRecorderAudioBuffer", "Creating audio converter")

        return try {
            val format = buildFormat()
            if (format == null) {
                Log.e("TLAudioRecorderAudioBuffer", "Failed to create audio converter: invalid format")
                return false
            }

            running = true
            Log.d("TLAudioRecorderAudioBuffer", "Audio converter created successfully")
            true
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioBuffer", "Failed to create audio converter: ${e.message}")
            false
        }
    }

    /**
     * AudioFormat.Builder throws IllegalArgumentException for an encoding or sample rate it does
     * not accept. That is caught here and turned into null, which is how createConverter detects
     * bad settings.
     */
    fun buildFormat(): AudioFormat? {
        return try {
            val channelMask = when (channelCount) {
                1 -> AudioFormat.CHANNEL_IN_MONO
                2 -> AudioFormat.CHANNEL_IN_STEREO
                else -> AudioFormat.CHANNEL_IN_MONO
            }

            AudioFormat.Builder()
                .setEncoding(encoding)
                .setSampleRate(sampleRate.toInt())
                .setChannelMask(channelMask)
                .build()
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioBuffer", "Failed to create converter format: ${e.message}")
            null
        }
    }

    /**
     * Returns null when not running, on an empty buffer or on any exception. Otherwise it returns
     * the result of the branch chosen by encoding, which for 16-bit and unknown encodings is the
     * very same array, not a copy.
     */
    fun convert(buffer: ByteArray): ByteArray? {
        return try {
            if (!running) {
                Log.e("TLAudioRecorderAudioBuffer", "Audio converter not available")
                return null
            }

            if (buffer.isEmpty()) {
                Log.e("TLAudioRecorderAudioBuffer", "Empty audio buffer")
                return null
            }

            when (encoding) {
                AudioFormat.ENCODING_PCM_16BIT -> passThrough(buffer)
                AudioFormat.ENCODING_PCM_FLOAT -> convertFloatBuffer(buffer)
                AudioFormat.ENCODING_PCM_32BIT -> convertInt32Buffer(buffer)
                else -> passThrough(buffer)
            }
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioBuffer", "Failed to process audio buffer: ${e.message}")
            null
        }
    }

    fun getEncoding(): Int {
        return encoding
    }

    fun getChannelCount(): Int {
        return channelCount
    }

    fun getSampleRate(): Double {
        return sampleRate
    }

    fun setEncoding(value: Int) {
        encoding = value
    }

    fun setChannelCount(count: Int) {
        channelCount = count
    }

    fun setSampleRate(rate: Double) {
        sampleRate = rate
    }

    private fun passThrough(buffer: ByteArray): ByteArray {
        return buffer
    }

    private fun convertFloatBuffer(buffer: ByteArray): ByteArray {
        return if (encoding == AudioFormat.ENCODING_PCM_16BIT) {
            floatToPcm16(buffer)
        } else {
            buffer
        }
    }

    private fun convertInt32Buffer(buffer: ByteArray): ByteArray {
        return if (encoding == AudioFormat.ENCODING_PCM_16BIT) {
            int32ToPcm16(buffer)
        } else {
            buffer
        }
    }

    // Little-endian 32-bit float samples to clamped little-endian 16-bit PCM
    private fun floatToPcm16(buffer: ByteArray): ByteArray {
        // Each sample takes four bytes and a trailing partial sample is dropped, so a 10-byte
        // buffer gives 2 samples and 4 output bytes.
        val sampleCount = buffer.size / 4
        val output = ByteArray(sampleCount * 2)

        for (i in 0 until sampleCount) {
            val byteIndex = i * 4
            // Bytes are assembled least significant first, then reinterpreted as IEEE 754 float
            // bits.
            val float = Float.fromBits(
                (buffer[byteIndex].toInt() and 0xFF) or
                        ((buffer[byteIndex + 1].toInt() and 0xFF) shl 8) or
                        ((buffer[byteIndex + 2].toInt() and 0xFF) shl 16) or
                        ((buffer[byteIndex + 3].toInt() and 0xFF) shl 24)
            )

            // toInt truncates toward zero: 0.5f gives 16383 (from 16383.5) and -1.0f gives -32767.
            val scaled = (float * Short.MAX_VALUE).toInt()
            // Out-of-range floats are clamped, so 1.5f scales to 49150 and becomes 32767.
            val shortValue = max(Short.MIN_VALUE.toInt(), min(Short.MAX_VALUE.toInt(), scaled))

            val outIndex = i * 2
            // Written little-endian: 16383 (0x3FFF) becomes the bytes 0xFF, 0x3F.
            output[outIndex] = (shortValue and 0xFF).toByte()
            output[outIndex + 1] = ((shortValue shr 8) and 0xFF).toByte()
        }

        return output
    }

    // Little-endian 32-bit integer samples to 16-bit PCM, keeping the upper 16 bits
    private fun int32ToPcm16(buffer: ByteArray): ByteArray {
        val sampleCount = buffer.size / 4
        val output = ByteArray(sampleCount * 2)

        for (i in 0 until sampleCount) {
            val byteIndex = i * 4
            val int32Value = (buffer[byteIndex].toInt() and 0xFF) or
                    ((buffer[byteIndex + 1].toInt() and 0xFF) shl 8) or
                    ((buffer[byteIndex + 2].toInt() and 0xFF) shl 16) or
                    ((buffer[byteIndex + 3].toInt() and 0xFF) shl 24)

            // The arithmetic shift keeps the sign: 0x12345678 gives 0x1234 and 0xFFFF0000 gives
            // -1. The result always fits a Short, so toShort loses nothing.
            val scaled = int32Value shr 16
            val shortValue = scaled.toShort()

            val outIndex = i * 2
            output[outIndex] = (shortValue.toInt() and 0xFF).toByte()
            output[outIndex + 1] = ((shortValue.toInt() shr 8) and 0xFF).toByte()
        }

        return output
    }

    /**
     * Only clears running; the format settings stay, so a later createConverter can reuse them.
     */
    fun clean() {
        Log.d("TLAudioRecorderAudioBuffer", "#AudioService# ${AudioBufferConverter::class.java.simpleName}.clean: ...")

        try {
            running = false
            Log.d("TLAudioRecorderAudioBuffer", "#AudioService# ${AudioBufferConverter::class.java.simpleName}.clean: done")
        } catch (error: Exception) {
            Log.e("TLAudioRecorderAudioBuffer", "#AudioService# ${AudioBufferConverter::class.java.simpleName}.clean: error - ${error.message}", error)
            running = false
        }
    }
}
