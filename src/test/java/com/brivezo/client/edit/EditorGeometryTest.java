/*
 * Tests the editor's geometry helpers as plain functions. These are ray hits on boxes, planes and
 * axes, the crosshair ray and block pick in a joined world, handle picking with its bias toward
 * corners, and the drag projectors that turn rays into whole-block edits of regions, placement
 * origins and rotations. Only the crosshair test starts a world, in the class's temporary
 * directory. The rotate check registers a schematic with SchematicManager so the projector has a
 * loaded blueprint to turn.
 */
package com.brivezo.client.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.TestWorld;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.selection.RegionSelection;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editor's ray maths, the drag projectors and handle picking. */
class EditorGeometryTest {
    @TempDir
    static Path game;

    /**
     * Builds a Ray from an origin and a direction exactly as given, so callers can pass directions
     * that are not unit length.
     */
    private static EditorRaycaster.Ray ray(double x, double y, double z, double dx, double dy, double dz) {
        return new EditorRaycaster.Ray(new Vec3(x, y, z), new Vec3(dx, dy, dz));
    }

    @Test
    void raysMeetBoxesPlanesAndAxes() {
        AABB box = new AABB(0, 0, 0, 1, 1, 1);
        // Distances are along the unit direction, whatever length it was given with.
        assertEquals(2.0, EditorRaycaster.rayAabb(ray(-2, 0.5, 0.5, 5, 0, 0), box), 1e-9);
        // An origin inside the box gives 0, not the exit distance. A negative result means a miss:
        // the box is behind, the ray passes over it, or it climbs 3 per block and is above y 1
        // long before reaching x 0.
        assertEquals(0.0, EditorRaycaster.rayAabb(ray(0.5, 0.5, 0.5, 0, 1, 0), box), 1e-9);
        assertTrue(EditorRaycaster.rayAabb(ray(-2, 0.5, 0.5, -1, 0, 0), box) < 0, "box behind");
        assertTrue(EditorRaycaster.rayAabb(ray(-2, 2, 0.5, 1, 0, 0), box) < 0, "passes above");
        assertTrue(EditorRaycaster.rayAabb(ray(-2, 0.5, 0.5, 1, 3, 0), box) < 0, "rises past it");

        // From (0, 5, 0), heading down and east at 45 degrees, y falls 5 while x gains 5, so the
        // ray meets y 0 at (5, 0, 0).
        assertEquals(new Vec3(5, 0, 0), EditorRaycaster.rayPlane(ray(0, 5, 0, 1, -1, 0), Vec3.ZERO, new Vec3(0, 1, 0)));
        // Parallel to the plane: the plane's point nearest the origin, never null.
        assertEquals(new Vec3(2, 0, 3), EditorRaycaster.rayPlane(ray(2, 5, 3, 1, 0, 0), Vec3.ZERO, new Vec3(0, 1, 0)));

        // The result is a distance along the axis from its point. A ray running along z at x 3
        // passes closest to the x axis at 3.
        assertEquals(3.0, EditorRaycaster.closestOnAxis(ray(3, 5, -10, 0, 0, 1), Vec3.ZERO, new Vec3(1, 0, 0)), 1e-9);
        // The ray's points are (t, 1-t, 0) and the axis's are (0, 0, 5+s). Their gap is smallest
        // at t 0.5 and s -5, which is the point (0, 0, 0), five behind the axis point.
        assertEquals(-5.0, EditorRaycaster.closestOnAxis(ray(0, 1, 0, 1, -1, 0), new Vec3(0, 0, 5), new Vec3(0, 0, 1)), 1e-9);
        // Looking straight along the axis: the point nearest the ray's origin.
        assertEquals(-2.0, EditorRaycaster.closestOnAxis(ray(-2, 0, 0, 1, 0, 0), Vec3.ZERO, new Vec3(1, 0, 0)), 1e-9);
    }

    @Test
    void crosshairRunsFromTheCameraToTheBlockAimedAt() {
        TestWorld.start(game);
        ClientLevel level = TestWorld.join("Rays", null);
        TestWorld.set(level, -5, 65, 0, Blocks.STONE);
        Minecraft mc = Minecraft.getInstance();
        mc.player.setYRot(90); // facing -X
        // Sets the camera from the player with partial tick 1, so the crosshair ray reads the
        // player's current eye.
        mc.gameRenderer.mainCamera().setup(mc.player, 1F);

        EditorRaycaster.Ray r = EditorRaycaster.crosshair(mc);
        // The ray starts at the camera, here (0.5, 65.62, 0.5). With yaw 90 it runs straight along
        // -X.
        assertEquals(new Vec3(0.5, 65.62, 0.5).distanceTo(r.origin()), 0, 1e-6);
        assertEquals(-1, r.dir().x, 1e-6);
        // The stone at x -5 lies well within the reach of 256.
        assertEquals(new BlockPos(-5, 65, 0), EditorRaycaster.pickBlock(mc, r, 256));
        // Nothing within reach: the block at the end of it.
        assertEquals(new BlockPos(10, 65, 0), EditorRaycaster.pickBlock(mc, ray(0.5, 65.62, 0.5, 1, 0, 0), 10));
    }

