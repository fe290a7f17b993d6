/*
 * Public-field holder with two strings and one Names.
 */
package com.pelmetix.logbook.model;

public class ActionEntry {
    public String c;
    public String n;
    public Names ns;
}
