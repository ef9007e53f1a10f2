/*
 * Builds a new, uncached Retrofit per call with Gson converting bodies; the base address must end
 * in a slash or Retrofit rejects it.
 */
package com.draritia.conductor2022.retrofit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitCliente {

    /**
     * A Retrofit for the given base address, reading and writing JSON with Gson.
     */
    public static Retrofit getclienteObject(String url) {
        return new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
