/*
 * Records raw PCM buffers into one session-wide WAV file and a rolling series of fixed-length clip
 * files, then turns them into finished WAV and OGG outputs. open() creates a session folder under
 * the app's files/audio directory, with the main file in temp/ and clips in temp/clips/, and works
 * out the result paths in advance. processBuffer() appends each buffer to both streams and, once a
 * clip reaches its frame threshold, renames it, finalizes it and starts a new one. Finalizing
 * (formatAudioFile) moves a file out of temp, prepends a 44-byte PCM WAV header and can convert it
 * to OGG. close() finalizes the main file and the last clip, waits up to 5 seconds, deletes temp/
 * and returns the paths and duration. The expected order is open, processBuffer repeatedly, an
 * optional stopClip, then close, all on one process-wide instance.
 */
package app.audio

import android.content.Context
import android.util.Log
import app.audio.opus.OpusWavConverter
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

/**
 * Only the application context is kept, in appContext, so the single instance does not hold on to
 * the caller's context; the private constructor means instances come only from getInstance.
 */
class AudioFileRecorder private constructor(context: Context) {
    companion object {
        /**
         * Created lazily on the first getInstance call and kept for the life of the process; later
         * calls ignore their context argument.
         */
        private var instance: AudioFileRecorder? = null

        /**
         * Only this accessor is synchronized; the recording state below is held in plain fields
         * with no locking.
         */
        @Synchronized
        fun getInstance(context: Context): AudioFileRecorder {
            if (instance == null) {
                instance = AudioFileRecorder(context)
            }
            return instance!!
        }
    }

    /**
     * Set by open() with six keys whose missing values become empty strings, replaced by close()
     * with a seventh key audio_time, and emptied by clean() and at the start of close().
     */
    private var resultInfo: Map<String, String?> = mapOf()

    /**
     * The audio/<id> folder of the current session; createMainWavFile and createClipFile throw
     * IllegalStateException while it is null, and close() deletes its temp subfolder.
     */
    private var sessionDir: File? = null

    private var wavFile: File? = null
    private var wavStream: FileOutputStream? = null
    /**
     * Frames written to the main file since open(); close() divides it by the sample rate for
     * audio_time, e.g. 48000 frames at 16000 Hz gives "3.0".
     */
    private var samplesWritten = 0L

    private var clipFile: File? = null
    private var clipStream: FileOutputStream? = null
    /**
     * Read at open() to set samplesPerClip and at each rotation for the duration in the clip's
     * name, so changing it mid-session changes the name but not the threshold until the next
     * open().
     */
    private var clipDurationSeconds = 1.0
    /**
     * Threshold compared against clipSamples. For example, 16000 Hz * 1.0 s = 16000.
     */
    private var samplesPerClip = 0L
    /**
     * Frames in the current clip; reset to zero on each rotation, so the frames by which a buffer
     * overshot the threshold are not carried into the next clip.
     */
    private var clipSamples = 0L
    /**
     * Incremented before each rename, so the first clip is tagged 1; close() increments it once
     * more for the last, partial clip.
     */
    private var clipIndex = 0

    /**
     * Controls whether rotated clips and the final clip are also converted to OGG; close() always
     * converts the main file.
     */
    private var convertClips = false
    /**
     * When false, processBuffer keeps appending to the current clip but never rotates it; open()
     * sets it back to true, stopClip() and close() clear it.
     */
    private var startNewClips = true

    private val appContext = context.applicationContext
    
    /**
     * Absolute paths of files being finalized, checked by listClipFiles; the WAV path is set only
     * while the header is written, and the OGG path from the start of conversion until its
     * completion callback.
     */
    private var progressingWavPath: String? = null
    private var progressingOggPath: String? = null

    init {
        Log.d("TLAudioRecorderAudioFile", "TLAudioRecorderAudioFile initialized")
    }

    /**
     * Maps a temp path to its final WAV location by string replacement:
     * session/temp/record_audio.wav becomes session/record_audio.wav, and
     * session/temp/clips/123_1_1000.wav becomes session/clips_wav/123_1_1000.wav. Returns null for
     * blank input, for a path without a parent, or for one containing neither /temp nor
     * /temp/clips. It also creates the target folder, so open() calling it makes clips_wav exist
     * before any clip is finalized.
     */
    private fun resolveWavPath(path: String?): String? {
        if (path == null || path.isBlank()) return null
        val file = File(path)
        val parent = file.parentFile
        if (parent == null) {
            Log.w("TLAudioRecorderAudioFile", "wavFormatedAudioFilePath: parent directory is null for: $path")
            return null
        }
        
        val parentName = parent.name
        val result = when (parentName) {
            "temp" -> path.replace("/temp", "")
            "clips" -> {
                val grandParent = parent.parentFile
                if (grandParent?.name == "temp") {
                    path.replace("/temp/clips", "/clips_wav")
                } else {
                    // A clips folder that is not under temp maps to a clips_wav folder beside it.
                    path.replace("/clips", "/clips_wav")
                }
            }
            else -> {
                // For other parent names, /temp/clips is checked before /temp so that a clip path
                // maps to clips_wav and not to a plain clips folder.
                when {
                    path.contains("/temp/clips") -> path.replace("/temp/clips", "/clips_wav")
                    path.contains("/temp") -> path.replace("/temp", "")
                    else -> {
                        Log.w("TLAudioRecorderAudioFile", "wavFormatedAudioFilePath: invalid parent directory '${parent.name}' for: $path")
                        return null
                    }
                }
            }
        }
        
        if (result == null) {
            Log.e("TLAudioRecorderAudioFile", "wavFormatedAudioFilePath: failed to generate path for: $path")
            return null
        }
        
        val targetDir = File(result).parentFile
        if (targetDir != null && !targetDir.exists()) {
            AudioPathManager.getInstance(appContext).ensureDirectory(targetDir)
        }
        
        return result
    }

