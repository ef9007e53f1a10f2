/*
 * Carries the same booking fields as ClientBooking plus a long timestamp. The empty constructor
 * and the public accessors let Firebase map it by property name. The full constructor sets neither
 * the ratings nor the timestamp, so they stay 0 until a setter or loaded data fills them.
 */
package com.draritia.conductor2022.models;

public class HistorialBooking {
    String idclient;
    String idDriver;
    String destino;
    String origen;
    String time;
    String km;
    /**
     * These are boxed, so a missing coordinate is null rather than 0.0.
     */
    Double orilat;
    Double orilon;
    Double deslat;
    Double deslon;
    String status;
    /**
     * Lets a record carry its own id, for example a key produced the way
     * ClientBookingProvider.updateHistoryBooking produces one.
     */
    String idHistoryBooking;
    double CalifClient;
    double CalifCond;
    /**
     * Because this is a primitive long, a record without a timestamp reads as 0; nothing here
     * fixes its unit.
     */
    long timestamp;

    /**
     * Firebase needs this constructor to create the object before setting its properties.
     */
    public HistorialBooking() {
    }

    /**
     * Takes the twelve shared booking fields; set the ratings and the timestamp through their
     * setters.
     */
    public HistorialBooking(String idclient, String idDriver, String destino, String origen, String time, String km, Double orilat, Double orilon, Double deslat, Double deslon, String status, String idHistoryBooking) {
        this.idclient = idclient;
        this.idDriver = idDriver;
        this.destino = destino;
        this.origen = origen;
        this.time = time;
        this.km = km;
        this.orilat = orilat;
        this.orilon = orilon;
        this.deslat = deslat;
        this.deslon = deslon;
        this.status = status;
        this.idHistoryBooking = idHistoryBooking;
    }

    public String getIdclient() {
        return idclient;
    }

    public void setIdclient(String idclient) {
        this.idclient = idclient;
    }

    public String getIdDriver() {
        return idDriver;
    }

    public void setIdDriver(String idDriver) {
        this.idDriver = idDriver;
    }

    public String getDestino() {
        return destino;
    }

    public void setDestino(String destino) {
        this.destino = destino;
    }

    public String getOrigen() {
        return origen;
    }

    public void setOrigen(String origen) {
        this.origen = origen;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getKm() {
        return km;
    }

    public void setKm(String km) {
        this.km = km;
    }

    public Double getOrilat() {
        return orilat;
    }

    public void setOrilat(Double orilat) {
        this.orilat = orilat;
    }

    public Double getOrilon() {
        return orilon;
    }

    public void setOrilon(Double orilon) {
        this.orilon = orilon;
    }

    public Double getDeslat() {
        return deslat;
    }

    public void setDeslat(Double deslat) {
        this.deslat = deslat;
    }

    public Double getDeslon() {
        return deslon;
    }

    public void setDeslon(Double deslon) {
        this.deslon = deslon;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIdHistoryBooking() {
        return idHistoryBooking;
    }

    public void setIdHistoryBooking(String idHistoryBooking) {
        this.idHistoryBooking = idHistoryBooking;
    }

    public double getCalifClient() {
        return CalifClient;
    }

    public void setCalifClient(double califClient) {
        CalifClient = califClient;
    }

    public double getCalifCond() {
        return CalifCond;
    }

    public void setCalifCond(double califCond) {
        CalifCond = califCond;
    }

    /**
     * Returns 0 for an object built by either constructor until setTimestamp runs.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
