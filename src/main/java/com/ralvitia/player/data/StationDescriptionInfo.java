/*
 * Read-only holder for a station's name and description text; with no setters, the fields are only
 * set by reflection.
 */
package com.ralvitia.player.data;

/**
 * An FM station's description feed; XStream fills the fields by element name.
 */
public class StationDescriptionInfo {
    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