    /**
     * Derives the OGG path from a resolved WAV path: clips_wav becomes clips_ogg and .wav becomes
     * .ogg, so session/record_audio.wav gives session/record_audio.ogg and
     * session/clips_wav/123_1_1000.wav gives session/clips_ogg/123_1_1000.ogg. A null input gives
     * null, and like resolveWavPath it creates the target folder.
     */
    private fun resolveOggPath(wavPath: String?): String? {
        if (wavPath == null) return null
        
        val oggPath = if (wavPath.contains("/clips_wav")) {
            wavPath.replace("/clips_wav", "/clips_ogg")
        } else {
            wavPath
        }
        
        val result = oggPath.replace(".wav", ".ogg")
        val targetDir = File(result).parentFile
        if (targetDir != null && !targetDir.exists()) {
            AudioPathManager.getInstance(appContext).ensureDirectory(targetDir)
        }
        
        return result
    }

    private fun getAudioDir(): File {
        return File(appContext.filesDir, "audio")
    }

    private fun createSessionDir(): File {
        val audioDir = getAudioDir()
        // The name is the current time in milliseconds times 1000, so it always ends in three
        // zeros; createClipFile names clips the same way.
        val sessionName = "${System.currentTimeMillis() * 1000}"
        val sessionDir = File(audioDir, sessionName)
        if (!sessionDir.exists()) {
            sessionDir.mkdirs()
        }
        return sessionDir
    }

    /**
     * Needs open() to have set sessionDir first; because the name is fixed, each session has a
     * single main file.
     */
    private fun createMainWavFile(): File {
        val session = sessionDir ?: throw IllegalStateException("Session directory not created")
        val tempDir = File(session, "temp")
        AudioPathManager.getInstance(appContext).ensureDirectory(tempDir)
        return File(tempDir, "record_audio.wav")
    }

    /**
     * Called at open() and after every rotation; the timestamp name keeps successive clips in
     * creation order, and renameClipFile later appends index and duration to it.
     */
    private fun createClipFile(): File {
        val session = sessionDir ?: throw IllegalStateException("Session directory not created")
        val tempDir = File(session, "temp")
        val audioPathManager = AudioPathManager.getInstance(appContext)
        audioPathManager.ensureDirectory(tempDir)
        
        val clipsDir = File(tempDir, "clips")
        audioPathManager.ensureDirectory(clipsDir)
        
        val timestamp = "${System.currentTimeMillis() * 1000}"
        return File(clipsDir, "$timestamp.wav")
    }

