/*
 * One type that is both an ObserverCollection of FrameProviderObserver and a
 * FrameProviderObserver.
 */
package app.capture.frame

import com.privator.android_common.observer.ObserverCollection
import com.privator.core_av.capturer.video.provider.FrameProviderObserver

interface FrameProviderObservers : ObserverCollection<FrameProviderObserver>, FrameProviderObserver
