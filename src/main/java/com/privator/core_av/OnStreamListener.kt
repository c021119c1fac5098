package com.privator.core_av

import com.privator.core_av.view.StreamView

/**
 * Told when a stream attached to a view can be played.
 */
interface OnStreamListener {

    /**
     * @param view the view the stream was attached to
     * @param stream the stream ready to be played
     */
    fun onReadyToPlay(view: StreamView, stream: Stream)
}
