package com.aldevex.events;

/**
 * Asks the current activity to show a web page (terms of use, conditions ...) under a title.
 */
public class MessageEvent {
    private final String url;
    /**
     * The title is passed as an int id, not as text.
     */
    private final int titleId;

    public MessageEvent(String url, int titleId) {
        this.url = url;
        this.titleId = titleId;
    }

    public String getUrl() {
        return url;
    }

    public int getTitleId() {
        return titleId;
    }
}
