/*
 * Defines the fixed code and message for each kind of audio recorder failure, and maps a caught
 * exception to one of them. Every factory in the companion ignores its error argument and returns
 * a constant chosen only by which factory was called, so the exception's details never reach the
 * code or message.
 */
package app.audio

/**
 * Error codes and messages for audio recorder failures
 */
enum class AudioError(val errorCode: Int, val message: String) {

    /**
     * Codes do not follow declaration order, so ordinal and errorCode can't stand in for each
     * other; onCovertOgg (-30001) comes after onStartRecording (-30002).
     */
    onSetup(-10000, "Audio session setup failed"),
    onStartService(-10001, "Start audio service failed"),
    onStopService(-10002, "Stop audio service failed"),
    onStopRecording(-10004, "Stop recording failed"),
    onRestartService(-10005, "Restart audio service failed"),
    onInterruption(-20001, "microphone is interrupted by other app"),
    onAudioFiles(-20000, "Audio files operation failed"),
    onStartRecording(-30002, "Start recording failed"),
    onCovertOgg(-30001, "Audio files covert to ogg failed"),
    onMicrophoneInterruption(-30003, "Microphone in use");

    companion object {
        fun forStartService(error: Exception): AudioError = onStartService
        fun forStopRecording(error: Exception): AudioError = onStopRecording
        fun forRestartService(error: Exception): AudioError = onRestartService
        fun forMicrophoneInterruption(error: Exception): AudioError = onMicrophoneInterruption
        fun forInterruption(error: Exception): AudioError = onInterruption
        fun forAudioFiles(error: Exception): AudioError = onAudioFiles
        fun forStartRecording(error: Exception): AudioError = onStartRecording
        fun forCovertOgg(error: Exception): AudioError = onCovertOgg
        /**
         * Differs from forAudioFiles only by name; both yield onAudioFiles (-20000).
         */
        fun fromException(error: Exception): AudioError = onAudioFiles
        /**
         * interrupted and focusLost both give onInterruption (-20001). requestDenied and
         * fromReadError give onMicrophoneInterruption (-30003), a separate code a caller must
         * handle on its own.
         */
        fun interrupted(error: Exception): AudioError = onInterruption
        fun focusLost(error: Exception): AudioError = onInterruption
        fun engineError(error: Exception): AudioError = onStartRecording
        fun requestDenied(error: Exception): AudioError = onMicrophoneInterruption
        fun fromReadError(error: Exception): AudioError = onMicrophoneInterruption
        fun oggFailure(error: Exception): AudioError = onCovertOgg
        fun stopError(error: Exception): AudioError = onStopRecording
        /**
         * resetError is the only factory that yields onStopService; no factory yields onSetup.
         */
        fun resetError(error: Exception): AudioError = onStopService
        fun routeError(error: Exception): AudioError = onRestartService
    }
}
