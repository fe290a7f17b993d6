/*
 * Contract through which an object supplies the resource type, id and name for logging.
 */
package com.pelmetix.logbook;

import com.pelmetix.logbook.model.ResourceType;

public interface Loggable {
    ResourceType getLogResourceType();
    String getLogResourceId();
    String getLogResourceName();
}
