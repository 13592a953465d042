/*
 * Lets the user pick one recorded session from the audio directory and share all of its files
 * through the system chooser. shareSessions checks the directory and collects the sessions. It
 * then either shows an info dialog and passes a message to completion, or opens a picker. The
 * picker completes with null both when a session is shared and when the dialog is cancelled. Files
 * go out as FileProvider content URIs, with read permission granted to the receiving app.
 */
package app.audio

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AudioRecorderShare private constructor(context: Context) {

    private val appContext: Context = context.applicationContext

    companion object {
        private var instance: AudioRecorderShare? = null

        @Synchronized
        fun getInstance(context: Context): AudioRecorderShare {
            if (instance == null) {
                instance = AudioRecorderShare(context)
            }
            return instance!!
        }
    }

    init {
        Log.d("TLAudioRecorderShare", "TLAudioRecorderShare initialized")
    }

    fun shareSessions(activity: Activity, completion: (String?) -> Unit) {
        try {
            val cacheDir = AudioPathManager.getInstance(appContext).getAudioDir()
            if (!cacheDir.exists() || !cacheDir.isDirectory) {
                showMessageDialog(activity, "No Audio Files", "No audio cache directory found.")
                // On each failure path completion receives a message string; on the picker paths
                // it receives null.
                completion("No audio cache directory found")
                return
            }

            val sessionDirs = findSessionDirs(cacheDir)
            if (sessionDirs.isEmpty()) {
                showMessageDialog(activity, "No Audio Sessions", "No audio sessions found in cache directory.")
                completion("No audio sessions found")
                return
            }

            showSessionPicker(activity, sessionDirs, completion)
        } catch (e: Exception) {
            Log.e("TLAudioRecorderShare", "Failed to share audio file: ${e.message}", e)
            showMessageDialog(activity, "Error", "Failed to read audio cache directory: ${e.message}")
            completion("Failed to read audio cache directory: ${e.message}")
        }
    }

    // Session directories have purely numeric names; newest first
    private fun findSessionDirs(rootDir: File): List<File> {
        // Names must be digits only, so a name with any letter is skipped. The sort uses
        // last-modified time, not the numeric name, and a null listing gives an empty list.
        return try {
            rootDir.listFiles()
                ?.filter { it.isDirectory && it.name.matches(Regex("^\\d+$")) }
                ?.sortedWith(SessionDirComparator())
                ?: emptyList()
        } catch (e: Exception) {
            Log.e("TLAudioRecorderShare", "Failed to get session directories: ${e.message}", e)
            emptyList()
        }
    }

    private fun showSessionPicker(activity: Activity, sessionDirs: List<File>, completion: (String?) -> Unit) {
        val summaries = sessionDirs.map { dir ->
            val time = dir.name.toLongOrNull() ?: 0L
            // A name too long for Long parses as null and so as 0, which falls back to the raw
            // name in the label.
            if (time > 0) {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                "Session (${dateFormat.format(Date(time / 1000))})"
            } else {
                "Session (${dir.name})"
            }
        }
        // The user picks one session; its files go to a share chooser. Cancelling also completes.
        AlertDialog.Builder(activity)
            .setTitle("Share Audio Session")
            .setItems(summaries.toTypedArray()) { _, which ->
                shareSessionFiles(activity, sessionDirs[which])
                // Runs right after startActivity. Choosing an item dismisses rather than cancels
                // the dialog, so the cancel listener does not fire a second completion.
                completion(null)
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
            .setOnCancelListener { completion(null) }
            .show()
    }

    // Every file of the session (main file and clips) as content URIs of the app's FileProvider
    private fun shareSessionFiles(activity: Activity, sessionDir: File) {
        // The authority must match the FileProvider declared for this package. getUriForFile
        // throws IllegalArgumentException for a file outside that provider's configured paths.
        val authority = "${appContext.packageName}.provider"
        // walk also descends into subfolders, so nested files are shared too; the directories
        // themselves are filtered out.
        val uris = ArrayList<Uri>(sessionDir.walk().filter { it.isFile }.map { FileProvider.getUriForFile(appContext, authority, it) }.toList())
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "audio/*"
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            // Without this grant the receiving app could not open the content URIs.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(intent, "Share Audio Session"))
    }

    /**
     * Only informs the user; the outcome is reported through completion separately by the caller.
     */
    fun showMessageDialog(activity: Activity, title: String, message: String?) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton("OK") { dialog, _ ->
            dialog.dismiss()
        }
        builder.show()
    }
}
