/*
 * Empty class with no fields or methods; it holds no state.
 */
package com.telsadex.okswingers.models;

public class ProgressStub {}
