package com.telsadex.okswingers.models;

/**
 * One option of what a user is here for, from the server's catalogue.
 */
public class Para extends IdNombre {
}
