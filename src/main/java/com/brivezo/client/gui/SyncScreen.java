/*
 * Builds a centred panel that joins a session by code, lists the current sync connections from
 * SyncManager in a scrollable list, and offers Invite and Leave for the selected row plus Back.
 * init registers rebuildWidgets as SyncManager's change listener, so any status change re-runs
 * init, which recomputes the whole layout and stores the list, legend and error positions in
 * fields that extractRenderState reads. The typed code and the ScrollList instance outlive
 * rebuilds: init copies the old box's text and creates the list only once. Mouse presses, drags,
 * releases and wheel scrolls reach the list before the other widgets.
 */
package com.brivezo.client.gui;

import com.brivezo.client.gui.widget.ScrollList;
import com.brivezo.compat.Keys;
import com.brivezo.sync.SyncApi;
import com.brivezo.sync.SyncManager;
import com.brivezo.sync.SyncManager.Connection;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The Multiplayer Sync management panel: join a session by code, then list
 * your syncs, invite others to the selected one or leave it.
 */
public class SyncScreen extends SyncPanelScreen {
    /** Marks guest members in the roster. */
    private static final String GUEST_MARK = "~";

    /**
     * Upper bound on the panel width; narrower windows get the window width minus 32 instead.
     */
    private static final int PANEL_W = 300;
    /** Height of one multi-line session row (label + detail). */
    private static final int ROW_H = 22;

    private EditBox codeBox;
    private Button joinButton;
    private Button inviteButton;
    private Button leaveButton;
    /**
     * Created on the first init only, so later rebuilds reuse the same instance and only swap its
     * items and geometry.
     */
    private ScrollList<Connection> list;

