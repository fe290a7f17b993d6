/*
 * Three public string fields, nested in LogEntry as u.
 */
package com.pelmetix.logbook.model;

public class UserEntry {
    public String an;
    public String fn;
    public String ln;
}
