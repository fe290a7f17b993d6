/*
 * One log record held in flat public fields; Jackson drops null or empty fields when writing it,
 * and MongoTransport encodes it through its POJO codec.
 */
package com.pelmetix.logbook.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.Map;

/**
 * NON_EMPTY also drops empty strings and an empty ctx map, but only for Jackson; the BSON path
 * applies its own stripping.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class LogEntry {
    public String log_id;
    public Date ts;
    public LogType tp;
    public String category;
    public Severity sev;
    public String src;
    public Service svc;
    public UserEntry u;
    public TenantEntry ten;
    public ActionEntry act;
    public ResourceEntry res;
    public String rs;
    public String msg;
    public Names msgs;
    public Map<String, String> ctx;
    public String tr_id;
    public String span_id;
    public String parent_id;
    public String hash;
    public String v;
    public String step;

    @Override
    public String toString() {
        // Leaves out log_id, ts, rs, msgs, hash and step; sev prints through getValue when set and
        // as null otherwise.
        return "LogEntry{" +
                "tp=" + tp +
                ", category='" + category + '\'' +
                ", sev=" + (sev != null ? sev.getValue() : null) +
                ", src=" + src +
                ", svc=" + svc +
                ", u=" + u +
                ", ten=" + ten +
                ", act=" + act +
                ", res=" + res +
                ", msg='" + msg + '\'' +
                ", tr_id='" + tr_id + '\'' +
                ", span_id='" + span_id + '\'' +
                ", parent_id='" + parent_id + '\'' +
                ", v='" + v + '\'' +
                ", ctx=" + ctx +
                '}';
    }
}
