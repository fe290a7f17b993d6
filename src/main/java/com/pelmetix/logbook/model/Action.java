/*
 * Plain data holder for one action definition; both constructors copy a code and an English name
 * and store the resource type's string value, leaving svc unset.
 */
package com.pelmetix.logbook.model;

public class Action {
    public String code;
    public String name;
    public Names names;
    public String res_type;

    public String svc;

    public Action() {}

    public Action(String code, String nameEn, ResourceType resType) {
        this.code = code;
        this.name = nameEn;
        this.res_type = resType.getValue();
    }

    public Action(String code, String nameEn, Names names, ResourceType resType) {
        this.code = code;
        this.name = nameEn;
        this.names = names;
        this.res_type = resType.getValue();
    }

}
