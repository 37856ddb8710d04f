package com.telsadex.okswingers.models;

/**
 * One option of what a user is looking for, from the server's catalogue.
 */
public class Buscan extends IdNombre {
}
