/*
 * Immutable row for an open service holding id, description and minutes exactly as passed; minutes
 * stays a string with no numeric check or conversion.
 */
package com.draritia.conductor2022.models;

/**
 * An open service as LeerServi lists it: id, description and minutes.
 */
public class ItemServi {
    private String id;
    private String desc;
    private String minutos;

    public ItemServi(String id, String desc, String minutos) {
        this.id = id;
        this.desc = desc;
        this.minutos = minutos;
    }

    public String getId() {
        return id;
    }

    public String getDesc() {
        return desc;
    }

    public String getMinutos() {
        return minutos;
    }
}
