/*
 * Translates between stream descriptions exchanged with the server and the local Stream model, and
 * answers connectivity questions through ConnectivityManager. toStream reads user data and flags
 * from a received description. toPublishedStreamDescription and toRoomPublishedStreamDescription
 * build outgoing descriptions; the room variant adds room and user attributes serialized by the
 * shared Gson instance. The network checks either read the active network or scan all networks by
 * transport type, choosing the API by SDK level.
 */
package app.connection

import android.annotation.TargetApi
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.os.Build
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomType
import com.privator.core_av.room.RoomUser
import com.google.gson.JsonPrimitive
import com.google.gson.internal.LinkedTreeMap
import org.json.JSONObject

fun toStream(publishedStream: PublishedStreamDescription): Stream {
    val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
    // Gson parses JSON objects into LinkedTreeMap, so a map under usrObj is turned back into JSON
    // through JSONObject. Otherwise the raw usrObj value, or failing that baseUser, is used as it
    // is.
    val userMap = publishedStream.attributes?.get("usrObj") as? LinkedTreeMap<*, *>
    val userJson = if (userMap != null) JSONObject(userMap)
            else publishedStream.attributes?.get("usrObj") ?: publishedStream.attributes?.get("baseUser")
    // If neither key is present, userJson is null and its toString gives the text null, which Gson
    // parses to null, so an empty RoomUser is used.
    val roomUser = av.gson.fromJson(userJson.toString(), RoomUser::class.java)
            ?: RoomUser()
    roomUser.userAlias = publishedStream.attributes?.get("userAlias").toString()
    val type = publishedStream.attributes?.get("name")?.toString()
    // A stream counts as a screenshare if its name attribute is screensharing or its screen flag
    // is set.
    val isScreenshare = type == "screensharing" || publishedStream.screen
    return Stream(true).apply {
        // Throws if the description has no id.
        streamId = publishedStream.id!!
        this.roomUser = roomUser
        this.isScreenshare = isScreenshare
        isAudioMuted = publishedStream.audioMuted
        isVideoMuted = publishedStream.videoMuted
        attributes = publishedStream.attributes
        hasAudio = publishedStream.hasAudio
        hasVideo = publishedStream.hasVideo
        hasData = publishedStream.data != null
    }
}

fun toPublishedStreamDescription(stream: Stream, option: MuteStreamOption?): PublishedStreamDescription {
    val description = PublishedStreamDescription()
    description.run {
        this.audio = JsonPrimitive(stream.hasAudio)
        this.video = JsonPrimitive(stream.hasVideo)
        this.id = stream.streamId
        this.screen = stream.isScreenshare
        // The mute flags are set only when an option is given; otherwise they keep the values the
        // new description was constructed with.
        option?.let { mute ->
            audioMuted = mute.audio
            videoMuted = mute.video
        }
    }
    return description
}

fun isNetworkAvailable(context: Context): Boolean {
    val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetworkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
    // Checks only the active network, not any other connected network.
    return activeNetworkInfo != null && activeNetworkInfo.isConnected
}

fun isWifiConnected(context: Context): Boolean {
    return isConnectedToNetworkType(context, ConnectivityManager.TYPE_WIFI)
}


fun isMobileConnected(context: Context): Boolean {
    return isConnectedToNetworkType(context, ConnectivityManager.TYPE_MOBILE)
}


internal fun isConnectedToNetworkType(context: Context, type: Int): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // Before API 21 the per-type getNetworkInfo lookup is used; from API 21 on, every network is
    // scanned instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        val networkInfo: NetworkInfo? = connectivityManager.getNetworkInfo(type)
        return networkInfo != null && networkInfo.isConnected
    }

    return hasConnectedNetworkOfType(connectivityManager, type)
}

@TargetApi(21)
internal fun hasConnectedNetworkOfType(connectivityManager: ConnectivityManager, type: Int): Boolean {
    val allNetworks: Array<Network> = connectivityManager.allNetworks
    // Returns true at the first connected network of the given type; with no networks, the result
    // is false.
    for (network in allNetworks) {
        val networkInfo: NetworkInfo? = connectivityManager.getNetworkInfo(network)
        if (networkInfo != null && networkInfo.type == type && networkInfo.isConnected) {
            return true
        }
    }
    return false
}

fun toRoomPublishedStreamDescription(roomUser: RoomUser, stream: Stream, roomInfo: RoomInfo): PublishedStreamDescription {
    val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
    val desc = PublishedStreamDescription()

    desc.id = stream.streamId
    // Relay rooms map to state p2p and type o2o; any other room type maps to erizo and mtm.
    desc.state = if (roomInfo.roomType == RoomType.RELAY) "p2p" else "erizo"
    desc.audio = JsonPrimitive(stream.hasAudio)
    desc.video = JsonPrimitive(stream.hasVideo)
    desc.audioMuted = stream.isAudioMuted
    desc.videoMuted = stream.isVideoMuted
    desc.screen = stream.isScreenshare
    // A null room id or alias becomes an empty string. The user is serialized to a JSON string
    // under both usrObj and userObj. toStream reads usrObj and accepts a string there as well as a
    // map.
    desc.attributes = hashMapOf(
            "roomInfo" to (roomInfo.roomId ?: ""),
            "type" to if (roomInfo.roomType == RoomType.RELAY) "o2o" else "mtm",
            "name" to  "android",
            "userAlias" to (roomUser.userAlias ?: ""),
            "usrObj" to av.gson.toJson(roomUser),
            "userObj" to av.gson.toJson(roomUser)
    )
    return desc
}
