/*
 * Runs one process-wide audio service over several singleton collaborators, moving between idle,
 * servicing and recording. startService prepares the manager and engine and enters servicing.
 * startRecording does the same setup when needed, then opens the output file, starts the monitors
 * and sends each engine buffer through queueBuffer onto a single-thread executor. On that
 * executor, processBuffer feeds the visualizer, the silence detector, the converter and the file
 * writer. stopRecording returns to servicing after a delay and closes the file on that same
 * executor, while reset tears everything down to idle; results travel back as a map holding a
 * timestamp plus file and input info, or as an AudioError.
 */
package app.audio

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * In servicing the engine is started but no file is open and no monitors run; processBuffer writes
 * only in recording, and restartOnRouteChange does nothing while idle.
 */
enum class ServiceState { idle, servicing, recording }

/**
 * The constructor is private, so the only way to get an instance is through getInstance, which
 * keeps one instance per process.
 */
class AudioService private constructor(context: Context) {

    /**
     * This starts as the application context, so the singleton does not hold an Activity.
     * applyContext may replace it, and later setOptions, engine setContext and path-manager
     * lookups then use the replacement.
     */
    private var context: Context = context.applicationContext

    private val config = AudioRecorderConfig.getInstance()
    /**
     * The manager and the file recorder are fetched once, with the application context, at
     * construction. applyContext calls AudioFileRecorder.getInstance again but does not reassign
     * audioFile.
     */
    private val audioManager = AudioRecorderManager.getInstance(this.context)

    private val audioEngine = AudioRecorderEngine.getInstance()
    private val bufferProcessor = AudioBufferConverter.getInstance()
    private val audioFile = AudioFileRecorder.getInstance(this.context)

    private val visualizer = AudioVisualizer.getInstance()
    private val silenceMonitor = SilenceDetector.getInstance()
    private val interruptionMonitor = ExceptionHandler.getInstance()
    /** Buffers are processed one at a time, in the order the engine delivers them. */
    private val bufferExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * processBuffer reads this on the buffer executor when each task runs, not when the buffer is
     * queued. So a buffer still waiting on the executor after state leaves recording is dropped
     * rather than written.
     */
    private var state = ServiceState.idle

    init {
        Log.d("TLAudioRecorder", "TLAudioRecorder initialized")
    }

    companion object {
        private var instance: AudioService? = null

        /**
         * It is kept so that every later getInstance call reapplies it. Setting it to null stops
         * that, but an instance already switched keeps its current context.
         */
        private var customContext: Context? = null

        /**
         * The context argument is used only on the first call; later calls ignore it. When a
         * custom context is set, every call reapplies it, including calls that just return the
         * existing instance.
         */
        @Synchronized
        fun getInstance(context: Context): AudioService {
            if (instance == null) {
                instance = AudioService(context)
            }
            // 如果有自定义 context，把它更新到实例上
            customContext?.let { instance?.applyContext(it) }
            return instance!!
        }

        @Synchronized
        fun setCustomContext(context: Context?) {
            customContext = context
            // When no instance exists yet, the context is only stored, and the next getInstance
            // applies it after construction.
            if (instance != null && context != null) {
                instance?.applyContext(context)
            }
            Log.d("TLAudioRecorder", "Custom context set: ${context?.javaClass?.simpleName}")
        }
    }

    /**
     * This swaps the context that later calls pass to config, the engine and the path manager. The
     * getInstance call is inside a try, so a failure there is logged and the context change still
     * stands.
     */
    private fun applyContext(context: Context) {
        this.context = context
        Log.d("TLAudioRecorder", "Context updated to: ${context.javaClass.simpleName}")
        try {
            AudioFileRecorder.getInstance(this.context)
        } catch (e: Exception) {
            Log.e("TLAudioRecorder", "Error updating context-dependent modules", e)
        }
    }

