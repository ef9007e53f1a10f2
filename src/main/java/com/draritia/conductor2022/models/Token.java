/*
 * Firebase-mapped holder of one push token string; the empty constructor and the setter let
 * Firebase fill it when reading.
 */
package com.draritia.conductor2022.models;

/**
 * The push token stored under Tokens/<id>.
 */
public class Token {
    String token;

    public Token() {
    }

    public Token(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
