package com.privator.core_av.publisher

/**
 * Receives the result of a request to start or stop recording.
 */
interface RecordingListener {

    /**
     * @param recordingId the id of the recording
     * @param isRecording whether the stream is being recorded now
     */
    fun onSuccess(recordingId: String, isRecording: Boolean)

    /**
     * @param recordingId the id of the recording, if there is one
     * @param isRecording whether the stream is being recorded now
     * @param exception what went wrong
     */
    fun onError(recordingId: String?, isRecording: Boolean, exception: RecordingException)
}
