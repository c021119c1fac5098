/*
 * Builds and holds one process-wide object that carries a configured Gson, an OkHttp client,
 * loggers, device, host and library details, and a WebRTC PeerConnectionFactory. The Builder
 * gathers options and build() copies them onto a fresh instance, then posts the WebRTC setup to a
 * dedicated handler thread and returns before that setup has run. The companion's init functions
 * set a flag and store the instance once under a class lock; getInstance throws until the flag is
 * set. Because rootEglBase and peerConnectionFactory are only filled in on coreThread, reading
 * them right after build() can find them unset.
 */
package com.privator.core_av

import app.observer.core.internal.gson.ByteTypeAdapter
import app.observer.core.internal.util.PriorityMapper

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.os.HandlerThread
import android.os.Looper
import android.os.Process

import com.badoo.mobile.util.WeakHandler
import com.privator.android_common.logging.NetworkLogger
import com.privator.android_common.logging.PriorityLogger
import com.privator.core_av.networking.internal.models.AbstractHandshakeMessage
import com.privator.core_av.networking.models.DeviceInfo
import com.privator.core_av.networking.models.HostInfo
import com.privator.core_av.networking.models.LibInfo
import com.privator.core_av.utils.gson.AbstractSignalingMessageDeserializer
import com.privator.core_av.utils.gson.AbstractSignalingMessageSerializer
import com.privator.core_av.utils.logging.CoreLogger
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.internal.bind.TreeTypeAdapter

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.EglHelper
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * The constructor is private, so instances come only from Builder.build().
 */
open class PrivatorCoreAV private constructor() : PrivatorCoreAVInterface {

    /**
     * Assigned in build() from, in order of preference, a Gson accepted by setGson, the builder
     * given to setGsonBuilder, or a default builder with the same customization.
     */
    override lateinit var gson: Gson

    /**
     * Shutting down stops new tasks from being accepted, but tasks already queued still run.
     * Because executor is lazy, calling this before any use creates the pool only to shut it down.
     * Any throwable is swallowed.
     */
    override fun release() {
        try {
            executor.shutdown()
        } catch (e: Throwable) {
        }
    }

    /**
     * Stays null until the task posted in build() runs on coreThread; both video codec factories
     * then share its EGL context.
     */
    internal var rootEglBase: EglBase? = null
    internal var logger: PriorityLogger? = null

    /**
     * Assigned only inside the coreThread task, so reading it before that task finishes throws
     * UninitializedPropertyAccessException.
     */
    lateinit var peerConnectionFactory: PeerConnectionFactory

    internal val mainThread: WeakHandler by lazy { WeakHandler(Looper.getMainLooper()) }

    /**
     * The first access starts a HandlerThread at video priority; release() does not stop this
     * thread.
     */
    internal val coreThread: WeakHandler by lazy {
        val handlerThread = HandlerThread("core-av-thread", Process.THREAD_PRIORITY_VIDEO)
        handlerThread.start()
        WeakHandler(handlerThread.looper)
    }

    internal val executor: ThreadPoolExecutor by lazy {
        // Core size 0 lets an idle thread exit after 1 second. With an unbounded queue the pool
        // never grows past one worker, so tasks run one at a time in order, which ObserverRegistry
        // rests on.
        ThreadPoolExecutor(0, 2 * Runtime.getRuntime().availableProcessors() + 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())
    }

    /**
     * Computed once, when the instance is constructed. On Lollipop and later, all supported ABIs
     * are joined with commas, for example "arm64-v8a,armeabi-v7a".
     */
    internal val deviceInfo: DeviceInfo =
        try {
            DeviceInfo(
                Build.VERSION.RELEASE ?: "Unknown",
                Build.VERSION.SDK_INT.toString(),
                Build.MANUFACTURER ?: "Unknown",
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Build.SUPPORTED_ABIS.joinToString(",") else Build.CPU_ABI + "," + Build.CPU_ABI2,
                Build.DEVICE ?: "Unknown"
            )
        } catch (e: Throwable) {
            // Used if the first attempt throws; it falls back to the two legacy ABI fields.
            DeviceInfo(
                Build.VERSION.RELEASE ?: "Unknown",
                Build.VERSION.SDK_INT.toString(),
                Build.MANUFACTURER ?: "Unknown",
                Build.CPU_ABI + "," + Build.CPU_ABI2,
                Build.DEVICE ?: "Unknown"
            )
        }

