/*
 * Mutable holder for one track's now-playing details: track and group names, group id and url,
 * file id, photo url, a duration in two forms and two int flags. Each field is only stored and
 * returned by its own getter and setter pair, with no checks and nothing derived, so callers get
 * back exactly what was set, null included. toString joins all ten fields on one line for logging.
 */
package com.ralvitia.player.data;

public class NowPlayingInfo {
    private String track_name;
    private String group_name;
    private String group_id;
    private String group_url;
    private String file_id;
    private String photo_url;
    /**
     * The text duration is kept apart from duration_sec, and neither is computed from the other,
     * so the two can disagree.
     */
    private String duration;
    /**
     * ExpandableStationsAdapter passes this value straight to the now-playing repeat timer when a
     * new track arrives.
     */
    private int duration_sec;
    /**
     * Unset int flags default to 0.
     */
    private int is_news;
    private int is_adv;

    public String getTrack_name() {
        return track_name;
    }

    public void setTrack_name(String track_name) {
        this.track_name = track_name;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getGroup_url() {
        return group_url;
    }

    public void setGroup_url(String group_url) {
        this.group_url = group_url;
    }

    public String getFile_id() {
        return file_id;
    }

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }

    public String getPhoto_url() {
        return photo_url;
    }

    public void setPhoto_url(String photo_url) {
        this.photo_url = photo_url;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getDuration_sec() {
        return duration_sec;
    }

    public void setDuration_sec(int duration_sec) {
        this.duration_sec = duration_sec;
    }

    public int getIs_news() {
        return is_news;
    }

    public void setIs_news(int is_news) {
        this.is_news = is_news;
    }

    public int getIs_adv() {
        return is_adv;
    }

    public void setIs_adv(int is_adv) {
        this.is_adv = is_adv;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and ints are not; a null track_name prints as
        // track_name='null'.
        return "NowPlayingInfo{" +
                "track_name='" + track_name + '\'' +
                ", group_name='" + group_name + '\'' +
                ", group_id='" + group_id + '\'' +
                ", group_url='" + group_url + '\'' +
                ", file_id='" + file_id + '\'' +
                ", photo_url='" + photo_url + '\'' +
                ", duration='" + duration + '\'' +
                ", duration_sec=" + duration_sec +
                ", is_news=" + is_news +
                ", is_adv=" + is_adv +
                '}';
    }
}
