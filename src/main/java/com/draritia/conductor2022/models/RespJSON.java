/*
 * Serves as the reply body of every backend call, with Gson filling the cod and datos strings by
 * field name. Because it extends LiveData, it can also be observed.
 */
package com.draritia.conductor2022.models;

import androidx.lifecycle.LiveData;

public class RespJSON extends LiveData<RespJSON> {
 private String cod;
 private String datos;

    public String getCod() {
        return cod;
    }

    public void setCod(String cod) {
        this.cod = cod;
    }

    public String getDatos() {
        return datos;
    }

    public void setDatos(String datos) {
        this.datos = datos;
    }
}