    /**
     * Layout positions written by init and read by the render and mouse methods; they are only
     * valid after init has run.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int legendY;
    private int errorY;
    private int errorH;

    public SyncScreen(final Screen parent) {
        super(Component.translatable("buildprint.sync.title"), parent);
    }

    @Override
    protected void init() {
        // rebuildWidgets clears the widgets and calls init again, so each change reported by
        // SyncManager produces a fresh layout from the current connections.
        SyncManager.setChangeListener(this::rebuildWidgets); // live status updates

        final List<Connection> sessions = SyncManager.connections();
        // Decides whether one text line is reserved for the guest legend below the list.
        final boolean anyGuest = sessions.stream().flatMap(c -> c.members.stream()).anyMatch(SyncApi.Member::isGuest);

        this.panelW = Math.min(PANEL_W, this.width - 32);

        // The last activation error stays visible so a failed join/leave is not silent.
        final String failure = SyncManager.lastError();
        // Sized exactly as wrap() will draw it: one lineHeight + 1 step per wrapped line at the
        // same width (panelW - 24), plus 6 px; for example two lines with lineHeight 9 give 2 * 10
        // + 6 = 26.
        this.errorH = failure == null ? 0
                                      : this.font.split(Component.literal(failure), this.panelW - 24).size()
                                            * (this.font.lineHeight + 1) + 6;

        // List height: between two and four rows, depending on the session count.
        final int wantedListH = Math.max(ROW_H * 2, Math.min(ROW_H * 4, Math.max(ROW_H, sessions.size() * ROW_H)));
        // wantedListH keeps the list between two and four rows: 0 or 1 sessions give 44 px, 3 give
        // 66, 10 give 88. The other terms repeat the y steps used below, so the sum is the panel
        // height that fits everything.
        final int contentH = 12 + this.font.lineHeight + 7        // heading
                + 20 + 8                                          // join row
                + wantedListH + 8                                 // list + gap
                + (anyGuest ? this.font.lineHeight + 4 : 0)       // guest legend
                + this.errorH                                     // last error
                + 20 + 8                                          // action rows
                + 20 + 12;                                        // back button
        // When the window is too short the panel is cut to fit, and the list height computed below
        // shrinks to absorb the difference.
        this.panelH = Math.min(contentH, this.height - 20);
        this.panelX = (this.width - this.panelW) / 2;
        // Keeps at least a 10 px top margin even when the panel fills the window.
        this.panelY = Math.max(10, (this.height - this.panelH) / 2);

        final int x = this.panelX + 12;
        final int w = this.panelW - 24;
        // Starts under the heading, matching the y that heading() returns when drawn at panelY +
        // 12.
        int y = this.panelY + 12 + this.font.lineHeight + 7;

        // Join row: code input + Join.
        final int joinW = 54;
        // Live updates and resizes rebuild the widgets; the code typed so far carries over.
        final String typed = this.codeBox == null ? "" : this.codeBox.getValue();
        // Leaves room for the Join button and a 4 px gap on the right.
        this.codeBox = new EditBox(this.font, x, y, w - joinW - 4, 20,
                Component.translatable("buildprint.sync.code_hint"));
        this.codeBox.setHint(Component.translatable("buildprint.sync.code_hint"));
        this.codeBox.setMaxLength(24);
        this.codeBox.setValue(typed);
        // Re-evaluates whether Join is enabled on every edit of the code.
        this.codeBox.setResponder(s -> refreshJoin());
        addRenderableWidget(this.codeBox);
        // The code is cleared before rebuilding, so the carried-over text is empty afterwards.
        this.joinButton = addRenderableWidget(Button.builder(Component.translatable("buildprint.sync.join"), b -> {
            SyncManager.join(this.codeBox.getValue().trim());
            this.codeBox.setValue("");
            rebuildWidgets();
        }).bounds(x + w - joinW, y, joinW, 20).build());
        // 20 px row plus an 8 px gap; the same 28 appears in contentH.
        y += 28;

        // Session list: a fixed-height box holding the rows.
        this.listX = x;
        this.listY = y;
        this.listW = w;
        // Distance from the list top to the area reserved for the legend, error, action row and
        // Back above the bottom padding. When the panel is not height-capped this works out to
        // exactly wantedListH; when capped it shrinks, but never below one row.
        this.listH = Math.max(ROW_H,
                (this.panelY + this.panelH - 12 - 20 - 8 - 20) - (anyGuest ? this.font.lineHeight + 4 : 0) - this.errorH - 8 - this.listY);
        if (this.list == null) {
            this.list = new ScrollList<>(Connection::label, this::rowDetail);
        }
        // Items and geometry are refreshed on every init because both the connections and the
        // window size may have changed.
        this.list.setItems(sessions);
        this.list.setGeometry(this.listX, this.listY, this.listW, this.listH, ROW_H);
        // Selects the first row when nothing is selected, so Invite and Leave are usable right
        // away.
        if (this.list.selectedIndex() < 0 && !sessions.isEmpty()) {
            this.list.setSelectedIndex(0);
        }
        // The legend sits 4 px under the list, and the error text follows it, or takes its place
        // when there are no guests.
        this.legendY = this.listY + this.listH + 4;
        this.errorY = this.legendY + (anyGuest ? this.font.lineHeight + 4 : 0);
        // y for the action row, after the list, its 8 px gap, the legend and the error block, in
        // the same order as the sum in contentH.
        y = this.listY + this.listH + 8 + (anyGuest ? this.font.lineHeight + 4 : 0) + this.errorH;

        // Row actions for the selected session: Invite (opens the share panel)
        // and Leave.
        final int half = (w - 4) / 2;
        // The share screen gets this screen as parent, so its Back returns here.
        this.inviteButton = addRenderableWidget(
                Button.builder(Component.translatable("buildprint.sync.list.invite"), b -> {
                    final Connection c = this.list.selected();
                    if (c != null) {
                        Minecraft.getInstance().gui.setScreen(new SyncShareScreen(this, c));
                    }
                }).bounds(x, y, half, 20).build());
        this.leaveButton = addRenderableWidget(
                Button.builder(Component.translatable("buildprint.sync.list.leave"), b -> {
                    final Connection c = this.list.selected();
                    if (c != null) {
                        // Leaves by the connection's code; the rebuild then reloads the list from
                        // SyncManager.
                        SyncManager.leave(c.code);
                        this.list.setSelectedIndex(0); // do not strand it on a removed row
                        rebuildWidgets();
                    }
                }).bounds(x + w - half, y, half, 20).build());
        y += 28;

        // Back.
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(x, y, w, 20).build());

        // Sets the enabled state once all widgets exist; both refresh methods check for null
        // because they may run before every widget is assigned.
        refreshJoin();
        refreshRowActions();
    }

    /** The detail line for a row: the translated status, or the members. */
    private String rowDetail(final Connection c) {
        // A status message takes precedence over the member names as the row's detail line.
        if (c.statusKey != null) {
            return tr(c.statusKey);
        }
        if (c.members.isEmpty()) {
            return tr("buildprint.sync.members", 0);
        }
        // Names are joined with ", " and guests carry the mark, e.g. a member Alpha and a guest
        // Beta give "Alpha, ~Beta".
        final StringBuilder members = new StringBuilder();
        for (final SyncApi.Member m : c.members) {
            if (members.length() > 0) {
                members.append(", ");
            }
            if (m.isGuest()) {
                members.append(GUEST_MARK);
            }
            members.append(m.name);
        }
        return members.toString();
    }

