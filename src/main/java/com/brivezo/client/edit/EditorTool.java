package com.brivezo.client.edit;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The editor's tools: what a click on the world does. They are grouped by what
 * their clicks act on — the Editor tools work on the schematic's regions, the
 * Placement tools on the loaded blueprints. The tool panel at the bottom of the
 * screen shows both groups and highlights the active tool.
 */
public enum EditorTool {
    /** Pick a region on the grid. */
    SELECT("select", Group.MAKE, false),
    /** Resize the active region. */
    RESIZE("resize", Group.MAKE, true),
    /** Save the regions as schematic files. */
    SAVE("save", Group.MAKE, false),
    /** Place a blueprint. */
    PLACE("place", Group.PLACE, true),
    /** Move a blueprint. */
    MOVE("move", Group.PLACE, true),
    /** Rotate blueprints. */
    ROTATE("rotate", Group.PLACE, true),
    /** Align blueprints automatically. */
    AUTO_ALIGN("auto_align", Group.PLACE, true);

    /** The two groups of the tool panel. */
    public enum Group {
        MAKE,
        PLACE;

        /** The group's caption in the tool panel. */
        public Component title() {
            // The key is built from the lower-cased constant name, for example
            // "buildprint.editor.group.make".
            return Component.translatable("buildprint.editor.group." + name().toLowerCase());
        }
    }

    private final String id; // translation-key and sprite name
    private final Group group;
    private final boolean hasRightClick;
    private final Identifier sprite;

    EditorTool(String id, Group group, boolean hasRightClick) {
        this.id = id;
        this.group = group;
        this.hasRightClick = hasRightClick;
        // For example, "select" gives the sprite buildprint:editor/select. The same id also builds
        // the translation keys.
        this.sprite = Identifier.fromNamespaceAndPath("buildprint", "editor/" + id);
    }

    public String id() {
        return id;
    }

    public Group group() {
        return group;
    }

    /** The tool's 16px icon. */
    public Identifier sprite() {
        return sprite;
    }

    /** The key that selects this tool, 1-based ({@code 1} – {@code 7}). */
    public int slotNumber() {
        // Key numbers follow declaration order across both groups. Reordering the constants
        // changes the keys, the panel order and cycled().
        return ordinal() + 1;
    }

    public Component displayName() {
        return Component.translatable("buildprint.editor.tool." + id);
    }

    /** What the left mouse button does with this tool — part of the tip row. */
    public Component leftHint() {
        return Component.translatable("buildprint.editor.tool." + id + ".left");
    }

    /** The right-click verb, or {@code null} for tools that leave it unbound. */
    public Component rightHint() {
        // Null when the tool has no right-click action. Callers test for null to decide whether
        // the second tip row appears.
        return hasRightClick ? Component.translatable("buildprint.editor.tool." + id + ".right") : null;
    }

    /**
     * Whether the tool edits the schematic's regions. Such a tool needs a region
     * to act on (the panel greys the slot otherwise); the other tools need a
     * blueprint.
     */
    public boolean actsOnSelection() {
        return group == Group.MAKE;
    }

    /** Whether a tool is usable now, given whether a region and/or a blueprint exist. */
    public boolean usable(boolean hasRegion, boolean hasBlueprint) {
        // Placement tools ignore regions and need only a blueprint.
        if (!actsOnSelection()) return hasBlueprint;
        // SELECT creates regions, so it is always usable; the others need one.
        return this == SELECT || hasRegion;
    }

    /** The tool for a 1-based key-slot number, or {@code null} when out of range. */
    public static EditorTool byNumber(int oneBased) {
        EditorTool[] all = values();
        // Numbers outside 1 to 7, such as 0 or 8, give null instead of throwing.
        return oneBased >= 1 && oneBased <= all.length ? all[oneBased - 1] : null;
    }

    /** The tool {@code delta} steps away (wrapping). */
    public EditorTool cycled(int delta) {
        EditorTool[] all = values();
        // floorMod wraps negative steps as well, so SELECT.cycled(-1) is AUTO_ALIGN and
        // AUTO_ALIGN.cycled(1) is SELECT.
        return all[Math.floorMod(ordinal() + delta, all.length)];
    }
}
