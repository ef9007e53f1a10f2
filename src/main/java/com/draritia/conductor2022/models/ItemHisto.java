/*
 * Immutable row of five strings for a past service, set once in the constructor and read back
 * through getters with no parsing or checks.
 */
package com.draritia.conductor2022.models;

/**
 * A past service as HisCond lists it.
 */
public class ItemHisto {
    private String fecha;
    private String codigo;
    private String origen;
    private String respon;
    private String estado;

    /**
     * Values are stored as given, so callers must pass them in date, code, origin, respon, estado
     * order.
     */
    public ItemHisto(String fecha, String codigo, String origen, String respon, String estado) {
        this.fecha = fecha;
        this.codigo = codigo;
        this.origen = origen;
        this.respon = respon;
        this.estado = estado;
    }

    public String getFecha() {
        return fecha;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getOrigen() {
        return origen;
    }

    public String getRespon() {
        return respon;
    }

    public String getEstado() {
        return estado;
    }
}
