/*
 * Realm-stored copy of a user for one chat, filled from a UserModel by createUser, which returns
 * the same object.
 */
package com.veltaza.feedc.database.realm.models

import com.veltaza.feedc.models.UserModel
import io.realm.RealmObject

open class DBUserModel: RealmObject() {
    var id: Long = 0
    //cause we saves data for each chat of user seperatly
    var chatID: Long = 0
    var firstName: String? = null
    var lastName: String? = null
    var username: String? = null
    var email: String? = null
    var photo: String? = null

    /**
     * A null user or chatId stores 0 as the id or chatID, since both fields are non-null.
     */
    fun createUser(user: UserModel?, chatId: Long?): DBUserModel {
        id = user?.id ?: 0
        chatID = chatId ?: 0
        firstName = user?.firstName
        lastName = user?.lastName
        username = user?.username
        email = user?.email
        photo = user?.photo
        return this
    }
}
