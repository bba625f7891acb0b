/*
 * Runs the sync-start dialog, where the host names a session, chooses whether to share files and
 * confirms. When there is no schematic or sharing is off, confirming creates the session at once.
 * Otherwise a small stage machine runs, advanced once per render pass by extractRenderState, and
 * the capture callback feeds its PNG into start. start passes everything to SyncManager. A
 * returned error message puts the form back and rebuilds the widgets, so init can size the panel
 * around the wrapped error text.
 */
package com.brivezo.client.gui;

import com.brivezo.Buildprint;
import com.brivezo.client.render.PreviewCapture;
import com.brivezo.client.render.SchematicGhostRenderer;
import com.brivezo.client.render.SchematicPipState;
import com.brivezo.client.render.SchematicPreview;
import com.brivezo.mixin.client.GuiGraphicsExtractorAccessor;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.sync.SyncManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;

/**
 * Start a sync session: name it, optionally share the schematic's files, then create the session.
 *
 * <p>When files are shared, a preview image is captured first:
 *
 * <ol>
 *   <li>bake the build's meshes and wait for them to finish,
 *   <li>let a few frames settle,
 *   <li>grab the screen and hand it to {@link #start} as a PNG.
 * </ol>
 *
 * While any of that runs the panel is hidden and the screen paints a flat backdrop behind the build,
 * so the frames that get captured are of the build rather than of this screen.
 */
public class SyncStartScreen extends SyncPanelScreen {

    /** Frames to wait between the mesh landing and the screen being grabbed. */
    private static final int SETTLE_FRAMES = 3;

    // Camera angles for the preview shot.
    private static final float SHOT_YAW = -35f;
    private static final float SHOT_PITCH = 25f;

    private final LoadedSchematic build;

    private EditBox nameBox;
    private Button filesButton;
    private Button confirmButton;

    /**
     * Sharing defaults to on, so a plain confirm goes through the preview capture whenever the
     * build has a schematic.
     */
    private boolean shareFiles = true;

    /**
     * Filled by init, and read again by extractRenderState to place the text between the widgets.
     * statusH is zero unless an error is set.
     */
    private int panelX, panelY, panelW, panelH, statusH;
    private static final int PANEL_W = 260;

    /** The name the host typed. Kept across widget rebuilds. */
    private String nameValue;

    /**
     * FORM accepts input, the three middle stages make up the capture, and CREATING waits for
     * SyncManager's callback. Each stage other than FORM counts as busy.
     */
    private enum Stage { FORM, BAKING, SETTLING, GRABBING, CREATING }

    private Stage stage = Stage.FORM;
    /**
     * Counted down once per render pass while SETTLING.
     */
    private int settleTicks;
    /**
     * Set by a failed create. Its wrapped line count feeds statusH, so the panel grows on the next
     * rebuild.
     */
    private String error;

    public SyncStartScreen(Screen parent, LoadedSchematic build) {
        super(Component.translatable("buildprint.sync.start.title"), parent);
        this.build = build;
    }

