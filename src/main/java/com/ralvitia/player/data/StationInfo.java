/*
 * Record for one radio station: display name, format_id, logo, info and previous/next urls,
 * several stream urls by format, a category list, a description and an FM flag kept as a string.
 * Equality compares format_id and name. toString returns only the name, which is what list
 * adapters holding a StationInfo display. The category list starts empty rather than null.
 */
package com.ralvitia.player.data;

import java.util.ArrayList;
import java.util.List;

public class StationInfo {

    private String name;
    private String format_id;
    private String logo;
    private String info_url;
    private String prev_five;
    private String next_five;
    private String stream_url;
    private String stream_url_news;
    private String ogg_high;
    private String mp3_high;
    private String mp3_low;
    private String aacplus;
    private List<String> categories;
    private String description;
    private String is_fm;

    public StationInfo() {
        super();
        // Starting with an empty list lets callers add categories without a null check;
        // setCategories can still replace it with null.
        this.categories = new ArrayList<String>(); }

    public String getStream_url_news() { return stream_url_news; }

    public void setStream_url_news(String stream_url_news) { this.stream_url_news = stream_url_news; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getFormat_id() { return format_id; }

    public void setFormat_id(String format_id) { this.format_id = format_id; }

    public String getLogo() { return logo; }

    public void setLogo(String logo) { this.logo = logo; }

    public String getInfo_url() { return info_url; }

    public void setInfo_url(String info_url) { this.info_url = info_url; }

    public String getPrev_five() { return prev_five; }

    public void setPrev_five(String prev_five) { this.prev_five = prev_five; }

    public String getNext_five() { return next_five; }

    public void setNext_five(String next_five) { this.next_five = next_five; }

    public String getStream_url() { return stream_url; }

    public void setStream_url(String stream_url) { this.stream_url = stream_url; }

    public String getOgg_high() { return ogg_high; }

    public void setOgg_high(String ogg_high) { this.ogg_high = ogg_high; }

    public String getMp3_high() { return mp3_high; }

    public void setMp3_high(String mp3_high) { this.mp3_high = mp3_high; }

    public String getMp3_low() { return mp3_low; }

    public void setMp3_low(String mp3_low) {
        this.mp3_low = mp3_low;
    }

    public String getAacplus() {
        return aacplus;
    }

    public void setAacplus(String aacplus) {
        this.aacplus = aacplus;
    }

    public List<String> getCategories() {
        return categories;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    @Override
    public String toString() {
        // ArrayAdapter-based lists such as StationAdapter show this as each row's text.
        return name;
    }

    /**
     * Only the exact string "1" counts as FM, and "0", "true" or an empty value give false; is_fm
     * must be non-null, since equals is called on it.
     */
    public boolean getIs_fm() { return is_fm.equals("1"); }

    public String getDescription() { return description; }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof StationInfo) {
            // Two stations match only when both format_id and name are equal; this object's
            // format_id and name must be non-null, while the other's may be null.
            return format_id.equals(((StationInfo)obj).format_id) && name.equals(((StationInfo)obj).name);
        }
        return false;
    }
}
