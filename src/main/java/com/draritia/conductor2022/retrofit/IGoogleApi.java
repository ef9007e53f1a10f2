/*
 * Retrofit contract that issues a GET to a caller-built absolute URL, typed as a String response.
 */
package com.draritia.conductor2022.retrofit;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface IGoogleApi {
    @GET
    Call<String> getDirections(@Url String url);
}
