/*
 * Resolves the app-private audio directory under filesDir and offers create, measure and recursive
 * delete on files. Each operation logs its outcome and turns an exception into a neutral return
 * value, false or 0. Only the application context is kept, so the process-wide instance does not
 * hold on to an activity. Sizing and deleting both recurse depth-first through listFiles, and a
 * null listing counts as having no children.
 */
package app.audio

import android.content.Context
import android.util.Log
import java.io.File

class AudioPathManager private constructor(context: Context) {

    private val appContext: Context = context.applicationContext

    companion object {
        private var instance: AudioPathManager? = null

        @Synchronized
        fun getInstance(context: Context): AudioPathManager {
            if (instance == null) {
                instance = AudioPathManager(context)
            }
            return instance!!
        }
    }

    init {
        Log.d("TLAudioRecorderPath", "TLAudioRecorderPath initialized")
    }

    fun getAudioDir(): File {
        // Only builds the path; nothing is created here, so ensureDirectory has to run before
        // anything is written into it.
        return File(appContext.filesDir, "audio")
    }

    /**
     * Returns true if the directory already exists or if mkdirs created it together with any
     * missing parents.
     */
    fun ensureDirectory(directory: File): Boolean {
        return try {
            if (!directory.exists()) {
                if (!directory.mkdirs()) return false
                Log.d("TLAudioRecorderPath", "Directory created: ${directory.absolutePath}")
            }
            true
        } catch (e: Exception) {
            Log.e("TLAudioRecorderPath", "Failed to create directory: ${e.message}", e)
            false
        }
    }

    /**
     * Sums file lengths over the whole tree, recursing into subdirectories. A missing path or a
     * plain file returns 0, and an exception anywhere makes the whole total 0.
     */
    fun directorySize(directory: File): Long {
        return try {
            if (!directory.exists() || !directory.isDirectory) {
                Log.d("TLAudioRecorderPath", "Directory does not exist or is not a directory: ${directory.absolutePath}")
                return 0L
            }

            var size = 0L
            directory.listFiles()?.forEach { file ->
                size += when {
                    file.isFile -> file.length()
                    file.isDirectory -> directorySize(file)
                    else -> 0L
                }
            }

            Log.d("TLAudioRecorderPath", "Directory size calculated: ${directory.absolutePath} - $size bytes")
            size
        } catch (e: Exception) {
            Log.e("TLAudioRecorderPath", "Failed to calculate directory size: ${e.message}", e)
            0L
        }
    }

    /**
     * Deletes children before the directory itself, because File.delete fails on a non-empty
     * directory. A missing path counts as success. The return value reflects only the final delete
     * of this path, so a child that could not be removed shows up as that final delete failing.
     */
    fun deletePath(path: File): Boolean {
        return try {
            if (!path.exists()) {
                Log.d("TLAudioRecorderPath", "Path does not exist: ${path.absolutePath}")
                return true
            }

            if (path.isDirectory) {
                path.listFiles()?.forEach { deletePath(it) }
            }

            val deleted = path.delete()
            if (deleted) {
                Log.d("TLAudioRecorderPath", "Path removed: ${path.absolutePath}")
            } else {
                Log.e("TLAudioRecorderPath", "Failed to remove path: ${path.absolutePath}")
            }

            deleted
        } catch (e: Exception) {
            Log.e("TLAudioRecorderPath", "Failed to remove path: ${e.message}", e)
            false
        }
    }
}
