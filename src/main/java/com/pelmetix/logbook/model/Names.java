/*
 * Holds three optional strings that of fills by position.
 */
package com.pelmetix.logbook.model;

public class Names {
    public String tw;
    public String cn;
    public String jp;

    /**
     * Arguments past the third are ignored; of() with none returns all fields null.
     */
    public static Names of(String... vals) {
        Names n = new Names();
        if (vals.length > 0) n.tw = vals[0];
        if (vals.length > 1) n.cn = vals[1];
        if (vals.length > 2) n.jp = vals[2];
        return n;
    }
}