    /**
     * Recomputed on every read. With no context stored, both values are the literal text "null".
     */
    internal val hostInfo: HostInfo
        get() =
            mContext?.let { context->
                    val applicationContext = context.applicationContext!!
                    val appPackage = applicationContext.packageName!!
                    val packageManager = applicationContext.packageManager
                    val packageInfo: PackageInfo? = packageManager?.getPackageInfo(appPackage, 0)
                    // On P and later the long version code is used. If packageInfo is null, the
                    // text becomes "null"; otherwise a version code of 42 gives "42".
                    val appVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo?.longVersionCode.toString() else packageInfo?.versionCode?.toLong().toString()
                    HostInfo(appPackage, appVersion)
                } ?:  HostInfo("null", "null")

    override lateinit var httpStack: OkHttpClient
    var networkLogger: NetworkLogger? = null
    /**
     * Only build() sets this, from the Builder's mLibInfo.
     */
    internal lateinit var libInfo: LibInfo
        private set

    internal var mContext: Context? = null
    internal var mAudioModule: AudioDeviceModule? = null

    /**
     * Rappresents the builder for <see cref="PrivatorCoreAV"/>.
     * @param context a [Context] instance of the app.
     */
    open class Builder(context: Context) {

        /**
         * Only the application context is kept, so no Activity is held by the Builder.
         */
        private var mContext: Context? = context.applicationContext

        /** @hide internal usage only*/
        private var mHttpStack: OkHttpClient? = null

        /** @hide internal usage only*/
        private var mHttpStackBuilder: OkHttpClient.Builder? = null

        /** @hide internal usage only*/
        private var mGson: Gson? = null

        /** @hide internal usage only*/
        private var mGsonBuilder: GsonBuilder? = null

        /** @hide internal usage only*/
        private var mNetworkLogger: NetworkLogger? = null

        /** @hide internal usage only*/
        private var mCoreLogger: CoreLogger? = null

        /** @hide */
        private val mLibInfo = getLibInfo()

