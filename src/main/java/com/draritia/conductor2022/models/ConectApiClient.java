/*
 * Holds the single shared Retrofit client for the app's REST backend. The private constructor
 * builds Retrofit once, taking the base URL from the conductor.api.url system property or a
 * built-in default, with Gson converting requests and replies. getService creates the
 * WSServiceLogin proxy on first use and reuses it afterwards. Every endpoint is a POST that
 * answers with RespJSON.
 */
package com.draritia.conductor2022.models;

import com.google.gson.JsonObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public class ConectApiClient {

    /**
     * Each method returns an unstarted Call; nothing is sent until the caller runs execute or
     * enqueue.
     */
    public interface WSServiceLogin {
        @POST("api/Login")
        Call<RespJSON> sendLogin(@Body JsonObject jsonObject);

        @POST("api/Recuperar")
        Call<RespJSON> sendRecuperaServ(@Body JsonObject jsonObject);

        @POST("api/RegisCond")
        Call<RespJSON> sendRegisCond(@Body JsonObject jsonObject);

        @POST("api/Calificar")
        Call<RespJSON> sendCalifServ(@Body JsonObject jsonObject);

        @POST("api/LeerServi")
        Call<RespJSON> sendLeerServi(@Body JsonObject jsonObject);

        @POST("api/Disponible")
        Call<RespJSON> sendDisponible(@Body JsonObject jsonObject);

        @POST("api/Tomar")
        Call<RespJSON> sendTomarServ(@Body JsonObject jsonObject);

        @POST("api/Cerrar")
        Call<RespJSON> sendCerrar(@Body JsonObject jsonObject);

        @POST("api/Aceptar")
        Call<RespJSON> sendAceptar(@Body JsonObject jsonObject);

        @POST("api/HisCond")
        Call<RespJSON> sendHisCond(@Body JsonObject jsonObject);

        @POST("api/Mensajes")
        Call<RespJSON> sendMensajes(@Body JsonObject jsonObject);

        @POST("api/EstadoServ")
        Call<RespJSON> sendEstadoServ(@Body JsonObject jsonObject);

        @POST("api/Empresas")
        Call<RespJSON> sendListaEmpre(@Body JsonObject jsonObject);

        @POST("api/Publi")
        Call<RespJSON> sendPubli(@Body JsonObject jsonObject);

        @POST("api/DatosServ")
        Call<RespJSON> sendDatosServ(@Body JsonObject jsonObject);

        /**
         * Sends user and proc as named text parts and pimagen as a part built by the caller, which
         * carries its own name and filename.
         */
        @Multipart
        @POST("api/GuardarImagen")
        Call<RespJSON> sendGuardarImagen(@Part("user") RequestBody pusuario, @Part("proc") RequestBody pproc, @Part MultipartBody.Part pimagen);
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final ConectApiClient ourInstance = new ConectApiClient();

    public static ConectApiClient getInstance() {

        return ourInstance;
    }

    public WSServiceLogin getService() {
        // Creates the proxy once; every later call returns the same instance.
        if (service == null) {
            service = retrofit.create(WSServiceLogin.class);
        }
        return service;
    }


    private final Retrofit retrofit;
    private WSServiceLogin service;

    private ConectApiClient() {
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("conductor.api.url", "http://203.0.113.17:89/api/"))
                .addConverterFactory(GsonConverterFactory.create()).build();
    }
}