    /**
     * Turns a headerless PCM file into a WAV file by writing a 44-byte header plus a copy of the
     * data to temp_<name> in the same folder, then deleting the original and renaming the copy
     * over it. Missing files, empty files and files that already start with RIFF are left
     * untouched, so a second call changes nothing. Failures are logged rather than thrown, so
     * formatAudioFile carries on with whatever file remains.
     */
    private fun addWavHeader(file: File) {
        try {
            if(!file.exists()){
                Log.e("TLAudioRecorderAudioFile", "WAV file does not exist: ${file.absolutePath}")
                return
            }
            
            val fileSize = file.length()
            if (fileSize <= 0) {
                Log.e("TLAudioRecorderAudioFile", "WAV file is empty: ${file.absolutePath}")
                return
            }

            // 已以 RIFF 开头的文件不再添加头部
            RandomAccessFile(file, "r").use { headerRaf ->
                val riffTag = ByteArray(4)
                // A file shorter than 4 bytes fails this check and gets a header.
                if (headerRaf.read(riffTag) == 4 && String(riffTag, Charsets.UTF_8) == "RIFF") {
                    return
                }
            }
            
            // The format is read from AudioBufferConverter at finalization, not stored while
            // recording, so it has to still match the recorded data at this point.
            val sampleRate = AudioBufferConverter.getInstance().getSampleRate()

            val channels = AudioBufferConverter.getInstance().getChannelCount()
            // AudioRecorderEngine records 16-bit PCM whatever encoding is set, and convert()
            // passes it through.
            val bitsPerSample = 16

            // Worked values for 16 kHz mono: blockAlign = 16 / 8 * 1 = 2 and byteRate = 2 * 16000
            // = 32000; stereo at 44100 Hz gives 4 and 176400.
            val blockAlign = bitsPerSample / 8 * channels
            val byteRate = (blockAlign * sampleRate).toInt()
            val audioDataSize = fileSize
            // The RIFF size leaves out the first 8 bytes: the 36 header bytes after them plus the
            // data, so 32000 data bytes give 32036.
            val fileSizeWithHeader = 36 + audioDataSize

            Log.d("TLAudioRecorderAudioFile", "Audio format: sampleRate=$sampleRate, channels=$channels, bitsPerSample=$bitsPerSample")

            // The header and data go to a separate file instead of shifting the data in place, so
            // the original stays intact until the copy is complete.
            val tempFile = File(file.parent, "temp_${file.name}")
            
            RandomAccessFile(tempFile, "rw").use { raf ->
                // RIFF 头部
                raf.write("RIFF".toByteArray())
                // RandomAccessFile writes big-endian, so each multi-byte field is byte-reversed to
                // the little-endian order WAV requires.
                raf.writeInt(Integer.reverseBytes(fileSizeWithHeader.toInt()))
                raf.write("WAVE".toByteArray())

                // fmt 子块
                raf.write("fmt ".toByteArray())
                raf.writeInt(Integer.reverseBytes(16)) // 子块大小
                raf.writeShort(java.lang.Short.reverseBytes(1).toInt()) // 音频格式: PCM
                raf.writeShort(java.lang.Short.reverseBytes(channels.toShort()).toInt())
                raf.writeInt(Integer.reverseBytes(sampleRate.toInt()))
                raf.writeInt(Integer.reverseBytes(byteRate))
                raf.writeShort(java.lang.Short.reverseBytes(blockAlign.toShort()).toInt())
                raf.writeShort(java.lang.Short.reverseBytes(bitsPerSample.toShort()).toInt())
                
                // data 子块
                raf.write("data".toByteArray())
                raf.writeInt(Integer.reverseBytes(audioDataSize.toInt()))
                
                // 从原始文件复制音频数据到新文件
                RandomAccessFile(file, "r").use { originalRaf ->
                    val buffer = ByteArray(8192) // 8KB 缓冲区
                    var bytesRead: Int
                    var totalCopied = 0L
                    
                    // Copies in 8 KB chunks until read returns -1; the data size in the header was
                    // taken before the copy, and a mismatch is only logged.
                    while (originalRaf.read(buffer).also { bytesRead = it } > 0) {
                        raf.write(buffer, 0, bytesRead)
                        totalCopied += bytesRead
                    }
                    
                    Log.d("TLAudioRecorderAudioFile", "Copied $totalCopied bytes from original file (expected: $fileSize)")
                    
                    // 验证数据完整性
                    if (totalCopied != fileSize) {
                        Log.w("TLAudioRecorderAudioFile", "Warning: Copied bytes ($totalCopied) != file size ($fileSize)")
                    }
                }
            }
            
            // 验证临时文件存在且大小合理
            if (!tempFile.exists() || tempFile.length() <= 0) {
                Log.e("TLAudioRecorderAudioFile", "Temporary WAV file creation failed")
                tempFile.delete()
                return
            }
            
            // 使用 File API 替换原文件
            if (!(file.delete() && tempFile.renameTo(file))) {
                Log.e("TLAudioRecorderAudioFile", "Failed to replace file with WAV header")
                // 删除临时文件
                tempFile.delete()
            }
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioFile", "Failed to add WAV header: ${e.message}")
        }
    }

