/*
 * id keeps the BSON key "id"; updateResourceIndex reads it as the tenant id.
 */
package com.pelmetix.logbook.model;

import org.bson.codecs.pojo.annotations.BsonProperty;

public class TenantEntry {
    
    @BsonProperty("id")
    public String id;
    
    public String n;
}
