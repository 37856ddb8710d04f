/*
 * Four-value enum that pairs each constant with a fixed string returned by getValue.
 */
package com.telsadex.okswingers.models;

public enum Asistir {
    SI("si"),
    NO("no"),
    QUIZAS("quizas"),
    NO_RESPONDIDO("");

    private String value;

    Asistir(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
