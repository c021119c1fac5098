package com.privator.core_av.room

/**
 * Different available room types
 */
enum class RoomType {
    /**
     * A relay room.
     */
    RELAY,

    /**
     * A routed room.
     */
    ROUTED
}
