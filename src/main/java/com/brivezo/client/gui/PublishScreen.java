package com.brivezo.client.gui;

import com.brivezo.Buildprint;
import com.brivezo.client.gui.widget.ScrollList;
import com.brivezo.client.render.PreviewCapture;
import com.brivezo.client.render.SchematicGhostRenderer;
import com.brivezo.client.render.SchematicPipState;
import com.brivezo.client.render.SchematicPreview;
import com.brivezo.compat.Keys;
import com.brivezo.marketplace.MarketplaceApi;
import com.brivezo.marketplace.auth.MarketplaceAuth;
import com.brivezo.mixin.client.GuiGraphicsExtractorAccessor;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.model.SchematicBlocks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The publish flow, in one screen.
 *
 * <p>You drag/scroll the preview to frame the schematic, capture {@link #SHOTS} screenshots stepped
 * evenly across {@link #SWEEP_DEGREES} degrees from the current angle, fill in title/category/description/tags,
 * and publish.
 *
 * <p>The preview is a {@link SchematicPipState} submitted to the GUI render state every frame. While
 * capturing, the screen draws only a matte backdrop and a 16:9 preview, and {@link #advanceCapture}
 * grabs one shot at a time once the preview bake is complete and a few frames have settled.
 *
 * The upload runs through {@code MarketplaceApi.publish}; its completion is handled on the client thread.
 */
public class PublishScreen extends Screen {

    /** The fixed category list offered in the picker. */
    private static final List<String> CATEGORIES = List.of(
        "House", "Castle", "Tower", "Farm", "Redstone", "Slimestone", "Buildstone",
        "Statue", "Pixel Art", "Landscape", "Garden", "Interior", "Bridge",
        "Storage", "Transport", "Village", "Ship", "Base", "Other");

    /** Screenshots sent with the upload. */
    private static final int SHOTS = 4;

    /** The arc covered by the capture sweep, split into {@link #SHOTS} equal steps. */
    private static final float SWEEP_DEGREES = 270f;

    /** Frames to wait before reading the pixels of each shot. */
    private static final int SETTLE_FRAMES = 3;

    private final BuildprintScreen parent;
    private final Path file;
    private final Schematic schematic;

    private EditBox titleBox;
    private EditBox descBox;
    private EditBox tagsBox;
    private int categoryIndex = -1;
    private Button categoryButton;
    private Button captureButton;
    private Button publishButton;

    // Interactive preview.
    private float yaw = -35f;
    private float pitch = 25f;
    private float zoom = 1.0f;
    private boolean dragging;
    private double lastDragX, lastDragY;
    private int previewX, previewY, previewW, previewH;

    // Category picker (a list below the button while open).
    private boolean categoryOpen;
    private ScrollList<String> categoryList;
    private int catListX, catListY, catListW, catListH;

    // Captured shots waiting to go out.
    private final List<byte[]> shots = new ArrayList<>();

    /** Where the screenshot capture currently is. */
    private enum Stage { IDLE, WAITING_FOR_BAKE, SETTLING, GRABBING, DONE }

    private Stage stage = Stage.IDLE;

    /** Frames left in SETTLING before the next shot is grabbed. */
    private int settleTicks;

    /** The upload is in flight. */
    private boolean publishing;

    /** An upload succeeded; submit stays locked once this is true. */
    private boolean published;

    private String status;
    private boolean statusIsError;

    public PublishScreen(BuildprintScreen parent, Path file, Schematic schematic) {
        super(Component.translatable("buildprint.publish.title"));
        this.parent = parent;
        this.file = file;
        this.schematic = schematic;
    }

    @Override
    protected void init() {
        // The list is created once and reused when init runs again on resize, so its scroll and
        // selection carry over.
        if (categoryList == null) {
            categoryList = new ScrollList<>(c -> c, null);
            categoryList.setItems(CATEGORIES);
        }

        int margin = 16;
        int gap = 12;
        // Each column is at most 220 wide. On a 480-wide screen it is (480 - 32 - 12) / 2 = 218.
        int colW = Math.min(220, (width - margin * 2 - gap) / 2);
        // Leave room below the preview for the status line and the hint.
        int previewMaxH = Math.max(80, height - 96);
        previewW = colW;
        // 16:9 of the column width, capped by the space left for the status and hint. A 220 column
        // gives 124.
        previewH = Math.min(Math.round(previewW * 9f / 16f), previewMaxH);

        int totalW = colW * 2 + gap;
        int left = (width - totalW) / 2;
        // Vertically centres the taller of the preview plus its text lines and a 200-high form,
        // never above y = 30.
        int top = Math.max(30, (height - Math.max(previewH + 30, 200)) / 2);
        previewX = left;
        previewY = top;

        int fx = left + colW + gap;
        int y = top;
        int fieldW = colW;

        String oldTitle = titleBox == null ? null : titleBox.getValue();
        String oldDesc = descBox == null ? null : descBox.getValue();
        String oldTags = tagsBox == null ? null : tagsBox.getValue();

        titleBox = new EditBox(font, fx, y, fieldW, 20, Component.translatable("buildprint.publish.title_field"));
        titleBox.setMaxLength(80);
        if (oldTitle != null) titleBox.setValue(oldTitle);
        if (titleBox.getValue().isEmpty()) {
            titleBox.setValue(SchematicLibrary.displayName(file.getFileName().toString()));
        }
        titleBox.setHint(Component.translatable("buildprint.publish.title_field"));
        addRenderableWidget(titleBox);
        y += 24;

        categoryButton = addRenderableWidget(Button.builder(categoryLabel(), b -> categoryOpen = !categoryOpen)
            .bounds(fx, y, fieldW, 20).build());
        y += 24;

        descBox = new EditBox(font, fx, y, fieldW, 20, Component.translatable("buildprint.publish.description"));
        descBox.setMaxLength(300);
        if (oldDesc != null) descBox.setValue(oldDesc);
        descBox.setHint(Component.translatable("buildprint.publish.description"));
        addRenderableWidget(descBox);
        y += 24;

        tagsBox = new EditBox(font, fx, y, fieldW, 20, Component.translatable("buildprint.publish.tags"));
        tagsBox.setMaxLength(120);
        if (oldTags != null) tagsBox.setValue(oldTags);
        tagsBox.setHint(Component.translatable("buildprint.publish.tags"));
        addRenderableWidget(tagsBox);
        y += 28;

        captureButton = addRenderableWidget(Button.builder(
            Component.translatable("buildprint.publish.capture"), b -> startCapture())
            .bounds(fx, y, fieldW, 20).build());
        y += 24;

        publishButton = addRenderableWidget(Button.builder(
            Component.translatable("buildprint.publish.submit"), b -> submit())
            .bounds(fx, y, fieldW, 20).build());
        y += 24;

        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
            .bounds(fx, y, fieldW, 20).build());

        // The category list opens just under its button, clamped above the bottom edge.
        catListX = fx;
        // The title row takes 24 and the category button is 20 high, so the list starts right
        // under the button.
        catListY = top + 24 + 20;
        catListW = fieldW;
        // All 19 rows at 14 each need 266. This is cut to the space left above the bottom edge,
        // but never below 36.
        catListH = Math.max(36, Math.min(CATEGORIES.size() * 14, height - catListY - 12));
        categoryList.setGeometry(catListX, catListY, catListW, catListH, 14);

        refreshButtons();
    }

    private Component categoryLabel() {
        return categoryIndex < 0
            ? Component.translatable("buildprint.publish.category_pick")
            : Component.translatable("buildprint.publish.category", CATEGORIES.get(categoryIndex));
    }

    private void refreshButtons() {
        // Capture, an upload in flight and a finished upload all lock the capture and category
        // buttons.
        boolean busy = capturing() || publishing || published;
        if (captureButton != null) captureButton.active = !busy;
        if (categoryButton != null) {
            categoryButton.active = !busy;
            categoryButton.setMessage(categoryLabel());
        }
        if (publishButton != null) {
            // Publishing needs at least one shot, a chosen category and a non-blank title, and
            // nothing else in progress.
            publishButton.active = !busy && !shots.isEmpty()
                && categoryIndex >= 0 && titleBox != null && !titleBox.getValue().isBlank();
        }
    }

    // ---- Screenshot capture --------------------------------------------------------

    /**
     * Start capturing: clear earlier shots, show the schematic in the preview and wait for its bake,
     * then grab one 16:9 frame per step of the sweep.
     */
    private void startCapture() {
        if (schematic == null) {
            setStatus("buildprint.publish.no_schematic", true);
            return;
        }
        shots.clear();
        // The preview is shown and activated before waiting, so the bake it waits on has been
        // started.
        SchematicPreview.show(schematic);
        SchematicPreview.setActive(true);
        categoryOpen = false;
        stage = Stage.WAITING_FOR_BAKE;
        // Replaced again when the bake completes. Settling only counts from SETTLING.
        settleTicks = SETTLE_FRAMES;
        setStatus("buildprint.publish.capturing", false);
        refreshButtons();
    }

    /** The yaw for the i-th shot: the current angle plus an even step of the sweep. */
    private float shotYaw(int i) {
        // Each step is 270 / 4 = 67.5 degrees, so shots land at +0, +67.5, +135 and +202.5. From
        // yaw -35 that gives -35, 32.5, 100 and 167.5. The sweep never reaches the full 270.
        return yaw + (SWEEP_DEGREES / SHOTS) * i;
    }

    /** The largest 16:9 rect that fits the screen, centred. */
    private int[] captureRect() {
        int w = width;
        // Fits the width first, then the height if the first does not fit. On 800 × 400, h = 450
        // is too tall, so the rect is 711 × 400 at x = 44.
        int h = Math.round(width * 9f / 16f);
        if (h > height) {
            h = height;
            w = Math.round(height * 16f / 9f);
        }
        return new int[]{(width - w) / 2, (height - h) / 2, w, h};
    }

    /**
     * Advances the capture by one frame.
     *
     * <p>WAITING_FOR_BAKE waits until {@link SchematicGhostRenderer#previewComplete} reports the preview
     * ready, SETTLING then waits {@link #SETTLE_FRAMES} frames and requests a grab, and GRABBING waits for
     * its result. After each successful grab the next shot settles again; a failed grab or the last shot
     * ends the capture.
     */
    private void advanceCapture() {
        switch (stage) {
            case WAITING_FOR_BAKE -> {
                if (SchematicGhostRenderer.previewComplete(schematic)) {
                    stage = Stage.SETTLING;
                    settleTicks = SETTLE_FRAMES;
                }
            }
            case SETTLING -> {
                // Pre-decrement: with SETTLE_FRAMES = 3, the grab is requested on the third
                // SETTLING frame.
                if (--settleTicks <= 0) {
                    stage = Stage.GRABBING;
                    int[] r = captureRect();
                    // The grab completes through a callback. Until it runs, the stage stays
                    // GRABBING, which advanceCapture skips, so no second grab is requested
                    // meanwhile.
                    PreviewCapture.capture(r[0], r[1], r[2], r[3], png -> {
                        if (png != null) {
                            shots.add(png);
                        } else {
                            // An empty grab ends the capture with whatever shots were taken so far.
                            Buildprint.LOGGER.warn("Buildprint: a preview capture came back empty");
                        }
                        // A failed grab ends the sweep early. With some shots it goes to DONE and
                        // keeps them. With none it drops back to IDLE and shows the failure as an
                        // error.
                        if (png == null || shots.size() >= SHOTS) {
                            stage = shots.isEmpty() ? Stage.IDLE : Stage.DONE;
                            setStatus(shots.isEmpty() ? "buildprint.publish.capture_failed" : "buildprint.publish.captured",
                                shots.isEmpty());
                        } else {
                            // Let the next angle settle before grabbing it.
                            stage = Stage.SETTLING;
                            settleTicks = SETTLE_FRAMES;
                        }
                        refreshButtons();
                    });
                }
            }
            default -> { }
        }
    }

    private boolean capturing() {
        return stage == Stage.WAITING_FOR_BAKE || stage == Stage.SETTLING || stage == Stage.GRABBING;
    }

    // ---- Submit --------------------------------------------------------------------

    private void submit() {
        // Blocks a second submit while one is in flight or after success, and a submit with no
        // captured shots.
        if (publishing || published || shots.isEmpty()) return;
        if (!MarketplaceAuth.isSignedIn()) {
            setStatus("buildprint.publish.signed_out", true);
            return;
        }
        String title = titleBox.getValue().trim();
        if (title.isEmpty()) {
            setStatus("buildprint.publish.needs_title", true);
            return;
        }
        if (categoryIndex < 0) {
            setStatus("buildprint.publish.needs_category", true);
            return;
        }
        final byte[] bytes;
        try {
            // The file is read before publishing is set, so a read failure leaves the form usable.
            bytes = Files.readAllBytes(file);
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Buildprint: could not read {} to publish it", file, e);
            setStatus("buildprint.publish.unreadable", true);
            return;
        }

        publishing = true;
        setStatus("buildprint.publish.uploading", false);
        refreshButtons();

        MarketplaceApi.PublishFields fields = new MarketplaceApi.PublishFields();
        fields.title = title;
        fields.category = CATEGORIES.get(categoryIndex);
        fields.description = descBox.getValue().trim();
        fields.tags = tagsBox.getValue().trim();
        if (schematic != null) {
            SchematicBlocks b = schematic.blocks();
            fields.blockCount = Long.toString(schematic.blockCount());
            fields.sizeX = Integer.toString(b.width);
            fields.sizeY = Integer.toString(b.height);
            fields.sizeZ = Integer.toString(b.length);
        }

        MarketplaceApi.publish(file.getFileName().toString(), bytes, shots, fields)
            .whenCompleteAsync((listing, err) -> {
                publishing = false;
                // A null listing without an exception is also treated as a failure.
                if (err != null || listing == null) {
                    String detail = err == null ? null : rootMessage(err);
                    Buildprint.LOGGER.warn("Buildprint: publish failed: {}", detail);
                    status = Component.translatable("buildprint.publish.failed").getString()
                        + (detail == null ? "" : " " + detail);
                    statusIsError = true;
                    refreshButtons();
                } else {
                    // Set before leaving so the form cannot be submitted again if it is reached
                    // later.
                    published = true;
                    // Drop the preview and return to the gallery, which shows the new listing.
                    SchematicPreview.hide();
                    parent.showPublishedListing(listing);
                    Minecraft.getInstance().gui.setScreen(parent);
                }
            }, Minecraft.getInstance());
    }

    /** The message of the innermost cause, cut to 160 characters. */
    private static String rootMessage(Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause != cause.getCause()) cause = cause.getCause();
        String m = cause.getMessage();
        if (m == null) return null;
        // Messages over 160 characters are cut and end with an ellipsis.
        return m.length() > 160 ? m.substring(0, 160) + "…" : m;
    }

    private void setStatus(String key, boolean error) {
        status = Component.translatable(key).getString();
        statusIsError = error;
    }

    // ---- Input ---------------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Returning true swallows clicks so nothing on the form can change during the sweep.
        if (capturing()) return true; // input is ignored while capturing

        if (categoryOpen && click.button() == Keys.MOUSE_BUTTON_LEFT) {
            if (categoryList.isInside(click.x(), click.y())) {
                int idx = categoryList.clickedRow(click.x(), click.y());
                // A click inside the list but not on a row keeps the list open and is still
                // consumed.
                if (idx >= 0) {
                    categoryIndex = categoryList.selectedIndex();
                    categoryOpen = false;
                    refreshButtons();
                }
                return true;
            }
            // Consumed, so the click that closes the list does not also press a widget under it.
            categoryOpen = false; // a click anywhere else closes the list
            return true;
        }

        if (click.button() == Keys.MOUSE_BUTTON_LEFT && inPreview(click.x(), click.y())) {
            dragging = true;
            lastDragX = click.x();
            lastDragY = click.y();
            return true;
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dragX, double dragY) {
        if (dragging) {
            // One pixel of horizontal drag turns the view one degree. Yaw is not wrapped.
            yaw += (float) (click.x() - lastDragX);
            // Pitch stays within ±89 degrees.
            pitch = Math.max(-89f, Math.min(89f, pitch + (float) (click.y() - lastDragY)));
            lastDragX = click.x();
            lastDragY = click.y();
            // The preview is submitted every frame, so the new angle shows on the next one.
            return true;
        }
        return super.mouseDragged(click, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Cleared on every release, wherever it happens, so a drag cannot stick.
        dragging = false;
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double hAmt, double vAmt) {
        // An open list takes the scroll before the preview does.
        if (categoryOpen && categoryList.isInside(mouseX, mouseY)) {
            categoryList.scrollBy(vAmt);
            return true;
        }
        if (inPreview(mouseX, mouseY)) {
            // Each notch multiplies or divides by 1.15, within 0.2 to 16. A zero vertical amount
            // counts as zooming out.
            zoom = (float) Math.max(0.2, Math.min(16.0, zoom * (vAmt > 0 ? 1.15 : 1.0 / 1.15)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, hAmt, vAmt);
    }

    private boolean inPreview(double mx, double my) {
        return mx >= previewX && mx < previewX + previewW && my >= previewY && my < previewY + previewH;
    }

    // ---- Rendering -----------------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // While capturing, super is skipped, so no widgets, hint or status are drawn into the
        // grabbed frame.
        if (capturing()) {
            // While capturing, draw only a matte backdrop and the preview in the 16:9 capture rect.
            int[] r = captureRect();
            ctx.fill(0, 0, width, height, 0xFF101014);
            // The shot index is the number of shots already taken, so each successful grab moves
            // the preview on one step of the sweep before the next frame is drawn.
            submitPreview(ctx, r[0], r[1], r[2], r[3], shotYaw(shots.size()));
            // Capture only advances from rendering, so settling and bake waits count rendered
            // frames, not ticks.
            advanceCapture();
            return;
        }

        super.extractRenderState(ctx, mouseX, mouseY, delta);

        // Dark backdrop behind the preview.
        ctx.fill(previewX, previewY, previewX + previewW, previewY + previewH, 0xFF101014);

        submitPreview(ctx, previewX, previewY, previewW, previewH, yaw);

        String hint = Component.translatable("buildprint.publish.drag_hint").getString();
        ctx.text(font, hint, previewX + previewW / 2 - font.width(hint) / 2, previewY + previewH + 4, 0xFF6E767E);

        if (!shots.isEmpty()) {
            String s = Component.translatable("buildprint.publish.shots", shots.size()).getString();
            ctx.text(font, s, previewX + previewW / 2 - font.width(s) / 2, previewY + previewH + 15, 0xFF8A9199);
        }

        if (status != null) {
            int color = statusIsError ? 0xFFFF8080 : 0xFF8A9199;
            for (FormattedCharSequence line : font.split(Component.literal(status), Math.min(340, width - 30))) {
                ctx.text(font, line, width / 2 - font.width(line) / 2, height - 26, color);
            }
        }

        if (categoryOpen) {
            // Backdrop for the open category list, drawn over the form.
            ctx.fill(catListX, catListY, catListX + catListW, catListY + catListH, 0xF0101014);
            categoryList.render(ctx, font, mouseX, mouseY);
        }
    }

    /**
     * Queue one frame of the schematic preview into the GUI render state. Called every frame.
     */
    private void submitPreview(GuiGraphicsExtractor ctx, int x, int y, int w, int h, float shotYaw) {
        // Without a schematic the preview area stays an empty backdrop.
        if (schematic == null) return;
        try {
            GuiRenderState state = ((GuiGraphicsExtractorAccessor) ctx).buildprint$guiRenderState();
            state.addPicturesInPictureState(new SchematicPipState(x, y, x + w, y + h,
                x, y, x + w, y + h, schematic, shotYaw, pitch, zoom, 0f, 0f));
        } catch (Throwable t) {
            Buildprint.LOGGER.warn("Buildprint: could not submit the publish preview", t);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    @Override
    public void onClose() {
        // The preview is hidden before returning, so it does not stay active behind the parent
        // screen.
        SchematicPreview.hide();
        Minecraft.getInstance().gui.setScreen(parent);
    }
}
