package com.telsadex.okswingers.models;

/**
 * Each constant carries a lowercase string returned by getValue. NO_RESPONDIDO carries an empty
 * one.
 */
public enum Asistir {
    SI("si"),
    NO("no"),
    QUIZAS("quizas"),
    NO_RESPONDIDO("");

    private String value;

    Asistir(String numValue) {
        this.value = numValue;
    }

    public String getValue() {
        return value;
    }
}
