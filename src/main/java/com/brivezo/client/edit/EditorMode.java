/*
 * Holds the editor's shared static state: whether it is on, one selection set that exit never
 * clears, and the free camera, which EditorController installs on enter and clears on exit.
 */
package com.brivezo.client.edit;

import com.brivezo.schematic.selection.SelectionSet;

public final class EditorMode {

    /**
     * Volatile, so a write by setActive is visible to isActive on any thread.
     */
    private static volatile boolean active = false;

    private static final SelectionSet SELECTION = new SelectionSet();

    /**
     * Null whenever the editor is off, so callers check it before use.
     */
    private static FreecamController freecam;

    private EditorMode() {}

    public static boolean isActive() {
        return active;
    }

    static void setActive(boolean value) {
        active = value;
    }

    public static SelectionSet selection() {
        return SELECTION;
    }

    public static FreecamController freecam() {
        return freecam;
    }

    /** Package-private: set by EditorController when the editor is entered and exited. */
    static void setFreecam(FreecamController controller) {
        freecam = controller;
    }
}
