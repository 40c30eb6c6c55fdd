/*
 * An event that carries a navigation menu button with the enabled and checked states it should
 * show.
 */
package com.aldevex.events;

import com.aldevex.views.NavigationMenuView.MenuButton;

public class MenuButtonEvent {
    private boolean checked;
    private boolean enabled;
    private MenuButton button;

    /**
     * The parameters come in the order button, enabled, checked, and the fields are assigned in a
     * different order.
     */
    public MenuButtonEvent(MenuButton button, boolean enabled, boolean checked) {
        this.enabled = enabled;
        this.checked = checked;
        this.button = button;
    }

    public MenuButton getButton() {
        return this.button;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
