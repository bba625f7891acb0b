/*
 * Checks that the schematic preview, drawn as a picture-in-picture inside a screen, finishes
 * baking over several frames and is then redrawn only when the view changes. The nested
 * PreviewPanel submits a SchematicPipState built from SchematicPreview's current schematic and
 * camera every time its render state is extracted. The test shows a schematic, sets the panel and
 * renders frames until SchematicGhostRenderer reports the preview complete.
 */
package com.brivezo.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.brivezo.TestWorld;
import com.brivezo.mixin.client.GuiGraphicsExtractorAccessor;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreviewTest {
    @TempDir
    static Path game;

    /** A panel that submits the preview each frame, as the menu's and the publish screen's do. */
    private static final class PreviewPanel extends Screen {
        PreviewPanel() {
            super(Component.literal("Preview"));
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
            // The accessor cast reaches the extractor's GuiRenderState, to which the
            // picture-in-picture state is added.
            GuiRenderState state = ((GuiGraphicsExtractorAccessor) ctx).buildprint$guiRenderState();
            // The four numbers place the picture on screen; the camera values are read fresh on
            // every frame, so an orbit call changes the very next submitted state.
            state.addPicturesInPictureState(new SchematicPipState(20, 20, 220, 170,
                    SchematicPreview.currentSchematic(), SchematicPreview.yaw(), SchematicPreview.pitch(),
                    SchematicPreview.zoomLevel(), SchematicPreview.panX(), SchematicPreview.panY()));
        }
    }

    @Test
    void previewCompletesAfterAFewFrames() {
        TestWorld.start(game);
        new RenderBackend262().init();
        // A row across two sections.
        Schematic s = new Schematic(20, 1, 1);
        for (int x = 0; x < 20; x++) s.blocks().set(x, 0, 0, BlockStateRef.parse("stone"));
        SchematicPreview.show(s);
        Minecraft mc = Minecraft.getInstance();
        mc.gui.setScreen(new PreviewPanel());
        // Showing the schematic does not bake it; it stays incomplete until frames are rendered.
        assertFalse(SchematicGhostRenderer.previewComplete(s));

        // Frames as the game draws them; a preview still baking is drawn again every 150 ms.
        AtomicReference<GameRenderer.Frame> frame = new AtomicReference<>();
        // Each wait step renders one frame and keeps it, so the frame inspected is the one after
        // which the bake was complete.
        TestWorld.tickUntil(() -> {
            frame.set(mc.gameRenderer.render());
            return SchematicGhostRenderer.previewComplete(s);
        });
        // A row of 20 cubes shows its 2 ends and 4 long sides: 20 * 4 + 2 faces of 4 vertices.
        assertEquals((20 * 4 + 2) * 4, frame.get().pictureVertices());
        // An unchanged view of a complete preview keeps its texture.
        assertEquals(0, mc.gameRenderer.render().pictureVertices());
        // orbit(10, 0) changes the view, so the next frame draws all 328 vertices again.
        SchematicPreview.orbit(10, 0);
        assertEquals((20 * 4 + 2) * 4, mc.gameRenderer.render().pictureVertices());
    }
}