        /** @hide */
        private fun getLibInfo(): LibInfo {
            // These defaults are returned unchanged whenever the stack lookup below throws.
            var applicationId = "com.privator.core_av"
            var version = "2.0.1"
            try {
                // After reversing, index 0 is the outermost frame. Filtering keeps only frames
                // whose class names start with the package prefix.
                val completeStack = Thread.currentThread().stackTrace.reversed()
                // filter those items that are part of our stack
                val filteredStack = completeStack.filter { it.className.startsWith("com.privator") }
                // search for the class extending Application
                val demoAppIndex: Int =
                    filteredStack.listIterator(filteredStack.size).let {
                        // Walks backwards from the end of the list, innermost frames first. It
                        // stops at the first frame whose class is an Application subclass. After
                        // previous() returns the element at index i, nextIndex() equals i, which
                        // becomes demoAppIndex. For example, a match at index 1 of four frames
                        // gives 1, so index 2 is read next.
                        val applicationStackElement = runCatching {
                            generateSequence { if (it.hasPrevious()) it.previous() else null }.first {
                                val currentClass = runCatching {
                                    // forName throws for an unknown class and asSubclass throws
                                    // for a class that is not an Application, so the frame is
                                    // skipped. If no frame matches, first() throws and the outer
                                    // runCatching fails.
                                    Class.forName((it as StackTraceElement).className).asSubclass(Application::class.java)
                                }
                                currentClass.isFailure.not()
                                    }
                        }
                        if (applicationStackElement.isFailure) -1 else it.nextIndex()
                    }
                // The next entry is the frame the Application called into. With no match, -1
                // becomes 0, the outermost com.privator frame.
                val indexOfApplicationClass = demoAppIndex + 1
                // Loads the class of the chosen frame, then reads the static fields of the
                // BuildConfig in its package, passing null as the receiver. An out-of-range index
                // or a missing class lands in the catch.
                val builderClass = Class.forName(filteredStack[indexOfApplicationClass].className)
                val buildConfig: Class<*> = Class.forName(builderClass.`package`!!.name + ".BuildConfig")
                applicationId = buildConfig.getField("APPLICATION_ID")[null].toString()
                // If APPLICATION_ID was found but VERSION_NAME is missing, the new applicationId
                // is kept alongside the default version.
                version = buildConfig.getField("VERSION_NAME")[null].toString()
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
            return LibInfo(applicationId, version)
        }

        /**
         * Set your own [OkHttpClient] or [OkHttpClient.Builder]
         * @return [PrivatorCoreAV.Builder]
         */
        fun setHttpStack(value: OkHttpClient) = apply { mHttpStack = value }
        /**
         * Set your own [OkHttpClient] or [OkHttpClient.Builder]
         * @return [PrivatorCoreAV.Builder]
         */
        fun setHttpStackBuilder(value: OkHttpClient.Builder) = apply { mHttpStackBuilder = value }

        /**
         * Set your own [Gson] or [GsonBuilder]
         * @return [PrivatorCoreAV.Builder]
         */
        fun setGsonBuilder(value: GsonBuilder) = apply { mGsonBuilder = value.applyGsonCustomization() }
        /**
         * Set your own [Gson] or [GsonBuilder]
         * @return [PrivatorCoreAV.Builder]
         */
        fun setGson(value: Gson) = apply { if (value.isValid()) mGson = value }

        /**
         * Set your own [NetworkLogger]
         * @return [PrivatorCoreAV.Builder]
         */
        fun setNetworkLogger(value: NetworkLogger) = apply { mNetworkLogger = value }

        /**
         * Set your own [PriorityLogger]
         * @return [PrivatorCoreAV.Builder]
         */
        fun setLogger(value: CoreLogger) = apply { mCoreLogger = value }

        /** @hide */
        private fun GsonBuilder.applyGsonCustomization() = setLenient()
            .disableHtmlEscaping()
            .registerTypeAdapter(AbstractHandshakeMessage::class.java, AbstractSignalingMessageSerializer())
            .registerTypeAdapter(AbstractHandshakeMessage::class.java, AbstractSignalingMessageDeserializer())
            .registerTypeHierarchyAdapter(ByteArray::class.java, ByteTypeAdapter())

        /** @hide */
        private fun Gson.isValid() =
            getAdapter(AbstractHandshakeMessage::class.java) is TreeTypeAdapter<*> && getAdapter(ByteArray::class.java) is TreeTypeAdapter<*>

        /**
         * Build the [PrivatorCoreAVInterface] singleton.
         * @return [PrivatorCoreAVInterface]
         */
        fun build(): PrivatorCoreAVInterface {
            val av = PrivatorCoreAV()
            av.networkLogger = mNetworkLogger
            av.logger = mCoreLogger
            av.mContext = mContext
            av.libInfo = mLibInfo
            // An explicit client wins over a builder, and a builder wins over a plain default
            // client.
            av.httpStack = mHttpStack ?: mHttpStackBuilder?.build() ?: OkHttpClient.Builder().build()
            // setGson keeps a Gson only if its adapters for AbstractHandshakeMessage and ByteArray
            // are TreeTypeAdapter instances. Otherwise this falls through to the builder or to the
            // default.
            av.gson = mGson ?: mGsonBuilder?.create() ?: GsonBuilder().applyGsonCustomization().create()
            // Runs later on coreThread, so build() returns the instance before WebRTC is set up.
            av.coreThread.post {
                val initializationOptionsBuilder = PeerConnectionFactory.InitializationOptions.builder(mContext)
                .setFieldTrials("WebRTC-IntelVP8/Enabled/")

                // When a CoreLogger is given, WebRTC logs go to its webrtcLogger at a severity
                // mapped from its priority.
                mCoreLogger?.let { initializationOptionsBuilder.setInjectableLogger(it.webrtcLogger, PriorityMapper.toSeverity(it.priority)) }
                // The internal tracer is enabled only for a priority of 1 or lower. Priority 3
                // leaves it off, and with no logger Int.MAX_VALUE keeps it off.
                val enableInternalTracer = (mCoreLogger?.priority ?: Int.MAX_VALUE) <= 1

                // Initialize PeerConnectionFactory globals.
                PeerConnectionFactory.initialize(initializationOptionsBuilder.setEnableInternalTracer(enableInternalTracer).createInitializationOptions())

                // Must be created before the codec factories, because both read its
                // eglBaseContext.
                av.rootEglBase = EglHelper.create()

                av.mAudioModule = JavaAudioDeviceModule.builder(mContext)
                    .setUseHardwareAcousticEchoCanceler(true)
                    .setUseHardwareNoiseSuppressor(true)
                    .createAudioDeviceModule()

                // The two true flags enable the Intel VP8 encoder and H.264 High Profile.
                val encoderFactory = DefaultVideoEncoderFactory(av.rootEglBase!!.eglBaseContext, true, true)
                val decoderFactory = DefaultVideoDecoderFactory(av.rootEglBase!!.eglBaseContext)

                // Create peerconnectionfactory
                av.peerConnectionFactory = PeerConnectionFactory
                    .builder()
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .setAudioDeviceModule(av.mAudioModule)
                    .createPeerConnectionFactory()

                av.mAudioModule!!.release()
            }
            // The returned instance may not yet have rootEglBase or peerConnectionFactory set.
            return av
        }
    }

