/*
 * Shows one connection: its label as the heading, the join code in a large recessed box, a status
 * or member summary with mode, expiry and guest lines, buttons to copy the code or link and open
 * the link, and a roster where admins get promote or demote buttons. init computes the panel
 * height from the same section sizes that extractRenderState draws, storing codeBoxY, statusY and
 * rosterY for it. rebuildWidgets is registered as SyncManager's change listener, and copy clicks
 * call it too, so captions and roster buttons track the current state. The roster loops in init
 * and render stop at the same bound so buttons line up with the drawn rows.
 */
package com.brivezo.client.gui;

import com.brivezo.sync.SyncApi;
import com.brivezo.sync.SyncManager;
import com.brivezo.sync.SyncManager.Connection;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Shows a session's shareable link + join code so it can be handed to teammates,
 * plus its roster, where admins can promote/demote everyone but the owner and
 * themselves.
 */
public class SyncShareScreen extends SyncPanelScreen {
    /** Marks guest members in the roster. */
    private static final String GUEST_MARK = "~";

    private static final int PANEL_W = 250;

    /**
     * Fixed for this screen's life; its fields are re-read on every rebuild and every frame.
     */
    private final Connection connection;

    /** Copy feedback per button; a click sets its own flag and clears the other. */
    private boolean copiedCode;
    /**
     * Both flags are fields, so they survive rebuildWidgets; init reads them to choose the copy
     * buttons' captions.
     */
    private boolean copiedUrl;

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * Section tops written by init and read by extractRenderState.
     */
    private int codeBoxY;
    private int rosterY;
    private int statusY;

    public SyncShareScreen(final Screen parent, final Connection connection) {
        super(Component.translatable("buildprint.sync.share.title"), parent);
        this.connection = connection;
    }

