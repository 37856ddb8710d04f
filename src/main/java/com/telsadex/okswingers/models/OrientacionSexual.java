package com.telsadex.okswingers.models;

/**
 * A sexual orientation, from the server's catalogue for him or for her.
 */
public class OrientacionSexual extends IdNombre {
}
