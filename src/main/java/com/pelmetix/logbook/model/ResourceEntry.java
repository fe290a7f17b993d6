/*
 * Jackson skips id and n when null or empty; BSON keeps id under the key "id", which
 * MongoTransport's stripping expects.
 */
package com.pelmetix.logbook.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.bson.codecs.pojo.annotations.BsonProperty;

public class ResourceEntry {
    public String tp;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @BsonProperty("id")
    public String id;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String n;
}