    /**
     * Converts through OpusWavConverter, whose Result holds either the written path or an error.
     * If the converter wrote somewhere else, the file is moved to oggFile by rename, falling back
     * to copy and delete. onComplete runs at once when oggFile is non-empty, otherwise once after
     * 100 ms, whether or not the file has appeared by then. Errors are thrown as Exception
     * carrying the onCovertOgg code, and onComplete is not called on those paths.
     */
    private fun convertToOgg(wavFile: File, oggFile: File, onComplete: () -> Unit) {
        try {
            val oggWavConverter = OpusWavConverter.getInstance()
            val result = oggWavConverter.convertWavToOgg(wavFile.absolutePath, oggFile.absolutePath)
            
            result.onSuccess { actualPath ->
                if (actualPath != oggFile.absolutePath) {
                    Log.w("TLAudioRecorderAudioFile", "OGG file created at different path: $actualPath, expected: ${oggFile.absolutePath}")
                    val actualFile = File(actualPath)
                    if (actualFile.exists()) {
                        oggFile.parentFile?.mkdirs()
                        if (oggFile.exists()) {
                            oggFile.delete()
                        }
                        if (actualFile.renameTo(oggFile)) {
                            Log.d("TLAudioRecorderAudioFile", "OGG file moved to correct path: ${oggFile.absolutePath}")
                        } else {
                            try {
                                actualFile.copyTo(oggFile, overwrite = true)
                                actualFile.delete()
                                Log.d("TLAudioRecorderAudioFile", "OGG file copied to correct path: ${oggFile.absolutePath}")
                            } catch (e: Exception) {
                                Log.e("TLAudioRecorderAudioFile", "Failed to move/copy OGG file: ${e.message}")
                                throw Exception("OGG conversion failed: ${AudioError.onCovertOgg.errorCode} - ${AudioError.onCovertOgg.message} - Failed to move/copy OGG file: ${e.message}")
                            }
                        }
                    }
                } else {
                    Log.d("TLAudioRecorderAudioFile", "Audio file converted to OGG: ${oggFile.absolutePath}")
                }
                
                val checkAndComplete = {
                    if (oggFile.exists() && oggFile.length() > 0) {
                        Log.d("TLAudioRecorderAudioFile", "OGG file confirmed at correct path: ${oggFile.absolutePath}, size: ${oggFile.length()}")
                        onComplete()
                    } else {
                        Log.w("TLAudioRecorderAudioFile", "OGG file not ready yet, will retry: ${oggFile.absolutePath}")
                        // The delayed callback runs on the main looper, so a caller that blocks
                        // the main thread waiting for completion only receives it after that wait
                        // ends.
                        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                            if (oggFile.exists() && oggFile.length() > 0) {
                                Log.d("TLAudioRecorderAudioFile", "OGG file ready after delay: ${oggFile.absolutePath}")
                            }
                            onComplete()
                        }, 100)
                    }
                }
                checkAndComplete()
            }.onFailure { error ->
                Log.e("TLAudioRecorderAudioFile", "Failed to convert to OGG: ${error.message}")
                // Thrown inside the inline onFailure block, so the outer catch wraps it a second
                // time and the final message carries the error code twice.
                throw Exception("OGG conversion failed: ${AudioError.onCovertOgg.errorCode} - ${AudioError.onCovertOgg.message} - ${error.message}")
            }
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioFile", "Failed to convert to OGG: ${e.message}")
            throw Exception("OGG conversion failed: ${AudioError.onCovertOgg.errorCode} - ${AudioError.onCovertOgg.message} - ${e.message}")
        }
    }

    /**
     * Appends index and duration before the extension, e.g. 123456.wav with index 3 and 1000 ms
     * becomes 123456_3_1000.wav, the layout that listClipFiles parses back. Returns null for a
     * blank or missing file, and the unchanged path when the rename fails, so callers carry on
     * with the old name.
     */
    private fun renameClipFile(filePath: String, fileIndex: Int, durationMs: Int): String? {
        if (filePath.isBlank()) {
            Log.w("TLAudioRecorderAudioFile", "renameClipFile: file path is empty")
            return null
        }
        
        val oldFile = File(filePath)
        if (!oldFile.exists()) {
            Log.e("TLAudioRecorderAudioFile", "renameClipFile: file does not exist: $filePath")
            return null
        }
        
        val oldName = oldFile.name
        val nameWithoutExt = oldName.substringBeforeLast(".")
        val ext = oldName.substringAfterLast(".")
        val newName = "${nameWithoutExt}_${fileIndex}_${durationMs}.${ext}"
        val newFile = File(oldFile.parent, newName)
        
        return try {
            if (oldFile.renameTo(newFile)) {
                newFile.absolutePath
            } else {
                Log.e("TLAudioRecorderAudioFile", "renameClipFile: failed to rename file: $filePath")
                filePath
            }
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioFile", "renameClipFile: failed to rename file: ${e.message}")
            filePath
        }
    }

    /**
     * Finalizes one recorded file: moves it out of temp to the path from resolveWavPath, adds the
     * WAV header and, when asked and the file is non-empty, converts it to OGG. completion runs
     * exactly once on every path that returns normally, including a null or unresolvable path and
     * a failed move, so latch-based callers are released. An exception from convertToOgg
     * propagates and skips completion.
     */
    private fun formatAudioFile(filePath: String?, convertToOgg: Boolean, completion: (() -> Unit)?) {
        if (filePath == null) {
            completion?.invoke()
            return
        }
        
        val wavPath = resolveWavPath(filePath)
        if (wavPath == null) {
            completion?.invoke()
            return
        }
        val sourceFile = File(filePath)
        val targetFile = File(wavPath)
        targetFile.parentFile?.mkdirs()
        // renameTo moves the file, so the temp path no longer exists after this succeeds.
        if (!sourceFile.exists() || !sourceFile.renameTo(targetFile)) {
            Log.e("TLAudioRecorderAudioFile", "formatAudioFile: failed to move file from $filePath to $wavPath")
            completion?.invoke()
            return
        }

        // Marks the WAV path for listClipFiles only while the header is being written.
        progressingWavPath = wavPath

        addWavHeader(targetFile)

        progressingWavPath = null

        // Checked after the header step, so an empty file that addWavHeader skipped is not
        // converted.
        val shouldConvert = convertToOgg && targetFile.length() > 0

        if (shouldConvert) {
            val oggPath = resolveOggPath(wavPath)
            if (oggPath == null) {
                completion?.invoke()
                return
            }
            
            progressingOggPath = oggPath

            val oggFile = File(oggPath)
            convertToOgg(targetFile, oggFile) {
                progressingOggPath = null
                completion?.invoke()
            }
        } else {
            completion?.invoke()
        }
    }

    /**
     * Starts a new session: re-enables clip rotation, creates the session folder, opens fresh
     * streams for the main file and the first clip, and sets the per-clip frame threshold from the
     * current sample rate. Working out the final paths also creates the session's clips_wav and
     * clips_ogg folders. Exceptions are logged and rethrown, and any fields set before the failure
     * keep their new values.
     */
    fun open() {
        Log.d("TLAudioRecorderAudioFile", "open: opening audio files")
        
        try {
            resultInfo = mapOf()
            startNewClips = true

            sessionDir = createSessionDir()

            wavFile = createMainWavFile()
            // FileOutputStream creates the file, or truncates it if it exists. A stream left
            // open by an earlier open() without close() is closed first.
            wavStream?.close()
            wavStream = FileOutputStream(wavFile!!)

            clipFile = createClipFile()
            clipStream?.close()
            clipStream = FileOutputStream(clipFile!!)

            samplesWritten = 0L
            clipIndex = 0
            clipSamples = 0L

            val sampleRate = AudioBufferConverter.getInstance().getSampleRate()
            Log.d("TLAudioRecorderAudioFile", "Audio file sample rate value:" + sampleRate)
            // Fixed for the whole session, e.g. 16000 Hz and 0.5 s give 8000 frames per clip.
            samplesPerClip = (sampleRate * clipDurationSeconds).toLong()

            val wavPathValue = wavFile?.absolutePath ?: ""
            val clipPathValue = clipFile?.absolutePath ?: ""

            val wavFormatedPath = resolveWavPath(wavPathValue)
            val wavChangeToOggPath = resolveOggPath(wavFormatedPath)
            val clipPathFormatedPath = resolveWavPath(clipPathValue)
            val clipPathChangeToOggPath = resolveOggPath(clipPathFormatedPath)

            // The clips entries hold folder paths, not file paths; a later close() replaces this
            // map.
            resultInfo = mapOf(
                "wavFileName" to (wavFormatedPath?.let { File(it).name } ?: ""),
                "wavFilePath" to (wavFormatedPath ?: ""),
                "wavClipsPath" to (clipPathFormatedPath?.let { File(it).parent } ?: ""),
                "oggFileName" to (wavChangeToOggPath?.let { File(it).name } ?: ""),
                "oggFilePath" to (wavChangeToOggPath ?: ""),
                "oggClipsPath" to (clipPathChangeToOggPath?.let { File(it).parent } ?: "")
            )
            
            Log.d("TLAudioRecorderAudioFile", "open: audio files opened successfully")
            
            resultInfo.forEach { (key, value) ->
                Log.d("TLAudioRecorderAudioFile", "$key: $value")
            }
           
            
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioFile", "open: failed to open audio files: ${e.message}")
            throw e
        }
    }

    /**
     * Appends one PCM buffer to the main file and to the current clip, counts its frames, and
     * rotates the clip when its count reaches samplesPerClip. Before open() or after close(), the
     * null files make it return without writing. Exceptions are logged and not rethrown, so the
     * caller keeps feeding buffers.
     */
    fun processBuffer(buffer: ByteArray) {
        try {
            if (wavFile == null || clipFile == null) {
                Log.w("TLAudioRecorderAudioFile", "processBuffer: file or clipFile is null")
                return
            }

            // FileOutputStream is unbuffered, so each write is in the file before formatting later
            // moves it.
            wavStream?.write(buffer)

            // AudioRecorderEngine records 16-bit PCM whatever encoding is set, so every sample is
            // 2 bytes.
            val bytesPerSample = 2
            
            // Counted in frames, one sample of each channel. For example, a 3200-byte buffer at
            // 16-bit adds 1600 to each counter in mono and 800 in stereo.
            val samplesNumber = buffer.size / bytesPerSample / AudioBufferConverter.getInstance().getChannelCount()

            clipSamples += samplesNumber.toLong()
            samplesWritten += samplesNumber.toLong()

            clipStream?.write(buffer)

            if (!startNewClips) {
                Log.d("TLAudioRecorderAudioFile", "processBuffer: stop write new audioClipFile")
                return
            }

            // Checked after the buffer is written, so a clip can hold more than the threshold:
            // with samplesPerClip 16000 and 1024-frame buffers, the 16th buffer reaches 16384
            // frames, yet the name still records the nominal duration.
            if (clipSamples >= samplesPerClip) {
                val oldFile = clipFile?.absolutePath ?: ""
                val sampleRate = AudioBufferConverter.getInstance().getSampleRate()
                // Without a valid rate the clip is neither rotated nor renamed and keeps growing.
                if (sampleRate <= 0) {
                    Log.e("TLAudioRecorderAudioFile", "processBuffer: invalid sample rate")
                    return
                }
                
                clipIndex++

                clipStream?.close()
                // Cleared before finalizing; if createClipFile below throws, it stays null and
                // later buffers stop at the null check above.
                clipFile = null

                // Nominal length, e.g. 1.0 s gives 1000, whatever the clip actually holds.
                val durationMs = (clipDurationSeconds * 1000).toInt()
                clipSamples = 0L

                val renamedFile = renameClipFile(oldFile, clipIndex, durationMs)
                if (renamedFile != null) {
                    // Runs synchronously on the calling thread, including OGG conversion when
                    // convertClips is set. A failed conversion keeps the clip's WAV and does not
                    // stop the next clip from starting.
                    try {
                        formatAudioFile(renamedFile, convertClips, null)
                    } catch (e: Exception) {
                        Log.e("TLAudioRecorderAudioFile", "processBuffer: failed to format clip: $renamedFile, error: ${e.message}")
                    }
                    
                    try {
                        val tempFile = File(renamedFile)
                        // Removes whatever is still at the renamed temp path, such as a clip that
                        // could not be moved.
                        AudioPathManager.getInstance(appContext).deletePath(tempFile)
                    } catch (e: Exception) {
                        Log.e("TLAudioRecorderAudioFile", "processBuffer: failed to delete temp file: $renamedFile, error: ${e.message}")
                    }
                }

                // The next clip starts straight away, so no buffer falls between two clips.
                clipFile = createClipFile()
                clipStream = FileOutputStream(clipFile!!)
            }
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioFile", "processBuffer: failed to process audio buffer: ${e.message}")
        }
    }

    /**
     * No checks are made: a zero or negative duration gives a threshold of zero or less at the
     * next open(), and then every buffer rotates the clip.
     */
    fun setClipDuration(duration: Double) {
        clipDurationSeconds = duration
    }

    /**
     * Applies to clips finalized from now on, including the last one in close().
     */
    fun setConvertClips(convert: Boolean) {
        convertClips = convert
    }

    /**
     * Rotation stops but writing goes on, so the current clip collects the rest of the recording
     * and close() finalizes it with its measured duration.
     */
    fun stopClip() {
        Log.d("TLAudioRecorderAudioFile", "stopClip: stopping audio clip")
        startNewClips = false
    }

    /**
     * Closes the streams and drops references. No files are deleted.
     */
    fun clean() {
        wavStream?.close()
        clipStream?.close()
        // Counters and progress paths are not reset; with wavFile null a later close() returns an
        // empty map, and the temp files stay in the session folder.
        wavFile = null
        clipFile = null
        sessionDir = null
        resultInfo = mapOf()
        Log.d("TLAudioRecorderAudioFile", "clean: resources cleaned")
    }

    /**
     * Lists the non-empty regular files in the given folder, such as the wavClipsPath or
     * oggClipsPath from the result map, and parses index and duration from each name:
     * 123456_3_1000.ogg gives fileIndex 3 and durationMs 1000, while a name with fewer than three
     * underscore parts or with non-numeric parts gives 0. Files in progress are listed once they
     * have data. Errors are logged and whatever was collected so far is returned.
     */
    fun listClipFiles(audioClipFilesPath: String): List<Map<String, Any>> {
        val clipFiles = mutableListOf<Map<String, Any>>()
        
        try {
            AudioPathManager.getInstance(appContext)
            val clipsDir = File(audioClipFilesPath)
            Log.d("TLAudioRecorderAudioFile", "clipFiles: checking path: $audioClipFilesPath")
            Log.d("TLAudioRecorderAudioFile", "clipFiles: directory exists: ${clipsDir.exists()}, isDirectory: ${clipsDir.isDirectory}")
            
            if (clipsDir.exists() && clipsDir.isDirectory) {
                // listFiles returns null on an I/O error, which yields an empty list; the order
                // follows the file system, not the clip index.
                val files = clipsDir.listFiles()
                Log.d("TLAudioRecorderAudioFile", "clipFiles: found ${files?.size ?: 0} files in directory")
                Log.d("TLAudioRecorderAudioFile", "clipFiles: progressingWavPath: $progressingWavPath, progressingOggPath: $progressingOggPath")
                
                files?.forEach { file ->
                    if (file.isFile) {
                        // Compared as path strings, so a match needs the same absolute form that
                        // formatAudioFile stored.
                        val isInProgress = file.path == progressingWavPath || file.path == progressingOggPath
                        
                        if (file.exists() && file.length() > 0) {
                            if (isInProgress) {
                                Log.d("TLAudioRecorderAudioFile", "clipFiles: file in progress but ready at target path: ${file.path}, size: ${file.length()}")
                            }
                            
                            val fileName = file.name
                            val nameWithoutExt = fileName.substringBeforeLast(".")
                            val parts = nameWithoutExt.split("_")
                            
                            val fileIndex: Int
                            val durationMs: Int
                            
                            if (parts.size >= 3) {
                                fileIndex = parts[1].toIntOrNull() ?: 0
                                durationMs = parts[2].toIntOrNull() ?: 0
                            } else {
                                fileIndex = 0
                                durationMs = 0
                            }
                            
                            clipFiles.add(mapOf(
                                "fileName" to fileName,
                                "filePath" to file.path,
                                "fileIndex" to fileIndex,
                                "durationMs" to durationMs
                            ))
                        } else {
                            if (isInProgress) {
                                Log.d("TLAudioRecorderAudioFile", "clipFiles: skipping file in progress (not ready at target path): ${file.path}, exists: ${file.exists()}, size: ${file.length()}")
                            } else {
                                Log.d("TLAudioRecorderAudioFile", "clipFiles: skipping invalid file: ${file.path}, exists: ${file.exists()}, size: ${file.length()}")
                            }
                        }
                    } else {
                        Log.d("TLAudioRecorderAudioFile", "clipFiles: skipping non-file: ${file.path}")
                    }
                }
            } else {
                Log.w("TLAudioRecorderAudioFile", "clipFiles: directory does not exist or is not a directory: $audioClipFilesPath")
            }
            
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioFile", "clipFiles: failed to get clip files: ${e.message}", e)
        }
        
        Log.d("TLAudioRecorderAudioFile", "clipFiles: returning ${clipFiles.size} files")
        return clipFiles
    }

    /**
     * Finalizes the session: names the last clip with its measured duration, finalizes the main
     * file (always with OGG) and the clip (OGG only when convertClips is set), waits up to 5 s for
     * both, then builds the result map, closes the streams, deletes temp/ and drops references.
     * Returns an empty map when open() was not called, the paths cannot be resolved or the sample
     * rate is invalid; other exceptions are rethrown after finally closes the streams.
     */
    fun close(): Map<String, String?> {
        try {
            // Cleared first, so any failure leaves getResultInfo empty instead of showing the
            // open() paths.
            resultInfo = mapOf()
            startNewClips = false
            
            val wavFilePath = wavFile?.absolutePath
            val clipFilePath = clipFile?.absolutePath
            
            // Both are null before open(), after clean() or close(), or when a rotation failed to
            // create the next clip.
            if (wavFilePath == null || clipFilePath == null) {
                return mapOf()
            }
            
            Log.d("TLAudioRecorderAudioFile", "close: Main file path = $wavFilePath")
            Log.d("TLAudioRecorderAudioFile", "close: Clip file path = $clipFilePath")
            
            val wavFormatedAudioFilePath = resolveWavPath(wavFilePath)
            val changeWavToOggFilePath = resolveOggPath(wavFormatedAudioFilePath)
            
            if (wavFormatedAudioFilePath == null || changeWavToOggFilePath == null) {
                Log.e("TLAudioRecorderAudioFile", "close: Failed to generate WAV/OGG file paths")
                return mapOf()
            }
            
            // 计算音频时长
            val sampleRate = AudioBufferConverter.getInstance().getSampleRate()
            if (sampleRate <= 0) {
                Log.e("TLAudioRecorderAudioFile", "close: Invalid sample rate")
                return mapOf()
            }
            
            val totalDuration = samplesWritten.toDouble() / sampleRate
            // Measured, not nominal: 8000 frames at 16000 Hz give 500 ms.
            val lastClipDurationMs = (clipSamples.toDouble() / sampleRate) * 1000
            
            clipIndex++
            val newClipFilePath = renameClipFile(clipFilePath, clipIndex, lastClipDurationMs.toInt())
            
            // resolveWavPath works on the path string, so it resolves while the clip is still at
            // its temp location.
            val clipPathFormatedAudioFilePath = newClipFilePath?.let { resolveWavPath(it) }
            val changeClipToOggFilePath = resolveOggPath(clipPathFormatedAudioFilePath)
            
            Log.d("TLAudioRecorderAudioFile", "close: Renamed clip file path = ${newClipFilePath ?: "null"}")
            
            // 格式化音频文件（同步等待完成）
            Log.d("TLAudioRecorderAudioFile", "close: Starting audio file formatting")
            
            // 创建信号量来同步等待转换完成
            val semaphore = java.util.concurrent.CountDownLatch(2)

            
            // 格式化主WAV文件
            formatAudioFile(wavFilePath, true) {
                semaphore.countDown()
                Log.d("TLAudioRecorderAudioFile", "close: Main file conversion completed")
            }
            
            // 格式化片段文件
            newClipFilePath?.let {
                // Both formatAudioFile calls run synchronously here; only the 100 ms retry in
                // convertToOgg can complete later, on the main looper.
                formatAudioFile(it, convertClips) {
                    semaphore.countDown()
                    Log.d("TLAudioRecorderAudioFile", "close: Clip file conversion completed")
                }
            } ?: run {
                // Releases the clip's count when there is no renamed clip to finalize, so the
                // latch can still reach zero.
                semaphore.countDown()
            }
            
            // 等待转换完成，最多等待5秒
            try {
                // On timeout the method still goes on to return the planned paths, whose OGG files
                // may not exist yet.
                val completed = semaphore.await(5, java.util.concurrent.TimeUnit.SECONDS)
                if (completed) {
                    Log.d("TLAudioRecorderAudioFile", "close: Clip file conversion completed")
                } else {
                    Log.w("TLAudioRecorderAudioFile", "close: Clip file conversion timeout, continuing with next steps")
                }
            } catch (e: InterruptedException) {
                Log.w("TLAudioRecorderAudioFile", "close: Audio file conversion wait interrupted")
                Thread.currentThread().interrupt()
            }
            
            // 更新结果信息
            val durationString = "%.1f".format(totalDuration)
            // audio_time is formatted with the default locale, so its decimal separator follows
            // the device, e.g. 3.0 or 3,0; unlike in open(), the clips entries can be null here.
            resultInfo = mapOf(
                "wavFileName" to File(wavFormatedAudioFilePath).name,
                "wavFilePath" to wavFormatedAudioFilePath,
                "wavClipsPath" to clipPathFormatedAudioFilePath?.let { File(it).parent },
                "oggFileName" to File(changeWavToOggFilePath).name,
                "oggFilePath" to changeWavToOggFilePath,
                "oggClipsPath" to changeClipToOggFilePath?.let { File(it).parent },
                "audio_time" to durationString
            )
            
            // 关闭文件流
            try {
                // Reached only after formatting; FileOutputStream's flush does nothing, so all
                // data was already in the files when they were moved.
                wavStream?.flush()
                clipStream?.flush()
                
                wavStream?.close()
                clipStream?.close()
                Log.d("TLAudioRecorderAudioFile", "close: File streams closed successfully")
            } catch (e: Exception) {
                Log.w("TLAudioRecorderAudioFile", "close: Exception occurred while closing file streams: ${e.message}")
            }
            
            // 重置状态
            samplesWritten = 0L
            // samplesPerClip is zeroed too, so open() has to set it again before the next session.
            samplesPerClip = 0L
            clipSamples = 0L
            clipIndex = 0
            
            // 清理temp文件夹下的文件
            try {
                val session = sessionDir
                if (session != null) {
                    val tempDir = File(session, "temp")
                    if (tempDir.exists()) {
                        // Removes the session's temp folder together with anything formatting
                        // could not move out of it.
                        AudioPathManager.getInstance(appContext).deletePath(tempDir)
                        Log.d("TLAudioRecorderAudioFile", "close: Temporary folder cleaned up")
                    }
                }
            } catch (e: Exception) {
                Log.w("TLAudioRecorderAudioFile", "close: Exception occurred while cleaning temporary folder: ${e.message}")
            }
            
            // 清理资源
            wavFile = null
            clipFile = null
            // With the files nulled, later processBuffer calls do nothing and a second close()
            // returns an empty map.
            sessionDir = null
            
            Log.d("TLAudioRecorderAudioFile", "close: Audio file closing completed, returning info:")
            resultInfo.forEach { (key, value) ->
                Log.d("TLAudioRecorderAudioFile", "  $key: $value")
            }
            
            return resultInfo
            
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioFile", "close: Failed to close audio file: ${e.message}", e)
            throw e
        } finally {
            // Also after an early return or a failed conversion, so no file stays open.
            wavStream?.close()
            clipStream?.close()
        }
    }

