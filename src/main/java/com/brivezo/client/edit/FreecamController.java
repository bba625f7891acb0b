package com.brivezo.client.edit;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The editor's free-flying camera: switches the view to a detached camera
 * entity and flies it with the movement keys along the real player's look
 * direction. Movement eases towards the target velocity; sprinting is started
 * by the sprint key or a double tap of forward and ends when forward is
 * released. Scroll adjusts the speed multiplier.
 */
public final class FreecamController {

    private static final double BASE_SPEED = 0.6;
    private static final double SPRINT_MULT = 2.5;
    private static final double SMOOTHING = 0.3;
    private static final double MIN_MULT = 0.1;
    private static final double MAX_MULT = 16.0;
    private static final int DOUBLE_TAP_TICKS = 7;

    private LocalPlayer camera;
    private Vec3 velocity = Vec3.ZERO;
    private double speedMultiplier = 1.0;
    private boolean sprinting = false;
    private boolean prevSprintDown = false;
    private boolean prevForwardDown = false;
    private int forwardTapWindow = 0;

    /** Enter freecam: spawn an entity view at the current player position. */
    public void begin(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null) return;

        camera = FreeCameras.create(mc);
        if (camera == null) return;

        // Old position is set equal to the new one, so the first frame does not interpolate from
        // wherever the entity started.
        camera.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        camera.setOldPosAndRot();
        velocity = Vec3.ZERO;
        sprinting = false;

        // The view switches only after the camera has been created. On any earlier return, the
        // player's view stays in place.
        mc.setCameraEntity(camera);
    }

    /** Leave freecam: switch back to player view and drop the camera entity. */
    public void end(Minecraft mc) {
        if (mc.player != null) {
            mc.setCameraEntity(mc.player);
        }
        camera = null;
    }

    /** Camera position, or the origin without a camera. */
    public net.minecraft.world.phys.Vec3 position() {
        return camera != null ? camera.position() : net.minecraft.world.phys.Vec3.ZERO;
    }

    /** Adjust the speed multiplier from a scroll delta. */
    public void adjustSpeed(double scrollDelta) {
        if (scrollDelta == 0) return;
        // Only the sign of the scroll counts. Each notch scales by 1.07, so ten notches up from
        // 1.0 give about 1.97, clamped between 0.1 and 16.
        speedMultiplier = Mth.clamp(speedMultiplier * (scrollDelta > 0 ? 1.07 : 1 / 1.07), MIN_MULT, MAX_MULT);
    }

    public double speedMultiplier() {
        return speedMultiplier;
    }

    /** Move the camera one tick from the held movement keys. */
    public void tick(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (camera == null || player == null) return;

        // The previous position is stored before moving, so rendering interpolates between the
        // last tick and this one.
        camera.setOldPosAndRot();
        Options keys = mc.options;
        boolean forwardDown = keys.keyUp.isDown();
        updateSprint(forwardDown, keys.keySprint.isDown());
        double forward = (forwardDown ? 1 : 0) - down(keys.keyDown);
        double strafe = down(keys.keyRight) - down(keys.keyLeft);
        double vertical = down(keys.keyJump) - down(keys.keyShift);

        Vec3 target = Vec3.ZERO;
        if (forward != 0 || strafe != 0 || vertical != 0) {
            Vec3 look = player.getLookAngle();
            // The horizontal right-hand vector: a look of (0, 0, 1) gives (-1, 0, 0).
            Vec3 right = new Vec3(-look.z, 0.0, look.x).normalize();
            // Forward follows the full look vector, pitch included, so flying forward while
            // looking up climbs.
            Vec3 dir = look.scale(forward).add(right.scale(strafe)).add(0.0, vertical, 0.0);
            // Skips normalising when opposite keys cancel, for example jump together with shift.
            if (dir.lengthSqr() > 1e-6) {
                double speed = BASE_SPEED * speedMultiplier * (sprinting ? SPRINT_MULT : 1.0);
                // Diagonals are normalised so they are no faster. Speed is 0.6 blocks per tick, or
                // 1.5 when sprinting, times the multiplier.
                target = dir.normalize().scale(speed);
            }
        }

        // Ease towards the target velocity; settle to a stop when it gets tiny.
        velocity = velocity.add(target.subtract(velocity).scale(SMOOTHING));
        // Speeds under about 0.0003 blocks per tick snap to zero, and the camera is not moved that
        // tick.
        if (velocity.lengthSqr() < 1e-7) {
            velocity = Vec3.ZERO;
            return;
        }
        camera.setPos(camera.position().add(velocity));
    }

    /** Sprint starts on a sprint press or a forward double tap, and ends when forward is released. */
    private void updateSprint(boolean forwardDown, boolean sprintDown) {
        // Only a new press counts; holding the sprint key does not restart sprinting.
        if (sprintDown && !prevSprintDown) {
            sprinting = true;
        }
        if (forwardDown && !prevForwardDown) {
            // A second forward press within 7 ticks of the previous one starts sprinting.
            if (forwardTapWindow > 0) {
                sprinting = true;
            }
            forwardTapWindow = DOUBLE_TAP_TICKS;
        }
        // Releasing forward ends sprinting, even when the sprint key started it.
        if (prevForwardDown && !forwardDown) {
            sprinting = false;
        }
        if (forwardTapWindow > 0) {
            forwardTapWindow--;
        }
        prevForwardDown = forwardDown;
        prevSprintDown = sprintDown;
    }

    private static int down(KeyMapping key) {
        return key.isDown() ? 1 : 0;
    }
}
