/*
 * Shows a dialog fragment that launches the system screen-capture consent request and hands the
 * answer back as a suspendable result. ensureShown keeps one shown instance in the companion.
 * onCreate starts the consent activity, onActivityResult completes the deferred result that
 * awaitResolution waits on, and onConfigurationChanged passes orientation changes to the listener
 * set through setRotationListener. Dismiss, cancel, destroy, dispose and a refused request all go
 * through release, which clears the shared instance and removes the fragment.
 */
package app.capture.permission

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.privator.core_av.R
import kotlinx.coroutines.CompletableDeferred

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal class ScreenCapturePermissionFragment : DialogFragment(), FrameSource {

    companion object {

        private var instance: ScreenCapturePermissionFragment? = null

        fun ensureShown(context: FragmentActivity): FrameSource {
            // Repeated calls get the same fragment and so share one request and one result; a new
            // fragment is made only after release has cleared this field.
            if (instance != null) return instance!!

            instance = ScreenCapturePermissionFragment()

            instance!!.show(context.supportFragmentManager, ScreenCapturePermissionFragment::class.simpleName)

            return instance!!
        }

        /**
         * Tags the consent intent so that onActivityResult ignores results coming back for other
         * request codes.
         */
        const val REQUEST_CODE = 2321
    }

    data class PermissionResult(
        val granted: Boolean,
        val data: Intent?
    )

    /**
     * Completed once with the consent outcome; callers of awaitResolution suspend until then, and
     * later complete calls leave the first value in place.
     */
    private val result: CompletableDeferred<PermissionResult> = CompletableDeferred()
    private var orientationCallback: ((Int) -> Unit)? = null
    /**
     * Last seen orientation, first read in onCreate, so a configuration change that keeps the
     * orientation (portrait to portrait) does not call the listener.
     */
    private var orientation: Int = 0

    /** @suppress */
    override suspend fun awaitResolution(): PermissionResult {
        return result.await()
    }

    /** @suppress */
    override fun setRotationListener(callback: (Int) -> Unit) {
        orientationCallback = callback
    }

    /** @suppress */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setStyle(STYLE_NO_TITLE, R.style.PrivatorCoreAvPermissionsDialogFragmentStyle)
        isCancelable = true

        val mediaProjectionManager = activity?.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        startActivityForResult(
            mediaProjectionManager.createScreenCaptureIntent(),
            REQUEST_CODE
        )

        orientation = resources.configuration.orientation
    }

    /** @suppress */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
        if (requestCode == REQUEST_CODE) {
            // Counts as refused when no intent came back, its extras lack the projection entry, or
            // the result code is not RESULT_OK; only a grant keeps the intent for the caller.
            if (data == null || data.extras?.get("android.media.projection.extra.EXTRA_MEDIA_PROJECTION") == null || resultCode != Activity.RESULT_OK) {
                result.complete(PermissionResult(false, null))
                release()
                return
            }
            // On a grant the fragment stays registered; it is released later by dismiss, cancel,
            // destroy or dispose.
            result.complete(PermissionResult(true, data))
        }
    }

    /** @suppress */
    override fun onDestroy() {
        super.onDestroy()
        release()
    }

    /** @suppress */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == orientation) return
        orientation = newConfig.orientation
        orientationCallback?.invoke(newConfig.orientation)
    }

    /** @suppress */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        release()
    }

    /** @suppress */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        release()
    }

    /** @suppress */
    override fun dispose() = release()

    private fun release() {
        instance = null
        retainInstance = false
        // Removal is skipped when the fragment has no activity or the activity is finishing;
        // commitAllowingStateLoss lets it run even after the activity state was saved.
        activity?.takeIf { !it.isFinishing }?.let { it.supportFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss() }
    }
}
