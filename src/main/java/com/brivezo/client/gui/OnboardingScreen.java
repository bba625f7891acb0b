package com.brivezo.client.gui;

import com.brivezo.client.onboarding.OnboardingManager;
import com.brivezo.client.onboarding.OnboardingStep;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * First-run walkthrough of the steps from {@link OnboardingManager#buildSteps},
 * shown one at a time in a bordered panel sized to its content.
 *
 * <p>A step may carry toggle buttons, key hints drawn as keycaps, or a single
 * action whose result is latched and shown in place of its button. Navigation
 * is Back / Skip / Next (Finish on the last step); finishing, skipping or
 * closing marks onboarding complete and returns to the parent screen.</p>
 */
public class OnboardingScreen extends Screen {

    private static final int COLOR_HEAD   = 0xFFCBD0D6; // title
    private static final int COLOR_LABEL  = 0xFF8A9199; // body text
    private static final int COLOR_VALUE  = 0xFFE6E8EA; // key hint descriptions
    private static final int COLOR_DIM    = 0xFF6E767E; // progress line, separators
    private static final int RESULT       = 0xFF7DD17D; // action result text
    private static final int FRAME_DARK   = 0xFF202327; // outer border
    private static final int FRAME_LIGHT  = 0xFF565C66; // inner border
    private static final int PANEL_FILL   = 0x1AFFFFFF; // translucent panel wash

    // Content block layout (centered on the screen).
    private static final int CONTENT_W = 380;
    private static final int PAD = 16;

    private final Screen parent;
    private final List<OnboardingStep> steps;
    /** Per-step latched result text, shown under the step body (index-aligned). */
    private final Component[] results;
    /**
     * The index survives rebuildWidgets, because init re-reads steps.get(index) on every rebuild.
     */
    private int index;

    private int left;
    private int frameX, frameY, frameW, frameH;
    private int bodyY;
    private int controlsY;

    public OnboardingScreen(Screen parent) {
        super(Component.translatable("buildprint.onboarding.title"));
        this.parent = parent;
        this.steps = OnboardingManager.buildSteps();
        // At least one slot even with no steps. In that case init finishes at once and the array
        // is never read.
        this.results = new Component[Math.max(1, steps.size())];
    }

    @Override
    protected void init() {
        // No steps counts as finished: onboarding is marked complete and control returns to the
        // parent.
        if (steps.isEmpty()) {
            finish();
            return;
        }
        OnboardingStep step = steps.get(index);
        // Leaves at least 20px on each side. At width 300, cw is 260 and left is 20.
        int cw = Math.min(CONTENT_W, this.width - 40);
        this.left = (this.width - cw) / 2;
        frameX = left;
        frameW = cw;

        int innerW = frameW - PAD * 2;
        int cx = this.width / 2;

        // Line pitch lineHeight + 1 must match the body loop in extractRenderState.
        int bodyH = this.font.split(step.body(), innerW).size() * (this.font.lineHeight + 1);
        int controlsH = controlsHeight(step);

        // Frame sized to its own content, centered vertically between the
        // header and the bottom nav row and clamped to the space between them.
        frameH = PAD * 2 + bodyH + (controlsH > 0 ? 10 + controlsH : 0);
        // 40 clears the title at y 16 and the progress line at y 28. availBot keeps the frame
        // above the nav row at height - 30.
        int availTop = 40;
        int availBot = this.height - 42;
        // Only the frame is clamped. Body and controls are still placed from bodyY, so taller
        // content runs past the frame.
        frameH = Math.min(frameH, availBot - availTop);
        frameY = availTop + (availBot - availTop - frameH) / 2;

        bodyY = frameY + PAD;
        controlsY = bodyY + bodyH + 10;

        if (step.hasToggles()) {
            int bw = Math.min(innerW, 240);
            int y = controlsY;
            for (OnboardingStep.Toggle t : step.toggles()) {
                // Flip the value, then rebuild so toggleLabel reads the new state.
                this.addRenderableWidget(Button.builder(toggleLabel(t), b -> {
                    t.set().accept(!t.get().getAsBoolean());
                    this.rebuildWidgets();
                }).bounds(cx - bw / 2, y, bw, 20).tooltip(Tooltip.create(t.tip())).build());
                y += 24;
            }
        } else if (step.hasAction() && results[index] == null) {
            int bw = Math.min(innerW, 240);
            this.addRenderableWidget(Button.builder(step.actionLabel(), b -> {
                results[index] = step.action().get();
                this.rebuildWidgets();
            }).bounds(cx - bw / 2, controlsY, bw, 20).build());
        }

        // Bottom nav in one row: Back (left), Skip (center), Next/Finish (right).
        int navY = this.height - 30;
        // On the last step the right-hand button reads Finish and finishes instead of advancing.
        boolean last = index == steps.size() - 1;
        this.addRenderableWidget(Button.builder(
                        Component.translatable(last ? "buildprint.onboarding.finish"
                                : "buildprint.onboarding.next"),
                        b -> {
                            if (last) finish();
                            else { index++; this.rebuildWidgets(); }
                        })
                .bounds(left + frameW - 100, navY, 100, 20).build());
        // Back appears only after the first step.
        if (index > 0) {
            this.addRenderableWidget(Button.builder(Component.translatable("buildprint.onboarding.back"),
                            b -> { index--; this.rebuildWidgets(); })
                    .bounds(left, navY, 80, 20).build());
        }
        this.addRenderableWidget(Button.builder(Component.translatable("buildprint.onboarding.skip"),
                        this::skip)
                .bounds(cx - 30, navY, 60, 20).build());
    }

    /**
     * Precedence is toggles, then key hints, then action. Toggles take n * 24 - 4 (20px buttons
     * with 4px gaps; 3 toggles give 68). Key hints take 22 per row, matching drawKeyHints.
     */
    private int controlsHeight(OnboardingStep step) {
        if (step.hasToggles()) return step.toggles().size() * 24 - 4;
        if (step.hasKeyHints()) return step.keyHints().size() * 22;
        if (step.hasAction()) return 20;
        return 0;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // Translucent panel fill and border, drawn beneath the widgets.
        if (!steps.isEmpty()) {
            // Inset 1px inside the border and drawn before super, so the widgets sit on top.
            ctx.fill(frameX + 1, frameY + 1, frameX + frameW - 1, frameY + frameH - 1, PANEL_FILL);
            drawFrame(ctx, frameX, frameY, frameW, frameH);
        }
        super.extractRenderState(ctx, mouseX, mouseY, delta);
        if (steps.isEmpty()) return;

        OnboardingStep step = steps.get(index);
        int cx = this.width / 2;

        // Title (bold, centered) and the progress line beneath it.
        Component title = step.title().copy().withStyle(ChatFormatting.BOLD);
        ctx.text(this.font, title, cx - this.font.width(title) / 2, 16, COLOR_HEAD);
        String progress = Component.translatable("buildprint.onboarding.progress",
                index + 1, steps.size()).getString();
        ctx.text(this.font, progress, cx - this.font.width(progress) / 2, 28, COLOR_DIM);

        // Body, wrapped to the panel width.
        int innerW = frameW - PAD * 2;
        int y = bodyY;
        for (FormattedCharSequence line : this.font.split(step.body(), innerW)) {
            ctx.text(this.font, line, frameX + PAD, y, COLOR_LABEL);
            y += this.font.lineHeight + 1;
        }

        // Key hints: a keycap glyph for each binding, then its description.
        if (step.hasKeyHints()) {
            drawKeyHints(ctx, step);
        }

        // Latched action result, if one was produced on this step.
        if (results[index] != null) {
            int ry = controlsY;
            for (FormattedCharSequence line : this.font.split(results[index], innerW)) {
                ctx.text(this.font, line, frameX + PAD, ry, RESULT);
                ry += this.font.lineHeight + 1;
            }
        }
    }

    /** Renders the keycap hint list for a step — keycap glyphs + descriptions. */
    private void drawKeyHints(GuiGraphicsExtractor ctx, OnboardingStep step) {
        int ky = controlsY;
        int rowX = frameX + PAD;
        int descX = rowX + 84; // fixed keycap column so descriptions align
        for (OnboardingStep.KeyHint hint : step.keyHints()) {
            int kx = rowX;
            List<String> caps = hint.caps();
            for (int i = 0; i < caps.size(); i++) {
                if (i > 0) {
                    // The slash separates alternative keys for the same hint.
                    ctx.text(this.font, "/", kx + 1, ky + 4, COLOR_DIM);
                    kx += this.font.width("/") + 6;
                }
                // Drawn 1px above the row so the 18px cap sits around the text at ky + 4. 5px of
                // gap follows each cap.
                kx += drawKeycap(ctx, this.font, caps.get(i), kx, ky - 1) + 5;
            }
            ctx.text(this.font, hint.desc(), descX, ky + 4, COLOR_VALUE);
            // The 22px row step must match controlsHeight.
            ky += 22;
        }
    }

    /** Live "Label: On/Off" button text, re-read every rebuild. */
    private static Component toggleLabel(OnboardingStep.Toggle t) {
        boolean on = t.get().getAsBoolean();
        Component state = on ? Component.translatable("buildprint.onboarding.on").withStyle(ChatFormatting.GREEN)
                : Component.translatable("buildprint.onboarding.off").withStyle(ChatFormatting.GRAY);
        return Component.empty().append(t.label()).append(Component.literal(": ")).append(state);
    }

    private void skip(Button b) {
        finish();
    }

    private void finish() {
        // Finish, Skip, Escape and an empty step list all mark onboarding complete.
        OnboardingManager.markComplete();
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Two-pixel border: a dark outer line and a lighter inner line. */
    private static void drawFrame(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        // The outer 1px ring is dark. The light ring sits 1px inside it.
        ctx.fill(x, y, x + w, y + 1, FRAME_DARK);
        ctx.fill(x, y + h - 1, x + w, y + h, FRAME_DARK);
        ctx.fill(x, y, x + 1, y + h, FRAME_DARK);
        ctx.fill(x + w - 1, y, x + w, y + h, FRAME_DARK);
        ctx.fill(x + 1, y + 1, x + w - 1, y + 2, FRAME_LIGHT);
        ctx.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, FRAME_LIGHT);
        ctx.fill(x + 1, y + 1, x + 2, y + h - 1, FRAME_LIGHT);
        ctx.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, FRAME_LIGHT);
    }

    /**
     * Draws one keycap — a small recessed key with a drop shadow, a lit top
     * edge and the label centered — at ({@code x}, {@code y}) and returns its
     * pixel width (padded around {@code label}). Used by {@link #drawKeyHints}.
     */
    private static int drawKeycap(GuiGraphicsExtractor ctx, Font font,
                                  String label, int x, int y) {
        int tw = font.width(label);
        // 6px padding on each side, with a minimum of 20. tw 30 gives 42, and tw 5 gives 20.
        int w = Math.max(20, tw + 12), h = 18;
        ctx.fill(x + 1, y + 2, x + w + 1, y + h + 2, 0x55000000); // drop shadow
        ctx.fill(x, y, x + w, y + h, 0xFF10131A);                 // dark rim (recess)
        ctx.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF2C333F); // face
        ctx.fill(x + 1, y + 1, x + w - 1, y + 2, 0xFF3C4552);     // lit top edge
        ctx.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFF1B2029); // shaded bottom
        // Centers the label. With h = 18 the vertical offset is (18 - 8) / 2 = 5.
        ctx.text(font, label, x + (w - tw) / 2, y + (h - 8) / 2, 0xFFEDEFF2);
        return w;
    }
}
