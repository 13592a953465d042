package app.audio.opus

import java.io.File

/**
 * Singleton wrapper around the native Opus converter with manual encoder parameter control.
 * Provides WAV to OGG conversion.
 */
class OpusWavConverter private constructor() {
    
    companion object {
        // Load the native libraries; a library that is already loaded is not treated as an error
        init {
            // Libraries load in list order, and a failure on one never stops the later ones or
            // throws from this block, so a missing library only shows up when a native call is
            // made.
            val libraries = listOf("ogg", "opus", "opusconverter")
            libraries.forEach { lib ->
                try {
                    System.loadLibrary(lib)
                    android.util.Log.d("TLOpusConverter", "Successfully loaded library: $lib")
                } catch (e: UnsatisfiedLinkError) {
                    val errorMessage = e.message ?: ""
                    // An UnsatisfiedLinkError whose message mentions "already loaded" is logged at
                    // debug level; any other message is logged as an error.
                    if (errorMessage.contains("already loaded") || 
                        (errorMessage.contains("library") && errorMessage.contains("already loaded"))) {
                        android.util.Log.d("TLOpusConverter", "Library $lib already loaded")
                    } else {
                        android.util.Log.e("TLOpusConverter", "Failed to load library $lib: $errorMessage")
                    }
                } catch (e: Exception) {
                    android.util.Log.e("TLOpusConverter", "Unexpected error loading library $lib: ${e.message}")
                }
            }
            android.util.Log.d("TLOpusConverter", "Native library loading attempt completed")
        }
        
        // Single shared converter instance
        private val converter by lazy {
            // Created on first use, after the load attempt above; its encoder settings are shared
            // by every caller of this class.
            com.opus.converter.OpusConverter()
        }
        
        @Volatile
        private var INSTANCE: OpusWavConverter? = null
        
        fun getInstance(): OpusWavConverter {
            // Double-checked locking: the volatile field lets the unlocked read see a fully built
            // instance, and the second check inside the lock stops two threads from each creating
            // one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: OpusWavConverter().also { INSTANCE = it }
            }
        }
    }
    
    
    /**
     * Convert WAV to OGG
     * 
     * @param wavFilePath Input WAV file path
     * @param oggFilePath Output OGG file path; must not exist yet
     * @return Result containing output file path on success, or error on failure
     */
    fun convertWavToOgg(
        wavFilePath: String,
        oggFilePath: String
    ): Result<String> {
        return try {
            android.util.Log.d("TLOpusConverter", "Converting WAV to OGG: $wavFilePath -> $oggFilePath")
            
            val wavFile = File(wavFilePath)
            if (!wavFile.exists()) {
                return Result.failure(IllegalArgumentException("WAV file does not exist: $wavFilePath"))
            }
            
            // Refuse to overwrite an existing output file
            val oggFile = File(oggFilePath)
            if (oggFile.exists()) {
                return Result.failure(IllegalArgumentException("OGG file already exists: $oggFilePath"))
            }
            
            // Ensure output directory exists
            oggFile.parentFile?.mkdirs()
            
            // ENCODE: Use converter to convert WAV to OGG
            val result = converter.convertWavToOgg(wavFilePath, oggFilePath)
            
            // A null from the converter is the only failure signal it gives; a non-null value is
            // returned as the output path.
            if (result != null) {
                android.util.Log.d("TLOpusConverter", "WAV to OGG conversion successful: $result")
                Result.success(result)
            } else {
                Result.failure(RuntimeException("WAV to OGG conversion failed"))
            }
        } catch (e: Exception) {
            // Only Exception is caught, so Errors such as UnsatisfiedLinkError from the native
            // call propagate to the caller.
            android.util.Log.e("TLOpusConverter", "WAV to OGG conversion failed: ${e.message}")
            Result.failure(e)
        }
    }
    
    /**
     * Set the encoder bitrate used for subsequent conversions
     */
    fun setEncoderBitrate(bitrate: Int): Boolean {
        return try {
            android.util.Log.i("TLOpusConverter", "Opus encoding set bitrate: $bitrate")
            // Returns the converter's own result; false means either it refused the value or it
            // threw.
            converter.setBitrate(bitrate)
        } catch (e: Exception) {
            android.util.Log.e("TLOpusConverter", "Failed to set bitrate: ${e.message}")
            false
        }
    }
    
    /**
     * Set the encoder channel count used for subsequent conversions
     */
    fun setEncoderChannels(channels: Int): Boolean {
        return try {
            android.util.Log.i("TLOpusConverter", "Opus encoding set channels: $channels")
            converter.setChannels(channels)
        } catch (e: Exception) {
            android.util.Log.e("TLOpusConverter", "Failed to set channels: ${e.message}")
            false
        }
    }
    
    /**
     * Set the encoder sample rate used for subsequent conversions
     */
    fun setEncoderSampleRate(sampleRate: Int): Boolean {
        return try {
            android.util.Log.i("TLOpusConverter", "Opus encoding set sample rate: $sampleRate")
            converter.setSampleRate(sampleRate)
        } catch (e: Exception) {
            android.util.Log.e("TLOpusConverter", "Failed to set sample rate: ${e.message}")
            false
        }
    }
    
}