    /**
     * The sharer reports errors as a string: null means success, and any text is wrapped in an
     * Exception and converted to an AudioError before completion is called.
     */
    fun shareAudioFile(activity: Activity, completion: (AudioError?) -> Unit) {
        val recorderShare = AudioRecorderShare.getInstance(context)
        recorderShare.shareSessions(activity) { error: String? ->
            if (error == null) {
                val className = this.javaClass.simpleName
                Log.d("TLAudioRecorder", "#AudioService# $className.shareAudioFile: done")
                completion(null)
            } else {
                val wrappedError = AudioError.fromException(Exception(error))
                val className = this.javaClass.simpleName
                Log.e("TLAudioRecorder", "#AudioService# $className.shareAudioFile: error - $wrappedError")
                completion(wrappedError)
            }
        }
    }

    /**
     * completion can run synchronously, from the engine's start callback, or later from an error
     * callback. On failure, reset runs before completion, except when the failure is classified as
     * interrupted.
     */
    fun startRecording(options: Map<String, Any?>?, completion: (Map<String, Any?>?, AudioError?) -> Unit) {
        val className = this.javaClass.simpleName
        // The method name is looked up through an anonymous object's class only to build log text;
        // it has no effect on control flow.
        val methodName = object : Any() {}.javaClass.enclosingMethod?.name
        Log.d("TLAudioRecorder", "#AudioService# $className.$methodName: ...")
        // Every completion path, including error callbacks that fire long after success, passes
        // this same map. An error report can therefore carry the success entries gathered earlier.
        var resultData: MutableMap<String, Any?> = mutableMapOf()
        var error: AudioError? = null

        try {
            // Store the provided options into configuration
            config.setOptions(this.context, options)

            // Register audio manager error callback
            audioManager.setErrorCallback { audioError: AudioError ->
                val className = this.javaClass.simpleName
                val methodName = object : Any() {}.javaClass.enclosingMethod?.name
                Log.e("TLAudioRecorder", "#AudioService-audioManager# $className.$methodName: audio focus lost - $audioError")
                // This reports the error only while recording, and in servicing it is logged and
                // dropped. Unlike the engine error path, it does not call reset.
                if (this.state == ServiceState.recording) {
                    completion(resultData, audioError)
                }
            }

            // Register recorder engine error callback for runtime capture failures
            audioEngine.setErrorCallback { audioError: AudioError? ->
                val className = this.javaClass.simpleName
                val methodName = object : Any() {}.javaClass.enclosingMethod?.name
                Log.e("TLAudioRecorder", "#AudioService# $className.$methodName: audio reading error detected - $audioError")
                // The engine error path resets to idle first, then reports the original
                // audioError, ignoring reset's own data and error. This can call the same
                // completion again after its earlier success call.
                if (this.state == ServiceState.recording) {
                    this.reset { data, err ->
                        completion(resultData, audioError)
                    }
                }
            }

            Log.d("TLAudioRecorder", "#AudioService# audioManager active: ${audioManager.isFocusGranted()}")

            // Ensure audio manager is set up before starting recording
            if (!audioManager.isFocusGranted()) {
                audioManager.setup()
                audioManager.activate()
                Log.d("TLAudioRecorder", "audioManager setActive: ${audioManager.isFocusGranted()}")
            }

            // Prepare the recorder engine with the current context and setup
            audioEngine.setContext(this.context)
            // The engine gets the current context before setup, because release in reset or route
            // restart clears it.
            audioEngine.setup()
            // Continue once the engine reports the result of starting
            audioEngine.start { engError: AudioError? ->
                if (engError == null) {
                    try {
                        // This check is inside the inner try, so an exception from it goes to the
                        // interrupted or engine error branch below instead of the outer catch.
                        this.audioManager.checkOtherAppAudioConflict()

                        // Spawn monitoring of audio session on a background thread
                        Thread {
                            // The monitors start on their own thread, concurrently with the
                            // converter and file setup below. The visualizer may therefore start
                            // before or after the first buffer arrives.
                            this.silenceMonitor.setAudioManager(this.audioManager)
                            this.silenceMonitor.setExceptionHandler(this.interruptionMonitor)
                            this.visualizer.start()
                            this.silenceMonitor.start()
                        }.start()

                        // Build converter and open audio file for recording
                        this.bufferProcessor.createConverter()
                        // The converter is built and the file opened before the data callback is
                        // attached, so the first queued buffer finds both ready. state is set only
                        // after that, and processBuffer drops any buffer it handles before the
                        // change.
                        this.audioFile.open()

                        // Attach data callback to process incoming audio buffers on the buffer thread
                        this.audioEngine.setDataCallback(this::queueBuffer)

                        // Mark recording as active
                        this.state = ServiceState.recording
                        // The handler installed here only logs the exception type and changes no
                        // state.
                        this.interruptionMonitor.setExceptionHandler { exceptionType: String ->
                            Log.d("TLAudioRecorder", "Exception handler called: $exceptionType")
                        }

                        // Return current timestamp and any file metadata
                        resultData["timestamp"] = System.currentTimeMillis()
                        resultData.putAll(audioFile.getResultInfo())
                        // putAll overwrites, so if file info and input info share a key, the input
                        // info value is the one returned.
                        resultData.putAll(audioManager.getInputInfo())

                        // Log completion and invoke callback
                        val className = this.javaClass.simpleName
                        val methodName = object : Any() {}.javaClass.enclosingMethod?.name
                        Log.d("TLAudioRecorder", "#AudioService# $className.$methodName: done")
                        // error is still null at this point, so this is the success report.
                        completion(resultData, error)
                    } catch (e: Exception) {
                        // Handle interruption separately from general errors
                        if (this.interruptionMonitor.isInterrupted()) {
                            val interruptedException = Exception("interrupted", e)
                            error = AudioError.interrupted(interruptedException)
                            val className = this.javaClass.simpleName
                            val methodName = object : Any() {}.javaClass.enclosingMethod?.name
                            Log.e("TLAudioRecorder", "#AudioService# $className.$methodName: error - $error")
                            completion(resultData, error)
                        } else {
                            error = AudioError.engineError(e)
                            val className = this.javaClass.simpleName
                            val methodName = object : Any() {}.javaClass.enclosingMethod?.name
                            Log.e("TLAudioRecorder", "#AudioService# $className.$methodName: error - $error")
                            this.reset { resetData, resetError -> completion(resultData, error) }
                        }
                    }
                } else {
                    // A start failure from the engine keeps its own AudioError unchanged and
                    // resets before reporting it.
                    error = engError
                    // Log error and perform reset on failure
                    val className = this.javaClass.simpleName
                    val methodName = object : Any() {}.javaClass.enclosingMethod?.name
                    Log.e("TLAudioRecorder", "#AudioService# $className.$methodName: audioEngine.start error - $error")
                    this.reset { resetData, resetError -> completion(resultData, error) }
                }
            }
        } catch (e: Exception) {
            // This catches synchronous failures in setOptions, callback registration, manager
            // setup or engine setup/start, before any callback has reported.
            error = AudioError.engineError(e)
            // Log error and reset audio session on exception
            val className = this.javaClass.simpleName
            val methodName = object : Any() {}.javaClass.enclosingMethod?.name
            Log.e("TLAudioRecorder", "#AudioService# $className.$methodName: error - $error")
            this.reset { resetData, resetError -> completion(resultData, error) }
        }
    }

