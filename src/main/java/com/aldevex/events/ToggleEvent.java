/*
 * An event that carries either a flag or an index, depending on its constructor.
 */
package com.aldevex.events;

public class ToggleEvent {
    private int index = -1;
    private boolean flag;

    /**
     * Leaves index at -1.
     */
    public ToggleEvent(boolean flag) {
        this.flag = flag;
    }

    /**
     * Leaves flag false.
     */
    public ToggleEvent(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }

    public boolean isFlag() {
        return this.flag;
    }
}
