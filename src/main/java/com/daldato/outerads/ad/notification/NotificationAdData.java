package com.daldato.outerads.ad.notification;

/**
 * One stored notification ad item: url is its icon, image its big image, id also its image id.
 */
public class NotificationAdData {
    /**
     * Set once in the constructor and never changed. Nulls are kept as given.
     */
    private int id;
    private String title;
    private String desc;
    private String url;
    private String image;

    public NotificationAdData(int id, String title, String desc, String url, String image) {
        this.id = id;
        this.title = title;
        this.desc = desc;
        this.url = url;
        this.image = image;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }
}