    /**
     * Unlike startRecording, this always calls setup and activate and never opens a file or starts
     * monitors. Reaching servicing lets a later startRecording reuse the active session.
     */
    fun startService(options: Map<String, Any?>?, completion: (Map<String, Any?>?, AudioError?) -> Unit) {
        val className = this.javaClass.simpleName
        Log.d("TLAudioRecorder", "#AudioService# $className.startService: ...")
        var resultData: MutableMap<String, Any?> = mutableMapOf()
        var error: AudioError? = null

        try {
            // Store options into configuration
            config.setOptions(this.context, options)
            // Clean up any previous output file
            audioFile.clean()
            // Setup and activate audio manager
            audioManager.setup()
            audioManager.activate()
            // Prepare audio engine with context and setup
            audioEngine.setContext(this.context)
            audioEngine.setup()

            // Complete once the engine reports the result of starting
            audioEngine.start { engError: AudioError? ->
                if (engError != null) {
                    // This reaches the catch below only if start() calls this callback before
                    // returning; otherwise it is thrown on the thread that calls the callback.
                    throw Exception(engError.message)
                }
                this.state = ServiceState.servicing
                this.interruptionMonitor.setExceptionHandler { exceptionType: String ->
                    Log.d("TLAudioRecorder", "Exception handler called: $exceptionType")
                }
                resultData["timestamp"] = System.currentTimeMillis()
                // The success map holds only the timestamp and input info; no file info is
                // included.
                resultData.putAll(audioManager.getInputInfo())
                // Log successful start and invoke callback
                Log.d("TLAudioRecorder", "#AudioService# $className.startService: done")
                completion(resultData, error)
            }
        } catch (e: Exception) {
            // Handle interruption separately from general errors
            if (this.interruptionMonitor.isInterrupted()) {
                val interruptedException = Exception("interrupted", e)
                error = AudioError.interrupted(interruptedException)
                Log.e("TLAudioRecorder", "#AudioService# $className.startService: error - $error")
                completion(resultData, error)
            } else {
                // Non-interrupted failures here use resetError, not engineError as in
                // startRecording, and are reported only after reset.
                error = AudioError.resetError(e)
                Log.e("TLAudioRecorder", "#AudioService# $className.startService: error - $error")
                this.reset { resetData, resetError -> completion(resultData, error) }
            }
        }
    }