    @Override
    protected void init() {
        // Keeps a 16px margin on each side of narrow screens, e.g. width 200 gives a panel 168
        // wide instead of 260.
        panelW = Math.min(PANEL_W, width - 32);
        int status = statusLines();
        statusH = status * (font.lineHeight + 1);

        // heading + subtitle + name + files + note ×2 + gap + status + button + cancel
        panelH = 12 + font.lineHeight + 7 + font.lineHeight + 6
               + 20 + 6
               + 20 + 4
               + (font.lineHeight + 1) * 2 + 8
               + statusH + 20 + 4 + 20 + 12;

        panelX = (width - panelW) / 2;
        // If the panel is taller than the screen, it is pinned 10px from the top instead of going
        // off above it.
        panelY = Math.max(10, (height - panelH) / 2);
        int x = panelX + 12;
        int w = panelW - 24;
        // Skips the heading and subtitle rows that extractRenderState draws with the same offsets.
        int y = panelY + 12 + font.lineHeight + 7 + font.lineHeight + 6;

        nameBox = new EditBox(font, x, y, w, 20, Component.translatable("buildprint.sync.start.name"));
        nameBox.setMaxLength(64);
        nameBox.setHint(Component.translatable("buildprint.sync.start.name"));
        // Restores the typed name after rebuildWidgets, and falls back to the build's display name
        // on first open.
        nameBox.setValue(nameValue != null ? nameValue : build.displayName());
        // Keeps nameValue current so the text survives the widget rebuild that follows a failed
        // create.
        nameBox.setResponder(s -> nameValue = s);
        addRenderableWidget(nameBox);
        y += 26;

        filesButton = addRenderableWidget(Button.builder(shareFilesLabel(), b -> {
            shareFiles = !shareFiles;
            b.setMessage(shareFilesLabel());
        })
        .tooltip(Tooltip.create(Component.translatable("buildprint.sync.start.files.tip")))
        .bounds(x, y, w, 20)
        .build());
        // Skips the files row, the two note lines and the error block. This must stay in step with
        // the y arithmetic in extractRenderState.
        y += 24 + (font.lineHeight + 1) * 2 + 8 + statusH;

        confirmButton = addRenderableWidget(Button.builder(
                Component.translatable("buildprint.sync.start.confirm"), b -> confirm())
                .bounds(x, y, w, 20)
                .build());
        y += 24;

        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(x, y, w, 20)
                .build());
    }

    private int statusLines() {
        if (error == null) return 0;
        // Uses the same text width as init's w (panelW minus 24), so the line count matches how
        // wrap lays the error out.
        int w = Math.min(PANEL_W, width - 32) - 24;
        return font.split(Component.literal(error), w).size();
    }

    private Component shareFilesLabel() {
        return Component.translatable(shareFiles
                ? "buildprint.sync.start.files.on"
                : "buildprint.sync.start.files.off");
    }

    private void confirm() {
        // Ignores confirm while a capture or session create is already running.
        if (stage != Stage.FORM) return;
        error = null;

        Schematic schematic = build.schematic();
        if (schematic == null || !shareFiles) {
            // Nothing to render, or the host opted out — create straight away.
            start(null);
            return;
        }

        // Shows the schematic and activates the preview so the ghost renderer starts baking
        // meshes, which BAKING then polls for.
        SchematicPreview.show(schematic);
        SchematicPreview.setActive(true);
        stage = Stage.BAKING;
        settleTicks = SETTLE_FRAMES;
        // Locks the name box and buttons for the whole capture.
        setBusy(true);
    }

    private void setBusy(boolean busy) {
        if (nameBox != null) nameBox.setEditable(!busy);
        if (filesButton != null) filesButton.active = !busy;
        if (confirmButton != null) confirmButton.active = !busy;
    }

    // ---------------------------------------------------------------------------------------------
    // Session creation
    // ---------------------------------------------------------------------------------------------

    private void start(byte[] png) {
        // Hides the preview on both paths, whether or not a capture ran.
        SchematicPreview.hide();
        stage = Stage.CREATING;
        setBusy(true);

        // The callback receives null on success and an error message on failure.
        SyncManager.startSessionFor(build, nameBox.getValue(), shareFiles, png, message -> {
            if (message == null) {
                Minecraft.getInstance().gui.setScreen(parent);
            } else {
                error = message;
                stage = Stage.FORM;
                setBusy(false);
                // Reruns init so the panel height and button positions take in the new error
                // lines.
                rebuildWidgets();
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Capture
    // ---------------------------------------------------------------------------------------------

    /**
     * The region to grab and render into: the largest 16:9 rectangle that fits on screen, centered.
     */
    private int[] captureRect() {
        int w = width;
        // For example, an 800x400 screen gives h=450, which is too tall, so h=400 and w=711,
        // centered 44px from the left.
        int h = Math.round(width * 9f / 16f);
        if (h > height) {
            h = height;
            w = Math.round(height * 16f / 9f);
        }
        return new int[] {(width - w) / 2, (height - h) / 2, w, h};
    }

    private void advanceCapture() {
        switch (stage) {
            case BAKING -> {
                // Polled once per render pass until the preview for this schematic reports
                // complete.
                if (SchematicGhostRenderer.previewComplete(build.schematic())) {
                    stage = Stage.SETTLING;
                    settleTicks = SETTLE_FRAMES;
                }
            }
            case SETTLING -> {
                // Pre-decrement with SETTLE_FRAMES at 3: the first two SETTLING passes return, and
                // the third goes on to the grab.
                if (--settleTicks > 0) return;
                // Moving to GRABBING before the capture request means later passes fall to the
                // default branch and ask for nothing more.
                stage = Stage.GRABBING;
                int[] r = captureRect();
                PreviewCapture.capture(r[0], r[1], r[2], r[3], png -> {
                    if (png == null) {
                        Buildprint.LOGGER.debug("Buildprint: sync preview capture came back empty");
                    }
                    // A null image still creates the session, just with no preview attached.
                    start(png);
                });
            }
            default -> { }
        }
    }

    private boolean capturing() {
        // CREATING is left out, so the panel and the "creating" text are visible while the session
        // is being made.
        return stage == Stage.BAKING || stage == Stage.SETTLING || stage == Stage.GRABBING;
    }

    private boolean busy() {
        return stage != Stage.FORM;
    }

    // ---------------------------------------------------------------------------------------------
    // Rendering
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        if (busy()) return true; // swallow clicks while capturing or creating
        return super.mouseClicked(click, doubled);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // While capturing, only the backdrop and the build are drawn. The panel and widgets are
        // skipped so they stay out of the grabbed frame.
        if (capturing()) {
            int[] r = captureRect();
            // Flat backdrop behind the build.
            ctx.fill(0, 0, width, height, 0xFF101014);
            // Draw the build into the capture region.
            submitPreview(ctx, r[0], r[1], r[2], r[3]);

            // Called after the preview is submitted, so each pass both draws the build and moves
            // the stage machine on.
            advanceCapture();
            return;
        }

        panel(ctx, panelX, panelY, panelW, panelH);
        // Widgets are drawn after the panel background so they sit on top of it.
        super.extractRenderState(ctx, mouseX, mouseY, delta);
        int x = panelX + 12;
        int w = panelW - 24;
        int y = heading(ctx, tr("buildprint.sync.start.title"), x, panelY + 12, w);
        ctx.text(font, trim(tr("buildprint.sync.start.subtitle", build.displayName()), w), x, y, 0xFF8A9199);

        // Repeats init's offsets so the note lands under the files button.
        y = panelY + 12 + font.lineHeight + 7 + font.lineHeight + 6;
        y += 26; // name box
        y += 24; // files button
        int noteY = y;
        int after = wrap(ctx, tr(shareFiles
                ? "buildprint.sync.start.files.on_note"
                : "buildprint.sync.start.files.off_note"), x, noteY, w, 0xFF6E767E);

        if (error != null) {
            // An error takes the place of the "creating" line, 8px below the note.
            wrap(ctx, error, x, after + 8, w, 0xFFFF8080);
        } else if (stage == Stage.CREATING) {
            ctx.text(font, tr("buildprint.sync.start.creating"), x, after + 8, 0xFF8A9199);
        }
    }

    /** Paint the build into the given screen rect at the shot angles. */
    private void submitPreview(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        Schematic schematic = build.schematic();
        if (schematic == null) return;
        try {
            // Reaches the GuiRenderState through a mixin accessor in order to queue a
            // picture-in-picture state.
            GuiRenderState state = ((GuiGraphicsExtractorAccessor) ctx).buildprint$guiRenderState();
            // The same rectangle is passed for both bounds, so the build fills exactly the capture
            // region.
            state.addPicturesInPictureState(new SchematicPipState(
                    x, y, x + w, y + h,
                    x, y, x + w, y + h,
                    schematic,
                    SHOT_YAW, SHOT_PITCH,
                    1f, 0f, 0f));
        } catch (Throwable t) {
            // Any failure is only logged, so the frame and the capture sequence carry on.
            Buildprint.LOGGER.warn("Buildprint: could not submit the sync preview", t);
        }
    }

    @Override
    public void onClose() {
        // Hides the preview on close so it does not stay active after the screen goes away.
        SchematicPreview.hide();
        super.onClose();
    }
}