    companion object {

        /**
         * Set to true by setSingletonInstance, initWithDefaults and init; nothing in the class
         * resets it.
         */
        private var initialized = false

        @Volatile
        internal var instance: PrivatorCoreAVInterface? =  null

        /**
         * Throws a plain Throwable until the flag is set. After that it returns instance, which
         * can still be null.
         */
        fun getInstance(): PrivatorCoreAVInterface? = if (initialized) instance else throw Throwable("Please initialize the PrivatorCoreAV singleton!")

        /** @hide */
        fun setInstance(coreAV: PrivatorCoreAVInterface?) {
            // Replaces the stored instance unconditionally and leaves the initialized flag as it
            // is.
            instance = coreAV
        }

        /**
         * Sets the given [PrivatorCoreAV] as the singleton instance.
         * @hide
         */
        internal fun setSingletonInstance(coreAV: PrivatorCoreAV) {
            initialized = true
            // The flag is raised before the lock is taken, so a concurrent getInstance may briefly
            // return the older value or null.
            synchronized(PrivatorCoreAV::class.java) { setInstance(coreAV) }
        }

        /**
         * Bootstrap the [PrivatorCoreAV] singleton instance using a [Context] and the default config.
         * @param context [Context] fo the app.
         */
        @JvmStatic
        fun initWithDefaults(context: Context): PrivatorCoreAVInterface {
            // The flag is set first so that the getInstance checks below return null instead of
            // throwing. A later call returns the existing instance and ignores its context.
            initialized = true
            // The check is done twice: once outside the lock and again inside, so only one thread
            // builds. Because instance is volatile, other threads see the stored object.
            if (getInstance() == null) synchronized(PrivatorCoreAV::class.java) { if (getInstance() == null) setInstance(Builder(context).build()) }
            return getInstance()!!
        }

        /**
         * Bootstrap the [PrivatorCoreAV] singleton instance using a [PrivatorCoreAV.Builder]
         *
         * @param builder an instance of a custom pre compiled [PrivatorCoreAV.Builder] to bootstrap the instance.
         * @return [PrivatorCoreAVInterface]
         */
        @JvmStatic
        fun init(builder: Builder): PrivatorCoreAVInterface {
            // Same order as initWithDefaults. If an instance already exists, the given builder is
            // never built.
            initialized = true
            if (getInstance() == null) synchronized(PrivatorCoreAV::class.java) { if (getInstance() == null) setInstance(builder.build()) }
            return getInstance()!!
        }
    }
}