    /**
     * The error argument is always null, because reset's error is discarded. resetData is empty
     * when reset threw before filling it.
     */
    fun stopService(completion: (Map<String, Any?>?, AudioError?) -> Unit) {
        val className = this.javaClass.simpleName
        Log.d("TLAudioRecorder", "#AudioService# $className.stopService: ...")

        this.reset { resetData, resetError ->
            val className = this.javaClass.simpleName
            Log.d("TLAudioRecorder", "#AudioService# $className.stopService: done")
            completion(resetData, null)
        }
    }

    /**
     * stopClip runs at once on the caller's thread. The rest waits 100 ms on the main looper, and
     * completion is always posted to the main looper.
     */
    fun stopRecording(completion: (Map<String, Any?>?, AudioError?) -> Unit) {
        val className = this.javaClass.simpleName
        Log.d("TLAudioRecorder", "#AudioService# $className.stopRecording: ...")

        // Use main thread Handler for delayed operation
        val handler = Handler(Looper.getMainLooper())

        // Stop current clip of audio file recorder
        this.audioFile.stopClip()

        // state becomes servicing before the close task is queued. Buffers still waiting on the
        // executor are skipped rather than written, and the close runs after any buffer being
        // written.
        handler.postDelayed({
            this.visualizer.stop()
            this.audioEngine.setDataCallback(null)
            this.silenceMonitor.stop()

            // Set state back to servicing
            this.state = ServiceState.servicing

            // Close the audio file on the buffer thread, after any buffer in progress, and report
            // on the main thread
            this.bufferExecutor.execute {
                try {
                    val resultData: MutableMap<String, Any?> = mutableMapOf()
                    val closeInfo = this.audioFile.close()
                    // The converter is cleaned with the file, so another startRecording must
                    // create it again, which it does.
                    this.bufferProcessor.clean()
                    resultData["timestamp"] = System.currentTimeMillis()
                    resultData.putAll(closeInfo)
                    resultData.putAll(this.audioManager.getInputInfo())
                    Log.d("TLAudioRecorder", "#AudioService# $className.stopRecording: done")
                    handler.post { completion(resultData, null) }
                } catch (e: Exception) {
                    Log.e("TLAudioRecorder", "#AudioService# ${this.javaClass.simpleName}.stopRecording: error - ${e.message}", e)
                    val message = e.message
                    // The error is classified by message text. A message containing "OGG
                    // conversion failed" gives oggFailure, any other text gives stopError, and a
                    // null message is treated as empty, so it gives stopError.
                    val error = if ((message ?: "").contains("OGG conversion failed")) {
                        AudioError.oggFailure(e)
                    } else {
                        AudioError.stopError(e)
                    }
                    handler.post { completion(null, error) }
                }
            }
        }, 100)
    }

