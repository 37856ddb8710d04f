package com.telsadex.okswingers.models;

/**
 * A language a user speaks, from the server's catalogue.
 */
public class Idioma extends IdNombre {
}
