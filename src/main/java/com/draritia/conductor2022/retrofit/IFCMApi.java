/*
 * Retrofit contract that posts a push-message body as JSON to the relative path fcm/send, with
 * fixed content-type, accept and authorization headers, and yields the parsed response.
 */
package com.draritia.conductor2022.retrofit;

import com.draritia.conductor2022.models.FCMBody;
import com.draritia.conductor2022.models.FCMResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface IFCMApi {
    @Headers({
            "Content-type: application/json",
            "Accept: application/json",
            "Authorization:key=YOUR_FCM_SERVER_KEY"
    })
    @POST("fcm/send")
    Call<FCMResponse> send(@Body FCMBody body);
}
