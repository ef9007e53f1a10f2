/*
 * Holds the two numbers valkil and valmin in a plain bean, with an empty constructor and accessors
 * so Firebase can map it; both default to 0.0.
 */
package com.draritia.conductor2022.models;

public class Info {
    double valkil;
    double valmin;

    public Info() {
    }

    public Info(double valkil, double valmin) {
        this.valkil = valkil;
        this.valmin = valmin;
    }

    public double getValkil() {
        return valkil;
    }

    public void setValkil(double valkil) {
        this.valkil = valkil;
    }

    public double getValmin() {
        return valmin;
    }

    public void setValmin(double valmin) {
        this.valmin = valmin;
    }
}
