/*
 * Immutable pair of strings, a date and a note, fixed at construction and only read afterwards;
 * neither is formatted or checked.
 */
package com.draritia.conductor2022.models;

/**
 * A message: its date and its text.
 */
public class ItemMens {
    private String fecha;
    private String nota;

    public ItemMens(String fecha, String nota) {
        this.fecha = fecha;
        this.nota = nota;
    }

    public String getFecha() {
        return fecha;
    }

    public String getNota() {
        return nota;
    }
}