/**
 * Expects a path under temp/, because formatAudioFile resolves it the same way. Returns true only
 * if the OGG file was written within 5 s. Conversion exceptions return false.
 */
fun convertMainFileToOgg(wavFilePath: String): Boolean {
    Log.d("TLAudioRecorderAudioFile", "convertMainAudioFileToOgg: Starting to convert main file to OGG format, path: $wavFilePath")
    
    try {
        // formatAudioFile moves the file away from this path before converting it, so the same
        // path cannot be converted twice.
        val wavFile = File(wavFilePath)
        if (!wavFile.exists()) {
            Log.e("TLAudioRecorderAudioFile", "convertMainAudioFileToOgg: WAV file does not exist: $wavFilePath")
            return false
        }
        
        val semaphore = java.util.concurrent.CountDownLatch(1)
        // Written from the completion callback, which can run on the main looper; it is read only
        // after the latch wait and stays false on timeout.
        var conversionSuccess = false
        
        formatAudioFile(wavFilePath, true) {
            Log.d("TLAudioRecorderAudioFile", "convertMainAudioFileToOgg: Main file OGG conversion completed")
            // Completion also runs when the file could not be moved, so success is the OGG file.
            conversionSuccess = resolveOggPath(resolveWavPath(wavFilePath))?.let { File(it).length() > 0 } == true
            semaphore.countDown()
        }
        
        try {
            val completed = semaphore.await(5, java.util.concurrent.TimeUnit.SECONDS)
            if (completed) {
                Log.d("TLAudioRecorderAudioFile", "convertMainAudioFileToOgg: Main file OGG conversion successful")
            } else {
                Log.w("TLAudioRecorderAudioFile", "convertMainAudioFileToOgg: Main file OGG conversion timeout")
            }
        } catch (e: InterruptedException) {
            Log.w("TLAudioRecorderAudioFile", "convertMainAudioFileToOgg: Audio file conversion wait interrupted")
            Thread.currentThread().interrupt()
        }
        
        return conversionSuccess
    } catch (e: Exception) {
        Log.e("TLAudioRecorderAudioFile", "convertMainAudioFileToOgg: Conversion failed: ${e.message}", e)
        return false
    }
}

    /**
     * Returns the map from the most recent open() or close(), or an empty map after clean() or a
     * failed close().
     */
    fun getResultInfo(): Map<String, String?> {
        return resultInfo
    }
}
