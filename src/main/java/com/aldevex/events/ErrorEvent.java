/*
 * Carries an error's id, title and message; the final fields are set once in the constructor and
 * after that only read through the getters.
 */
package com.aldevex.events;

public class ErrorEvent {
    private final int id;
    private final String title;
    private final String message;

    public ErrorEvent(int id, String title, String message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public int getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getMessage() {
        return this.message;
    }
}
