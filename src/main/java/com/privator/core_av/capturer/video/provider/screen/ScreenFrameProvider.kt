package com.privator.core_av.capturer.video.provider.screen

import android.os.Build
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import app.capture.permission.ScreenFrameProviderImpl
import com.privator.core_av.capturer.video.provider.FrameProvider
import java.lang.ref.WeakReference

/**
 * Video frame provider for devices screen capturing
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
interface ScreenFrameProvider : FrameProvider {

    companion object {
        /**
         * Held weakly, so keeping it here never stops the provider from being garbage collected.
         */
        private var currentProvider: WeakReference<ScreenFrameProvider>? = null

        /**
         * Gets the current started provider or creates a new instance of [ScreenFrameProvider]
         * @param context [AppCompatActivity]
         * @return [ScreenFrameProvider]
         */
        internal fun get(context: AppCompatActivity): ScreenFrameProvider {

            val provider = currentProvider?.get()
            // Reuse happens only while STARTED; otherwise a fresh instance is created and
            // remembered instead.
            if (provider != null && provider.state == FrameProvider.State.STARTED) return provider

            return ScreenFrameProviderImpl(context).also { currentProvider = WeakReference(it) }
        }
    }
}