    /**
     * Only the silence monitor stops; state and the visualizer are left as they are. completion
     * runs synchronously on the caller's thread with an empty map.
     */
    fun stopSilentDetection(completion: (Map<String, Any?>?, AudioError?) -> Unit) {
        // Stop silence monitor to end silence detection
        this.silenceMonitor.stop()

        val className = this.javaClass.simpleName
        Log.d("TLAudioRecorder", "#AudioService# $className.stopSilentDetection: done")

        // Notify completion with empty success data
        completion(emptyMap(), null)
    }

    /**
     * The monitor starts whatever the current state is, with no check for recording. completion
     * runs synchronously with an empty map.
     */
    fun startSilentDetection(completion: (Map<String, Any?>?, AudioError?) -> Unit) {
        // Start silence monitor to begin silence detection
        this.silenceMonitor.start()

        val className = this.javaClass.simpleName
        Log.d("TLAudioRecorder", "#AudioService# $className.startSilentDetection: done")

        // Notify completion with empty success data
        completion(emptyMap(), null)
    }

    /** The engine's data callback: buffers are processed on the buffer thread, in order. */
    private fun queueBuffer(buffer: ByteArray) {
        // This returns at once. The processing runs later on the single buffer thread, which it
        // shares with stopRecording's close task, so the two never overlap.
        this.bufferExecutor.execute {
            this.processBuffer(buffer)
        }
    }

    /**
     * Raw bytes go to the visualizer and the silence detector, and only the converted bytes go to
     * the file.
     */
    private fun processBuffer(buffer: ByteArray) {
        // Buffers are only handled while recording
        if (state == ServiceState.recording) {
            // Forward raw buffer to both visualization and silence detectors
            this.visualizer.onAudioBuffer(buffer)
            this.silenceMonitor.onAudioBuffer(buffer)

            // Convert raw audio buffer to the correct processing format
            val processedBuffer = this.bufferProcessor.convert(buffer)
            if (processedBuffer != null) {
                // Only failures from the file writer are caught. They are logged and the buffer is
                // dropped, while recording goes on with the next buffer.
                try {
                    // Enqueue processed audio buffer for writing
                    this.audioFile.processBuffer(processedBuffer)
                } catch (e: Exception) {
                    // Log any exceptions thrown during audioFile.processBuffer
                    Log.e("TLAudioRecorder", "Failed to process audio buffer: ${e.message}", e)

                    // Check if this is an OGG file creation failure
                    if (e.message?.contains("OGG conversion failed:") == true) {
                        // The OGG classification here is used only for the log line; no completion
                        // is called from this path.
                        val oggError = AudioError.oggFailure(e)
                        Log.e("TLAudioRecorder", "Audio files covert to ogg failed: ${oggError.errorCode} - ${oggError.message}")
                    }
                }
            } else {
                // Converter returned null, so skip passing it to audioFile
                Log.w("TLAudioRecorder", "processBuffer: processedBuffer is null, skipping audioFile.processBuffer")
            }
        }
    }

    /**
     * There is no try here, so an exception from the path manager reaches the caller instead of
     * completion. The error argument is always null.
     */
    fun getAudioCacheSize(completion: (Long, AudioError?) -> Unit) {
        val dir = AudioPathManager.getInstance(this.context).getAudioDir()
        val size: Long = AudioPathManager.getInstance(this.context).directorySize(dir)

        val className = this.javaClass.simpleName
        Log.d("TLAudioRecorder", "#AudioService# $className.audioCacheSize: done")
        completion(size, null)
    }

