/*
 * Id and label pair for spinner entries: an adapter shows the toString name, and getId gives the
 * value to use once an entry is picked.
 */
package com.draritia.conductor2022.models;

/**
 * An id and a name for a spinner. The spinner shows toString(), which is the name.
 */
public class ListaCiudad {
    private String id;
    private String nombre;

    public ListaCiudad(String id, String nombre) {
        this.id = id;
        this.nombre = nombre;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return nombre;
    }
}