    @Test
    void handlePickerPrefersCornersOnNearTies() {
        Handle arm = Handle.axis(7, 0, Vec3.ZERO, 0.1);
        Handle near = Handle.corner(0, Vec3.ZERO, 0.15);
        Handle small = Handle.corner(0, Vec3.ZERO, 0.1);
        EditorRaycaster.Ray alongArm = ray(5, 0, 0, -1, 0, 0);
        // The arm's box is entered at 4.31; the corners at 4.67 (within the 0.4 bias) and 4.78.
        assertSame(near, HandlePicker.pick(List.of(arm, near), alongArm));
        // The smaller corner is entered at 4.78, more than 0.4 after the arm at 4.31, so the arm
        // wins.
        assertSame(arm, HandlePicker.pick(List.of(arm, small), alongArm));
        // A ray three blocks higher meets neither handle, and pick returns null.
        assertNull(HandlePicker.pick(List.of(arm, near), ray(5, 3, 0, -1, 0, 0)));

        // A ring is picked on a band around its circle, not inside it.
        Handle ring = Handle.ring(1, Vec3.ZERO, 1.0);
        // A downward ray from y 10 that meets the band returns 10, the distance down to the ring's
        // plane. One at x 2 falls inside the circle and gets a negative miss.
        assertEquals(10.0, ring.pick(ray(7.5, 10, 0, 0, -1, 0)), 1e-9);
        assertTrue(ring.pick(ray(2, 10, 0, 0, -1, 0)) < 0);
    }

    @Test
    void projectorsTurnRaysIntoWholeBlockEdits() {
        // Resize: the +X arm at the max corner moves the max face to the block boundary nearest the ray.
        RegionSelection r = new RegionSelection(new BlockPos(0, 0, 0), new BlockPos(4, 4, 4));
        Handle arm = Handle.axis(7, 0, new Vec3(5, 5, 5), 0.5);
        // A ray along z at x 8.3 is nearest the boundary at 8, which puts the max block at 7.
        DragProjector.applyDrag(r, arm, ray(8.3, 5, -10, 0, 0, 1));
        assertEquals(new BlockPos(7, 4, 4), r.max());
        // Dragged past the min face, the corners are sorted again.
        DragProjector.applyDrag(r, arm, ray(-2, 5, -10, 0, 0, 1));
        assertEquals(List.of(new BlockPos(-3, 0, 0), new BlockPos(0, 4, 4)), List.of(r.min(), r.max()));

        // Move: offsets count from the grab, rounded, and never from the current origin.
        Placement p = new Placement(10, 64, 10);
        MoveProjector.Grab grab = MoveProjector.begin(Handle.axis(7, 0, new Vec3(12, 65, 12), 1), p,
                ray(13, 70, 12, 0, -1, 0));
        // The grab hit x 13. Here x 16.4 is 3.4 from it, which rounds to 3, so the origin goes
        // from 10 to 13.
        MoveProjector.apply(grab, p, ray(16.4, 70, 12, 0, -1, 0));
        assertEquals(13, p.originX);
        // Here x 16.6 is 3.6 from the grab, which rounds to 4, so the origin becomes 14. Measuring
        // from the current origin of 13 would have given another result.
        MoveProjector.apply(grab, p, ray(16.6, 70, 12, 0, -1, 0));
        assertEquals(List.of(14, 64, 10), List.of(p.originX, p.originY, p.originZ));
        // A plane pad keeps the move in its plane.
        Placement q = new Placement(0, 0, 0);
        MoveProjector.Grab pad = MoveProjector.begin(Handle.plane(7, 0, 2, Vec3.ZERO, 1), q, ray(0, 10, 0, 0, -1, 0));
        // The ray (3, -10, 4) from y 10 reaches y 0 at (3, 0, 4). The origin moves by exactly
        // that, and y stays 0.
        MoveProjector.apply(pad, q, ray(0, 10, 0, 3, -10, 4));
        assertEquals(List.of(3, 0, 4), List.of(q.originX, q.originY, q.originZ));
        // A ring starts no move grab, so begin returns null.
        assertNull(MoveProjector.begin(Handle.ring(1, Vec3.ZERO, 1), q, ray(0, 10, 0, 0, -1, 0)));

        // Rotate: the swept angle snaps to quarter turns about the centre taken at the grab.
        LoadedSchematic l = SchematicManager.add("Shed", new Schematic(5, 2, 3), new Placement(0, 64, 0));
        Handle ring = Handle.ring(1, new Vec3(2.5, 65, 1.5), 1);
        // The grab point is 7 blocks +Z of the centre, and the quarter ray is 7 blocks +X of it,
        // which is a 90 degree sweep.
        RotateProjector.Grab turn = RotateProjector.begin(ring, l, ray(2.5, 70, 8.5, 0, -1, 0));
        EditorRaycaster.Ray quarter = ray(9.5, 70, 1.5, 0, -1, 0);
        assertEquals(90, RotateProjector.sweptDegrees(turn, quarter));
        RotateProjector.apply(turn, l, quarter);
        assertEquals(Placement.Rotation.CW_90, l.placement().rotation);
        // Turned, the footprint is 3 wide and 5 deep about the same centre. The min corner becomes
        // x 2.5-1.5=1 and z 1.5-2.5=-1.
        assertEquals(List.of(1, -1), List.of(l.placement().originX, l.placement().originZ));
        // A ray along the ring's plane misses it, and the last rotation stays.
        RotateProjector.apply(turn, l, ray(0, 65, 0, 1, 0, 0));
        assertEquals(Placement.Rotation.CW_90, l.placement().rotation);
        // Sweeps wrap to within half a turn: from +170 to -170 degrees is 20.
        RotateProjector.Grab nearBack = RotateProjector.begin(ring, l,
                ray(2.5 + Math.sin(Math.toRadians(170)) * 7, 70, 1.5 + Math.cos(Math.toRadians(170)) * 7, 0, -1, 0));
        // The raw difference between 170 and -170 is -340; adding a full turn wraps it to 20.
        assertEquals(20, RotateProjector.sweptDegrees(nearBack,
                ray(2.5 - Math.sin(Math.toRadians(170)) * 7, 70, 1.5 + Math.cos(Math.toRadians(170)) * 7, 0, -1, 0)));
    }
}
