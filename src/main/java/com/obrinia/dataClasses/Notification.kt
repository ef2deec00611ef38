/*
 * Holds a notification stored by Realm under a unique integer id; defaults give Realm its no-arg
 * constructor.
 */
package com.obrinia.dataClasses

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class Notification(
    @PrimaryKey var id: Int = 0,
    var title: String = "",
    var description: String = "",
    var date: String = ""
) : RealmObject()