    private void refreshJoin() {
        if (this.joinButton != null && this.codeBox != null) {
            // Join is enabled only for codes of at least 8 characters after trimming; "  ab12cd34
            // " trims to 8 and enables it.
            this.joinButton.active = this.codeBox.getValue().trim().length() >= 8;
        }
    }

    private void refreshRowActions() {
        // Invite and Leave share one rule: both act on the selected row, so both need a selection.
        final boolean has = this.list != null && this.list.selected() != null;
        if (this.inviteButton != null) {
            this.inviteButton.active = has;
        }
        if (this.leaveButton != null) {
            this.leaveButton.active = has;
        }
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent click, final boolean doubled) {
        // The scrollbar thumb is tested before the rows, so a press on the thumb starts a drag
        // instead of selecting a row.
        if (click.button() == Keys.MOUSE_BUTTON_LEFT && this.list != null) {
            if (this.list.startScrollDrag(click.x(), click.y())) {
                return true; // grabbed the scrollbar thumb; hold the drag until mouse-up
            }
            if (this.list.isInside(click.x(), click.y())) {
                // Only a hit on an actual row changes the selection, so only then do the row
                // actions need refreshing.
                if (this.list.clickedRow(click.x(), click.y()) >= 0) {
                    refreshRowActions();
                }
                return true; // swallow so no other widget also gets a click inside the list
            }
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent click, final double dragX, final double dragY) {
        // While the thumb is held, drag positions go to the list by mouse y.
        if (this.list != null && this.list.isDraggingScroll()) {
            this.list.scrollDragTo(click.y());
            return true;
        }
        return super.mouseDragged(click, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent click) {
        if (this.list != null) {
            // Any release ends a thumb drag; the event still goes to super so the widgets see it
            // too.
            this.list.endScrollDrag();
        }
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double hAmt, final double vAmt) {
        // The wheel is consumed only over the list and only when scrollBy reports movement;
        // otherwise it falls through to the widgets.
        if (this.list != null && this.list.isInside(mouseX, mouseY) && this.list.scrollBy(vAmt)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, hAmt, vAmt);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor ctx, final int mouseX, final int mouseY,
                                   final float delta) {
        // The panel goes first so the widgets and text drawn afterwards appear on top of it.
        panel(ctx, this.panelX, this.panelY, this.panelW, this.panelH);
        super.extractRenderState(ctx, mouseX, mouseY, delta); // the widgets (join row, action buttons, Back)

        final int x = this.panelX + 12;
        final int w = this.panelW - 24;
        heading(ctx, tr("buildprint.sync.title"), x, this.panelY + 12, w);

        // Emptiness is read live each frame, while the list's items come from the last init.
        final List<Connection> sessions = SyncManager.connections();
        if (sessions.isEmpty()) {
            // Places the empty message near the vertical middle of the list area, with the hint
            // wrapped under it; no frame is drawn in this case.
            int y = this.listY + Math.max(0, this.listH / 2 - this.font.lineHeight);
            y = centered(ctx, tr("buildprint.sync.list.empty"), x + w / 2, y, COLOR_LABEL);
            wrap(ctx, tr("buildprint.sync.list.hint"), x, y + 2, w, COLOR_DIM);
        } else {
            // The frame sits 1 px outside the list bounds so it does not cover the rows.
            drawFrame(ctx, this.listX - 1, this.listY - 1, this.listW + 2, this.listH + 2);
            this.list.render(ctx, this.font, mouseX, mouseY);
            // Recomputed from the live connections; the legend's space was reserved in init from
            // the guests present then.
            final boolean anyGuest = sessions.stream().flatMap(c -> c.members.stream()).anyMatch(SyncApi.Member::isGuest);
            if (anyGuest) {
                ctx.text(this.font, tr("buildprint.sync.guest_legend", GUEST_MARK), x, this.legendY, COLOR_WARN);
            }
        }

        final String failure = SyncManager.lastError();
        if (failure != null) {
            // Drawn at the same width that sized errorH in init, so the text fills the reserved
            // block.
            wrap(ctx, failure, x, this.errorY, w, COLOR_ERROR);
        }
    }
}
