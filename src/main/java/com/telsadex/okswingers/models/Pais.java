package com.telsadex.okswingers.models;

/**
 * A country (the server's "zona") a user lives in.
 */
public class Pais extends IdNombre {
}