    /**
     * On failure, completion receives an empty list together with the wrapped error, never a
     * partial list.
     */
    fun getAudioClipFiles(audioClipFilesPath: String, completion: (List<Map<String, Any>>, AudioError?) -> Unit) {
        try {
            val files = this.audioFile.listClipFiles(audioClipFilesPath)

            val className = this.javaClass.simpleName
            Log.d("TLAudioRecorder", "#AudioService# $className.getAudioClipFiles: done")
            completion(files, null)
        } catch (e: Exception) {
            val wrappedError = AudioError.fromException(e)

            val className = this.javaClass.simpleName
            Log.e("TLAudioRecorder", "#AudioService# $className.getAudioClipFiles: error - $wrappedError")
            completion(emptyList(), wrappedError)
        }
    }

    /**
     * This runs synchronously and returns a map instead of calling back. code is 0 on success and
     * -1 both when conversion returns false and when it throws; only the thrown case adds the
     * exception message.
     */
    fun convertMainAudioFileToOgg(wavFilePath: String): Map<String, Any> {
        Log.d("TLAudioRecorder", "convertMainAudioFileToOgg: Starting to convert main file to OGG format, path: $wavFilePath")
        val result: MutableMap<String, Any> = mutableMapOf()
        try {
            if (this.audioFile.convertMainFileToOgg(wavFilePath)) {
                result["success"] = true
                result["code"] = 0
                result["message"] = "Main file OGG conversion successful"
                Log.d("TLAudioRecorder", "convertMainAudioFileToOgg: Main file OGG conversion successful")
                return result
            }
            result["success"] = false
            result["code"] = -1
            result["message"] = "Main file OGG conversion failed"
            Log.e("TLAudioRecorder", "convertMainAudioFileToOgg: Main file OGG conversion failed")
            return result
        } catch (e: Exception) {
            result["success"] = false
            result["code"] = -1
            result["message"] = "Main file OGG conversion failed: ${e.message}"
            Log.e("TLAudioRecorder", "convertMainAudioFileToOgg conversion failed: ${e.message}", e)
            return result
        }
    }

    fun clearAudioCache(path: String, completion: (AudioError?) -> Unit) {
        try {
            // The whole parent folder of path is deleted, not just the file: "a/b/c.wav" deletes
            // "a/b". A bare "c.wav" has no parent, so nothing is deleted and completion still
            // reports success.
            val dir = File(path).parentFile
            if (dir != null) {
                AudioPathManager.getInstance(this.context).deletePath(dir)
            }

            val className = this.javaClass.simpleName
            Log.d("TLAudioRecorder", "#AudioService# $className.clearAudioCache: done")
            completion(null)
        } catch (e: Exception) {
            val wrappedError = AudioError.fromException(e)

            val className = this.javaClass.simpleName
            Log.e("TLAudioRecorder", "#AudioService# $className.clearAudioCache: error - $wrappedError")
            completion(wrappedError)
        }
    }

    fun clearAllAudioCache(completion: (AudioError?) -> Unit) {
        try {
            // This removes the whole audio directory and does not check state, even while
            // recording.
            val dir = AudioPathManager.getInstance(this.context).getAudioDir()
            AudioPathManager.getInstance(this.context).deletePath(dir)

            val className = this.javaClass.simpleName
            Log.d("TLAudioRecorder", "#AudioService# $className.clearAllAudioCache: done")
            completion(null)
        } catch (e: Exception) {
            val wrappedError = AudioError.fromException(e)

            val className = this.javaClass.simpleName
            Log.e("TLAudioRecorder", "#AudioService# $className.clearAllAudioCache: error - $wrappedError")
            completion(wrappedError)
        }
    }

