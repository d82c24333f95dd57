/*
 * Read-only holder for a song's file id, group and track name; with no setters, the fields are
 * only ever set by reflection, as the tests do for file_id.
 */
package com.ralvitia.player.data;

/**
 * One song of a station's upcoming-songs feed; XStream fills the fields by element name.
 */
public class SongInfo {
    private String file_id;
    private String group_name;
    private String track_name;

    public String getFile_id() {
        return file_id;
    }

    public String getGroup_name() {
        return group_name;
    }

    public String getTrack_name() {
        return track_name;
    }
}
