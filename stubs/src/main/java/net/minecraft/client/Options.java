// Stand-in for Minecraft's Options: the movement key bindings and the options Buildprint reads.
package net.minecraft.client;

import net.minecraft.resources.Identifier;

public class Options {
    private static final KeyMapping.Category MOVEMENT = KeyMapping.Category.register(Identifier.withDefaultNamespace("movement"));

    public final KeyMapping keyUp = new KeyMapping("key.forward", 'W', MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", 'A', MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", 'S', MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", 'D', MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", ' ', MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, MOVEMENT);

    /** In chunks. */
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Boolean> cutoutLeaves = new OptionInstance<>(true);

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Boolean> cutoutLeaves() {
        return cutoutLeaves;
    }
}
