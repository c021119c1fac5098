package com.privator.core_av

/**
 * A user as seen by the room: alias, names, email and image.
 */
interface BaseUser {
    var userAlias: String?
    var firstName: String?
    var lastName: String?
    var email: String?
    var image: String?
}