    /**
     * This is shared by every stop and failure path. It leaves state idle and calls completion
     * synchronously on the calling thread.
     */
    private fun reset(completion: (Map<String, Any?>?, AudioError?) -> Unit) {
        val className = this.javaClass.simpleName
        Log.d("TLAudioRecorder", "#AudioService# $className.reset: ...")

        val resultData: MutableMap<String, Any?> = mutableMapOf()
        var error: AudioError? = null

        try {
            // Mark service as idle
            this.state = ServiceState.idle

            // Stop audio reading
            this.visualizer.stop()
            this.silenceMonitor.stop()
            // If any step in this try throws, the remaining steps are skipped, so resultData stays
            // empty and the error is returned instead.
            val closeInfo = this.audioFile.close()
            this.bufferProcessor.clean()

            // Clear callbacks and stop audio engine
            this.audioEngine.setDataCallback(null)
            this.audioEngine.setErrorCallback(null)
            this.audioEngine.stop()
            this.audioManager.setErrorCallback(null)
            this.audioManager.deactivate()

            // Prepare success values: timestamp, file info, and input info
            resultData["timestamp"] = System.currentTimeMillis()
            resultData.putAll(closeInfo)
            resultData.putAll(this.audioManager.getInputInfo())
        } catch (e: Exception) {
            error = AudioError.resetError(e)
            Log.e("TLAudioRecorder", "#AudioService# $className.reset: error - $error")
        }

        // Release engine and manager resources, also after a caught exception
        this.audioEngine.release()
        // The manager is released here too, so both the engine and the manager need setup again
        // before they are used.
        this.audioManager.release()

        Log.d("TLAudioRecorder", "#AudioService# $className.reset: done")
        completion(resultData, error)
    }

    fun scheduleRouteRestart(completion: (Map<String, Any?>?, AudioError?) -> Unit) {
        // restartOnRouteChange runs 100 ms later on the main looper, and completion is called from
        // there.
        Handler(Looper.getMainLooper()).postDelayed({
            restartOnRouteChange(completion)
        }, 100)
    }

    private fun restartOnRouteChange(completion: (Map<String, Any?>?, AudioError?) -> Unit) {
        val sessionState = this.state
        val engineRecording = this.audioEngine.isRecording()
        val inputInfo = audioManager.getInputInfo()

        Log.d("TLAudioRecorder", "restartOnRouteChange: Session - $sessionState, Engine - $engineRecording, inputs - ${inputInfo.size}")
        // Only restart if a session is active and the engine is not recording or no inputs are available
        if (sessionState != ServiceState.idle && (!engineRecording || inputInfo.isEmpty())) {
            Log.d("TLAudioRecorder", "restartOnRouteChange: ...")
            try {
                // Stop audio engine
                this.audioEngine.stop()

                // Deactivate audio manager
                audioManager.deactivate()

                this.audioEngine.release()
                audioManager.release()
                // The converter is cleaned for every restarted session and recreated below only
                // for recording. No file calls are made here, so the open file is kept.
                this.bufferProcessor.clean()

                // Reconfigure session for next run
                audioManager.setup()
                audioManager.activate()

                // Reconfigure engine for next run; release dropped its context and callbacks, and
                // a recording needs its converter and data callback again
                this.audioEngine.setContext(this.context)
                this.audioEngine.setup()
                if (sessionState == ServiceState.recording) {
                    this.bufferProcessor.createConverter()
                    this.audioEngine.setDataCallback(this::queueBuffer)
                }
                this.audioEngine.start { audioError: AudioError? ->
                    if (audioError == null) {
                        Log.d("TLAudioRecorder", "restartOnRouteChange: done")
                        completion(emptyMap(), null)
                    } else {
                        val wrappedError = AudioError.routeError(Exception(audioError.message))
                        Log.e("TLAudioRecorder", "restartOnRouteChange: error - $wrappedError")
                        // When the restart start fails, stopService resets to idle, and completion
                        // gets the stop data together with the route error.
                        this.stopService { stopData, err ->
                            completion(stopData, wrappedError)
                        }
                    }
                }
            } catch (e: Exception) {
                val wrappedError = AudioError.routeError(e)
                Log.e("TLAudioRecorder", "restartOnRouteChange: error - $wrappedError")

                // Stop the service and return the error
                this.stopService { stopData, err ->
                    completion(stopData, wrappedError)
                }
            }
        } else {
            // Nothing to restart
            completion(emptyMap(), null)
        }
    }
}
