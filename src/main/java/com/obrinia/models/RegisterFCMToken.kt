/*
 * Gets this device's push token and registers it, together with the stored user id, through the
 * device-token/add call. getFCMToken is the entry point: it fetches the token on a new thread,
 * then hands it to updateFCMToken. That method sends the request on the io scheduler and logs the
 * result on the main thread. Nothing is returned to the caller, and failures are only logged.
 */
package com.obrinia.models

import android.content.Context

import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject
import com.obrinia.apiCall.OtherAPICalls
import com.obrinia.utils.UtilClasses

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import android.annotation.SuppressLint
import android.util.Log

import java.io.IOException

/***
 * Class will be called to update FCM token id
 * param context context of activity
 */
class RegisterFCMToken(val context: Context) {

    /**
     * Passed to getToken as the sender id, with the scope "FCM".
     */
    private val fcmSenderId: String = "YOUR_FCM_SENDER_ID"

    //update FCM token id
    private fun updateFCMToken(token: String){
            val requestBody = JsonObject()
            requestBody.addProperty("device_token", token)
            requestBody.addProperty("user_id", UtilClasses.getUserId(context))

            // No Disposable is kept, so the request cannot be cancelled and runs until it
            // completes or fails.
            OtherAPICalls().getAPIService().updateFCMToken(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<JsonObject> {
                    @SuppressLint("LogNotTimber")
                    override fun onComplete() {Log.d("UpdateTokenonComplete", "onComplete")}
                    override fun onSubscribe(d: Disposable) {Log.d("UpdateTokenSubscribe",d.toString())}
                    override fun onNext(t: JsonObject) {Log.d("UpdateTokenNext",t.toString())}
                    override fun onError(e: Throwable) {Log.d("UpdateTokenError",e.message.toString())}
            })

    }

    /**
     * getToken blocks while it waits on the network, so it runs off the calling thread. A null
     * token skips registration, and an IOException is printed without a retry.
     */
    fun getFCMToken(){
        Thread(Runnable {
            try {
                val token = FirebaseInstanceId
                    .getInstance()
                    .getToken(fcmSenderId, "FCM")
                if(token!=null) {
                    updateFCMToken(token)
                }
            } catch (e: IOException ) {
                e.printStackTrace()
            }
        }).start()
    }

}
