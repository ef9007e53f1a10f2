/*
 * Sends an FCM push payload by building a Retrofit client for the FCM host and its IFCMApi
 * interface on every call.
 */
package com.draritia.conductor2022.providers;

import com.draritia.conductor2022.models.FCMBody;
import com.draritia.conductor2022.models.FCMResponse;
import com.draritia.conductor2022.retrofit.IFCMApi;
import com.draritia.conductor2022.retrofit.RetrofitCliente;

import retrofit2.Call;

public class NotificationProvider {

    private String url = "https://fcm.googleapis.com";

    public NotificationProvider() {

    }

    public Call<FCMResponse> sendNotification(FCMBody body) {
        // Returns the Call unsent; the caller must enqueue or execute it.
        return RetrofitCliente.getclienteObject(url).create(IFCMApi.class).send(body);
    }
}
