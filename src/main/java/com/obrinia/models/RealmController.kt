/*
 * Keeps one Realm instance, opened when the controller is built, and uses it to read, insert or
 * update, and delete Notification records. with() builds a new controller with its own instance,
 * and clearRealmDB closes this controller's instance, so it should be the last call made on it.
 */
package com.obrinia.models

import android.app.Application

import com.obrinia.dataClasses.Notification

import io.realm.Realm
import io.realm.RealmResults
import io.realm.exceptions.RealmException

class RealmController(val application: Application) {

    private var realm: Realm = Realm.getDefaultInstance()

    fun with(): RealmController {
        return RealmController(application)
    }

    //---------------------------own created methods---------------------------------------//

    //method to retrieve the objects from db
    fun getNotifications(): RealmResults<Notification> {
        // The results are live and bound to this instance, so they stay readable only while it is
        // open.
        return realm.where(Notification::class.java).findAll()
    }

    fun addNotification(notification: Notification) {
        realm.beginTransaction()
        // Stores a new record, or overwrites the stored one with the same primary key.
        realm.copyToRealmOrUpdate(notification)
        realm.commitTransaction()
    }

    //clear RealmObjects database
    fun clearRealmDB(){
        try{
            // Deletes every Notification in a single transaction before the instance is closed.
            realm.executeTransaction{
                    realm->realm.where(Notification::class.java).findAll().deleteAllFromRealm()
            }
            realm.close()
        }catch (ex: RealmException){
            ex.printStackTrace()
        }
    }

    //---------------------------own created methods---------------------------------------//

}
