/*
 * Upgrades the stored Realm schema step by step through a DynamicRealm, where classes and fields
 * are edited by name rather than through the model classes. Each block runs when the stored
 * version is below its number, so a version-1 database passes through every block in order. Later
 * blocks depend on earlier ones: DBMediaModel must exist before messages can list it or it can
 * gain a duration field.
 */
package com.veltaza.feedc.database.realm

import io.realm.DynamicRealm
import io.realm.RealmMigration

/**
 * Migration the realm DB from older version to newer one.
 *
 * Example adding "title" field to object Person:
 * val personSchema = realmSchema.get("Person")
 * personSchema?.addField("title", String::class.java)
 */
class DBMigration: RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val realmSchema = realm.schema

        if (oldVersion < 2) {
            val messageSchema = realmSchema.get("DBMessageModel")
            // Dropping the primary key means message ids no longer have to be unique, while the
            // index keeps lookups by id fast.
            messageSchema?.removePrimaryKey()?.addIndex("id")

            // Long::class.java and Int::class.java are primitive types, which Realm adds as
            // required fields; setNullable lets them hold null like the Long? and Int? properties.
            realmSchema.get("DBChatModel")?.addField("lastMessageID", Long::class.java)?.setNullable("lastMessageID", true)?.addField("readOnly", Int::class.java)?.setNullable("readOnly", true)
        }
        if (oldVersion < 3) {
            realmSchema?.create("DBMediaModel")

            val mediaSchema = realmSchema.get("DBMediaModel")

            mediaSchema?.addField("height", Int::class.java)?.setNullable("height", true)
            mediaSchema?.addField("type", String::class.java)
            mediaSchema?.addField("url", String::class.java)
            mediaSchema?.addField("width", Int::class.java)?.setNullable("width", true)
            mediaSchema?.addField("thumbnail", String::class.java)

            val messageSchema = realmSchema.get("DBMessageModel")

            messageSchema?.addRealmListField("attachments", realmSchema.get("DBMediaModel"))

            // Old mediaData values are discarded, not copied into attachments.
            messageSchema?.removeField("mediaData")
        }
        if (oldVersion < 4) {
            realmSchema?.create("DBUserModel")

            val userSchema = realmSchema.get("DBUserModel")

            userSchema?.addField("id", Long::class.java)
            userSchema?.addField("chatID", Long::class.java)
            userSchema?.addField("firstName", String::class.java)
            userSchema?.addField("lastName", String::class.java)
            userSchema?.addField("username", String::class.java)
            userSchema?.addField("email", String::class.java)
            userSchema?.addField("photo", String::class.java)
        }
        if (oldVersion < 5) {

            realmSchema.get("DBMediaModel")?.addField("duration", Long::class.java)
        }
        if (oldVersion < 6) {
            realmSchema.get("DBChatModel")?.addField("type", String::class.java)
        }
    }

}
