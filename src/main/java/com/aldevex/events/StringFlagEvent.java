/*
 * An event that carries a text with a boolean flag, both stored as given.
 */
package com.aldevex.events;

public class StringFlagEvent {
    private String text;
    private boolean flag;

    public StringFlagEvent(String text, boolean flag) {
        this.text = text;
        this.flag = flag;
    }

    public String getText() {
        return this.text;
    }

    public boolean isFlag() {
        return this.flag;
    }
}