    @Override
    protected void init() {
        // Each reported change re-runs init, rebuilding the roster buttons for the current members
        // and roles.
        SyncManager.setChangeListener(this::rebuildWidgets); // roster changes while open

        final String url = this.connection.shareUrl();
        // Mirrors bigValue's height: 6 + label + 4 + doubled value + 7, e.g. lineHeight 9 gives 6
        // + 9 + 4 + 18 + 7 = 44.
        final int codeBoxH = 6 + this.font.lineHeight + 4 + Math.round(this.font.lineHeight * 2f) + 7;
        // Status block: three lines (member count, names, mode), the wrapped expiry lines and an
        // optional guest legend line. The width is computed like panelW because panelW is not
        // assigned yet.
        final int rosterH = (this.font.lineHeight + 1) * 3
                + expiryLines(Math.min(PANEL_W, this.width - 32) - 24) * (this.font.lineHeight + 1)
                + (anyGuest() ? this.font.lineHeight + 1 : 0);
        // Roster: a header of lineHeight + 5, 18 px per member (at least one for the empty
        // message) and 6 px below; three members with lineHeight 9 give 14 + 54 + 6 = 74.
        final int listH = this.font.lineHeight + 5 + Math.max(1, this.connection.members.size()) * 18 + 6;
        this.panelW = Math.min(PANEL_W, this.width - 32);
        // Sums heading, code box and its gap, status block and gap, 24 px per share button (three
        // with a link, one without), Back, a gap, the roster and the bottom padding.
        this.panelH = 12 + this.font.lineHeight + 7 + codeBoxH + 10 + rosterH + 8 + 24 * (url != null ? 3 : 1) + 4 + 20
                + 10 + listH + 12;

        this.panelX = (this.width - this.panelW) / 2;
        // Keeps at least a 10 px top margin.
        this.panelY = Math.max(10, (this.height - this.panelH) / 2);
        final int x = this.panelX + 12;
        final int w = this.panelW - 24;
        this.codeBoxY = this.panelY + 12 + this.font.lineHeight + 7;
        this.statusY = this.codeBoxY + codeBoxH + 10;
        int y = this.statusY + rosterH + 8;

        // Share actions: copy the code, copy the link, open the link in a browser.
        addRenderableWidget(Button.builder(Component.translatable(
                this.copiedCode ? "buildprint.sync.share.copied" : "buildprint.sync.share.copy_code"), b -> {
            // Copies the code, turns this button's caption to the copied text and resets the
            // other's, via the rebuild.
            Minecraft.getInstance().keyboardHandler.setClipboard(this.connection.shareCode());
            this.copiedCode = true;
            this.copiedUrl = false;
            rebuildWidgets();
        }).bounds(x, y, w, 20).build());
        y += 24;
        // The link buttons exist only when the connection yields a share URL.
        if (url != null) {
            addRenderableWidget(Button.builder(Component.translatable(
                    this.copiedUrl ? "buildprint.sync.share.copied" : "buildprint.sync.share.copy_link"), b -> {
                Minecraft.getInstance().keyboardHandler.setClipboard(url);
                this.copiedUrl = true;
                this.copiedCode = false;
                rebuildWidgets();
            }).bounds(x, y, w, 20).build());
            y += 24;
            // Opening goes through the game's link confirmation screen, with this screen to return
            // to.
            addRenderableWidget(Button.builder(Component.translatable("buildprint.sync.share.open_link"),
                    b -> ConfirmLinkScreen.confirmLinkNow(this, URI.create(url))).bounds(x, y, w, 20).build());
            y += 24;
        }

        // Admin roster: promote/demote non-owner members (skipped when the list
        // would run past the panel).
        this.rosterY = y + 4 + 20 + 10;
        // Only admins get buttons; everyone else sees just the names drawn in extractRenderState.
        if (this.connection.isAdmin()) {
            int ry = this.rosterY + this.font.lineHeight + 5;
            for (final SyncApi.Member m : this.connection.members) {
                // Owner and self rows still advance ry by one row, so the buttons stay aligned
                // with the rows drawn in extractRenderState.
                if (m.isOwner || isSelf(m)) {
                    ry += 18;
                    continue;
                }
                // Stops once a row would cross the 12 px bottom padding, the same bound the render
                // loop uses.
                if (ry + 18 > this.panelY + this.panelH - 12) {
                    break;
                }
                final boolean admin = m.isAdmin;
                // Only the owner (or a holder of the owner secret) can demote; others still see who the admins are.
                if (!admin || this.connection.isOwner() || this.connection.ownerSecret != null) {
                    addRenderableWidget(Button.builder(Component.translatable(
                            admin ? "buildprint.sync.demote" : "buildprint.sync.promote"), b -> {
                        // Passes the opposite of the current admin flag, so the same button
                        // toggles the role.
                        SyncManager.promote(this.connection, m.memberId, !admin);
                        rebuildWidgets();
                    }).tooltip(Tooltip.create(Component.translatable("buildprint.sync.promote.tip")))
                            .bounds(x + w - 74, ry - 4, 74, 16).build());
                }
                ry += 18;
            }
        }

        // Sits under the share buttons, so the roster header starts 4 + 20 + 10 px below y.
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(x, y + 4, w, 20).build());
    }

    /** The expiry notice, or null when there is nothing to show. */
    private String expiryText() {
        final var s = this.connection.session;
        // Null when there is no session or its ttlDays is zero or less.
        return s == null || s.ttlDays <= 0 ? null
                                           : tr("buildprint.sync.expiry.open", s.ttlDays);
    }

    /** Wrapped line count of the expiry notice at {@code maxWidth}. */
    private int expiryLines(final int maxWidth) {
        final String text = expiryText();
        // Splits exactly as wrap() does, so the reserved height matches the drawn lines at the
        // same width.
        return text == null ? 0 : this.font.split(Component.literal(text), maxWidth).size();
    }

    private boolean isSelf(final SyncApi.Member m) {
        // A member without an id is never taken for this client.
        return m.memberId != null && m.memberId.equals(this.connection.memberId);
    }

    /** Guest mark, name (marked when it is you) and an owner/admin role suffix. */
    private String memberLabel(final SyncApi.Member m) {
        // For example, a guest admin named Beta gives "~Beta — " followed by the translated admin
        // role.
        final StringBuilder s = new StringBuilder();
        if (m.isGuest()) {
            s.append(GUEST_MARK);
        }
        s.append(isSelf(m) ? tr("buildprint.sync.you", m.name) : m.name);
        if (m.isOwner) {
            s.append(" — ").append(tr("buildprint.sync.role.owner"));
        } else if (m.isAdmin) {
            s.append(" — ").append(tr("buildprint.sync.role.admin"));
        }
        return s.toString();
    }

    private boolean anyGuest() {
        for (final SyncApi.Member m : this.connection.members) {
            if (m.isGuest()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor ctx, final int mouseX, final int mouseY,
                                   final float delta) {
        // The panel goes first so the buttons and text drawn afterwards appear on top of it.
        panel(ctx, this.panelX, this.panelY, this.panelW, this.panelH);
        super.extractRenderState(ctx, mouseX, mouseY, delta); // the copy / open buttons

        final int x = this.panelX + 12;
        final int w = this.panelW - 24;
        heading(ctx, trim(this.connection.label(), w), x, this.panelY + 12, w);

        // The join code, big and recessed.
        bigValue(ctx, tr("buildprint.sync.share.code_label"), this.connection.shareCode(), x, this.codeBoxY, w);

        // A status message replaces the member count and names but is wrapped, while init reserved
        // two lines for that part.
        int y = this.statusY;
        if (this.connection.statusKey != null) {
            // The status message gets no "Members:" label in front of it.
            y = wrap(ctx, tr(this.connection.statusKey), x, y, w, COLOR_WARN);
        } else {
            // Names joined with ", " and guests marked, trimmed to a single line below.
            final StringBuilder members = new StringBuilder();
            for (final SyncApi.Member m : this.connection.members) {
                if (members.length() > 0) {
                    members.append(", ");
                }
                if (m.isGuest()) {
                    members.append(GUEST_MARK);
                }
                members.append(m.name);
            }
            // The count is shown even when zero; the names line is always stepped past, so the
            // mode line keeps its place.
            ctx.text(this.font, tr("buildprint.sync.members", this.connection.members.size()), x, y, COLOR_LABEL);
            y += this.font.lineHeight + 1;
            if (members.length() > 0) {
                ctx.text(this.font, trim(members.toString(), w), x, y, COLOR_VALUE);
            }
            y += this.font.lineHeight + 1;
        }
        final var session = this.connection.session;
        // A missing session counts as hash mode.
        final boolean shareFiles = session != null && session.shareFiles;
        ctx.text(this.font, trim(tr(shareFiles ? "buildprint.sync.mode_files"
                                               : "buildprint.sync.mode_hash"), w),
                x, y, COLOR_DIM);
        y += this.font.lineHeight + 1;
        final String expiry = expiryText();
        if (expiry != null) {
            y = wrap(ctx, expiry, x, y, w, COLOR_DIM);
        }
        // The legend takes the line reserved for it by init.
        if (anyGuest()) {
            ctx.text(this.font, tr("buildprint.sync.guest_legend", GUEST_MARK), x, y, COLOR_WARN);
        }

        // Roster with roles.
        int ry = this.rosterY;
        ctx.text(this.font, tr("buildprint.sync.admins"), x, ry, COLOR_HEAD);
        ry += this.font.lineHeight + 5;
        // The empty message takes the first row's position.
        if (this.connection.members.isEmpty()) {
            ctx.text(this.font, tr("buildprint.sync.members", 0), x, ry, COLOR_DIM);
        }
        for (final SyncApi.Member m : this.connection.members) {
            // The same bound as the button loop in init.
            if (ry + 18 > this.panelY + this.panelH - 12) {
                break; // buttons clipped to the panel are skipped above to match
            }
            // Owner in the value colour, admins in the heading colour, others in the label colour.
            final int colour = m.isOwner ? COLOR_VALUE : m.isAdmin ? COLOR_HEAD : COLOR_LABEL;
            // Trimmed to w - 80 so the text stays clear of the 74 px buttons on the right.
            ctx.text(this.font, trim(memberLabel(m), w - 80), x, ry, colour);
            ry += 18;
        }
    }
}
