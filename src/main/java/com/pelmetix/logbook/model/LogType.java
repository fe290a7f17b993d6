/*
 * Three log kinds with no custom value, so Jackson writes the constant names.
 */
package com.pelmetix.logbook.model;

public enum LogType {
    op, sec, sys
}
