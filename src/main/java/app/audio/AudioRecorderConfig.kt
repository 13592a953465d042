package app.audio

import android.content.Context
import android.media.AudioFormat
import android.util.Log
import app.audio.opus.OpusWavConverter

/**
 * AudioRecorderConfig - read parameters from options and set to the Recorder related settings
 */
class AudioRecorderConfig private constructor() {

    /**
     * A null map passed to setOptions leaves these options in place, so later calls keep them.
     */
    private var options: Map<String, Any?> = emptyMap()

    init {
        Log.d("TLAudioRecorderConfig", "TLAudioRecorderConfig initialized")
        setup()
    }

    companion object {
        private var instance: AudioRecorderConfig? = null

        // Synchronized method to ensure that only one thread can execute this method at a time,
        // providing a global access point to the instance.
        @Synchronized
        fun getInstance(): AudioRecorderConfig {
            if (instance == null) {
                setInstance(AudioRecorderConfig())
            }
            return instance!!
        }

        private fun setInstance(audioRecorderConfig: AudioRecorderConfig) {
            instance = audioRecorderConfig
        }
    }

    /**
     * Keys are the accepted sampleSize values and each value is what setEncoding receives. Any
     * other size, such as 24, falls back to ENCODING_PCM_16BIT.
     */
    private val encodings = mapOf(
        16 to AudioFormat.ENCODING_PCM_16BIT,
        32 to AudioFormat.ENCODING_PCM_32BIT,
        64 to AudioFormat.ENCODING_PCM_FLOAT
    )

    fun setOptions(context: Context?, newOptions: Map<String, Any?>?) {
        // A null map keeps the previous options, so setOptions(ctx, null) applies the last
        // settings again.
        if(newOptions != null)
            this.options = newOptions

        val bufferConverter = AudioBufferConverter.getInstance()
        val builtInMic = options["builtInMic"] as?  Boolean ?: false
        // Numbers may arrive as Double or Int, so both are tried: 16.0 and 16 both give 16.
        val sampleSize = (options["sampleSize"] as? Double)?.toInt() ?: options["sampleSize"] as? Int ?: 16
        // sampleRate is read only as Double. An Int value here falls back to the converter's
        // current rate.
        val sampleRate = options["sampleRate"] as? Double
            ?: bufferConverter.getSampleRate()
        val channels = (options["channels"] as? Double)?.toInt() ?: options["channels"] as? Int
            ?: bufferConverter.getChannelCount()
        val bitRate = (options["bitRate"] as? Double)?.toInt() ?: options["bitRate"] as? Int ?: 8000
        val opusCompression = options["opusCompression"] as? Boolean ?: false

        // audio recorder clip settings
        val chunkDuration = options["chunkDuration"] as? Double ?: 1.0

        val encoding = encodings[sampleSize] ?: AudioFormat.ENCODING_PCM_16BIT

        // set if use build-in mic
        AudioRecorderManager.getInstance(null).setUseBuiltInMic(builtInMic)

        bufferConverter.setEncoding(encoding)
        bufferConverter.setSampleRate(sampleRate)
        bufferConverter.setChannelCount(channels)

        // wav to ogg converter
        val opusConverter = OpusWavConverter.getInstance()
        // The encoder takes a whole rate, so 44100.0 becomes 44100 and any fraction is dropped.
        opusConverter.setEncoderSampleRate(sampleRate.toInt())
        opusConverter.setEncoderChannels(channels)
        opusConverter.setEncoderBitrate(bitRate)

        // File Recorder
        if (context != null) {
            val audioFileRecorder = AudioFileRecorder.getInstance(context)
            audioFileRecorder.setClipDuration(chunkDuration)
            audioFileRecorder.setConvertClips(opusCompression)
        } else {
            Log.w("TLAudioRecorderConfig", "setOptions: context is null, cannot set AudioFile options")
        }

        Log.d("TLAudioRecorderConfig", "Config options set: builtInMic=$builtInMic, sampleSize=$sampleSize, sampleRate=$sampleRate, channels=$channels, bitRate=$bitRate，chunkDuration=$chunkDuration，opusCompression=$opusCompression")
    }

    fun setup() {
        Log.d("TLAudioRecorderConfig", "Setting up audio recorder config")
        Log.d("TLAudioRecorderConfig", "Audio recorder config setup completed")
    }

}
