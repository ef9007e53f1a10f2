/*
 * Plain data holder for a driver that Firebase reads and writes through its getters and setters;
 * ConductorProvider.create stores it whole, while update patches only some of its fields.
 */
package com.draritia.conductor2022.models;

/**
 * The driver's record in Firebase, under Drivers/<id>.
 */
public class Conductor {
    String id;
    String nombre;
    String email;
    String marca;
    String placa;
    String image;

    /**
     * No-argument constructor that Firebase's getValue needs to build the object before filling
     * its fields through the setters.
     */
    public Conductor() {
    }

    /**
     * image is left null here; it is only set through setImage.
     */
    public Conductor(String id, String nombre, String email, String marca, String placa) {
        this.id = id;
        this.nombre = nombre;
        this.email = email;
        this.marca = marca;
        this.placa = placa;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMarca() {
        return marca;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
