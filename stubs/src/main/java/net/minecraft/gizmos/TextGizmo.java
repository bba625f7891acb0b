// Stand-in for Minecraft's TextGizmo: only the nested style Buildprint names.
package net.minecraft.gizmos;

public final class TextGizmo {
    private TextGizmo() {}

    /** Text colour (ARGB), whether the text is centred on its position, and its scale. */
    public record Style(int color, boolean centered, float scale) {
        public static Style forColorAndCentered(int argb) {
            return new Style(argb, true, 1.0F);
        }

        public Style withScale(float scale) {
            return new Style(color, centered, scale);
        }
    }
}
