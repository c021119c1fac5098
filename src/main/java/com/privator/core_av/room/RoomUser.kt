package com.privator.core_av.room

import com.privator.core_av.BaseUser

/**
 * POJO for room users
 */
data class RoomUser(override var userAlias: String? = null, override var firstName: String? = null, override var lastName: String? = null, override var email: String? = null, override var image: String? = null) : BaseUser
