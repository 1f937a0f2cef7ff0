/*
 * Realm-stored attachment, filled from an Attachment by createMedia, which returns the same
 * object.
 */
package com.veltaza.feedc.database.realm.models

import com.veltaza.feedc.models.Attachment
import io.realm.RealmObject

open class DBMediaModel: RealmObject() {
    var height: Int? = 0
    var type: String? = null
    var url: String? = null
    var width: Int? = 0
    var thumbnail: String? = null
    var duration: Long = 0

    /**
     * Missing height, width or durationSec fall back to 0, while type, url and thumbnail may stay
     * null.
     */
    fun createMedia(attachment: Attachment?): DBMediaModel {
        height = attachment?.height ?: 0
        width = attachment?.width ?: 0
        type = attachment?.type
        url = attachment?.url
        thumbnail = attachment?.thumbnail
        duration = attachment?.durationSec ?: 0
        return this
    }
}
