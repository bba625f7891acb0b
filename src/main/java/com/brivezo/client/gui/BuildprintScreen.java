package com.brivezo.client.gui;

import com.brivezo.Buildprint;
import com.brivezo.client.NativeFileDialog;
import com.brivezo.client.gui.widget.MarketplaceGrid;
import com.brivezo.client.gui.widget.ScrollList;
import com.brivezo.client.render.SchematicGhostRenderer;
import com.brivezo.client.render.SchematicPipRenderer;
import com.brivezo.client.render.SchematicPipState;
import com.brivezo.client.render.SchematicPreview;
import com.brivezo.client.render.ViewSettings;
import com.brivezo.compat.Keys;
import com.brivezo.marketplace.Facets;
import com.brivezo.marketplace.Listing;
import com.brivezo.marketplace.MarketplaceApi;
import com.brivezo.marketplace.MarketplaceText;
import com.brivezo.marketplace.ThumbnailCache;
import com.brivezo.marketplace.auth.AccountStore;
import com.brivezo.marketplace.auth.MarketplaceAuth;
import com.brivezo.mixin.client.GuiGraphicsExtractorAccessor;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicHistory;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.ShowFilter;
import com.brivezo.schematic.align.AutoAlignJob;
import com.brivezo.schematic.align.AutoAlignService;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.format.SchematicFormatRegistry;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.persistence.PlacementPersistence;
import com.brivezo.sync.SyncManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.tabs.MenuTabBar;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.client.gui.layouts.GridLayout;
import net.minecraft.client.gui.layouts.Layout;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import org.joml.Matrix3x2fStack;

/**
 * The Buildprint panel: Local, Loaded and Marketplace tabs, each with a list
 * column and a detail column (the Marketplace uses a sidebar and a grid).
 */
public class BuildprintScreen extends Screen {

    private static final int CONTENT_W = 380;
    private static final int COLOR_HEAD = 0xFFCBD0D6;
    private static final int COLOR_LABEL = 0xFF8A9199;
    private static final int COLOR_VALUE = 0xFFE6E8EA;
    private static final int COLOR_DIM = 0xFF6E767E;

    private final Screen parent;

    private enum Pane { LOCAL, LOADED, MARKETPLACE }
    private enum LocalScope { FOLDER, RECENT, FAVORITES }

    /** A row in the grouped Local list: a schematic file or a folder to descend into. */
    private record FileRow(Path path, String name, String date, boolean dir, boolean up) {
        static FileRow file(Path p, String name, String date) { return new FileRow(p, name, date, false, false); }
        static FileRow dir(Path p, String name, String count) { return new FileRow(p, name, count, true, false); }
        static FileRow up(Path parent) { return new FileRow(parent, "..", "", true, true); }
    }

    /** A Marketplace category filter row; {@code value} is null for the "All" entry. */
    private record CategoryRow(String value, String label, int count) {}

    // Shared widths
    private int left;
    private int contentTop;
    private int contentBottom;
    private int listW;
    private int detailX;
    private int detailW;

    // Active pane + lists
    private Pane activePane = Pane.LOADED;
    /**
     * -1 means no tab change is pending.
     */
    private int pendingPaneOrdinal = -1;
    private ScrollList<FileRow> localList;
    private ScrollList<LoadedSchematic> loadedList;

    // Local detail fields (rebuilt with the widget tree)
    private LocalScope localScope = LocalScope.FOLDER;
    /** Folder currently being browsed in folders mode. */
    private Path localDir;
    private EditBox searchBox;
    private String searchQuery = "";
    /** File whose Delete button is armed; a second press deletes it. */
    private Path pendingDeletePath;
    /** Folder view refreshes when its file/modified-date signature changes. */
    private long localDirSignature;
    private int watchTick;

    // Loaded detail fields (rebuilt with the widget tree)
    private EditBox nameBox;
    private EditBox xBox;
    private EditBox yBox;
    private EditBox zBox;
    private int pendingSelectLoadedId = -1;

    // Marketplace state
    private MarketplaceGrid marketGrid;
    private ScrollList<CategoryRow> marketCategoryList;
    private final List<Listing> marketItems = new ArrayList<>();
    private EditBox marketSearchBox;
    private String marketSearchQuery = "";
    private int marketSearchDebounceTicks;
    private String marketSort = "new";     // "new" / "popular" / "liked"
    private List<Facets.Facet> marketCategoryFacets = List.of();
    private boolean marketFacetsRequested;
    /** Category facet value currently filtering the browse, or null for All. */
    private String marketCategory;
    /** Where the next page fetches from. Reset to 0 on new sort/search/filter. */
    private int marketOffset;
    /** Total reported by the server for the current query. */
    private int marketTotal;
    private int marketAllCount;
    private boolean marketLoading;
    /** Counts resets, so a page asked for before the last one is dropped when it comes. */
    private int marketQuery;
    private boolean marketHasMore = true;
    private String marketError;
    private String marketActionStatus;
    private int marketActionStatusTicks;

    /**
     * When true, the centered account/sign-in modal is open; clicks outside
     * it close it.
     */
    private boolean accountModalOpen;
    private int accountModalX;
    private int accountModalY;
    private int accountModalW;
    private int accountModalH;
    private final List<AbstractWidget> accountModalWidgets = new ArrayList<>();

    /**
     * Marketplace entry whose detail modal is currently open. Null when the
     * modal is closed and the grid is showing. The modal owns its own
     * action-widget list + a scrollable body.
     */
    private Listing marketDetailOpen;
    /** True between toggling like and receiving the server's response. */
    private boolean marketVoteBusy;
    /** Modal geometry, set in initMarketModal for drawing and click hit-testing. */
    private int marketModalX;
    private int marketModalY;
    private int marketModalW;
    private int marketModalH;
    private final List<AbstractWidget> marketModalWidgets = new ArrayList<>();

    // Status banner
    private Component loadError;
    private int loadErrorTicks;
    /** True when the banner shows a success message (drawn green) vs an error. */
    private boolean bannerGood;

    // Auto-place UI state
    private AutoAlignJob autoJob;
    private boolean autoWatching;
    private Button autoButton;
    private Button settingsButton;
    /**
     * These are the spinner frames, cycled by autoButtonLabel while an auto-place job runs.
     */
    private static final String[] SPINNER = {"⠋", "⠙", "⠹", "⠸", "⠼", "⠴", "⠦", "⠧", "⠇", "⠏"};

    // Preview rect (published each frame for input gating)
    private int previewX, previewY, previewW, previewH;
    private Path currentPreviewPath;

    /** Reserved height under the preview holding the metadata (title/blocks/size). */
    private static final int META_RESERVE_H = 70;
    /** Inset so the cube inside the preview never touches the outline. */
    private static final int PREVIEW_INSET = 2;

    /**
     * Marketplace layout constants: a sidebar on the left, then a gap and
     * the grid filling the rest of the width.
     */
    private static final int MARKET_SIDEBAR_X = 22;
    private static final int MARKET_SIDEBAR_W = 150;
    private static final int MARKET_GRID_GAP = 20;
    private static final int MARKET_MARGIN = 16;
    private static final int MARKET_SIDEBAR_PAD = 8;

    /**
     * Label y-positions the sidebar pre-computes so the renderer doesn't
     * have to rerun the layout logic. Set in {@link #initMarketplace}.
     */
    private int marketSortLabelY;
    private int marketCategoryLabelY;
    /** Sidebar panel geometry, hoisted so the grid + sidebar controls agree on bounds. */
    private int marketSidebarPanelX;
    private int marketSidebarPanelW;

    /**
     * Marketplace detail modal layout. Chips render inline under the stat
     * lines; the modal is capped at this height (and to the screen) and
     * places the action buttons below the scrolling body so they stay
     * reachable when the description overflows. {@link #marketModalScroll}
     * scrolls only the body.
     */
    private static final int MARKET_MODAL_MAX_H = 380;
    private static final int MARKET_MODAL_HEADER_H = 22;
    private static final int MARKET_MAX_TAGS_SHOWN = 6;
    private static final int MARKET_MAX_TAG_CHARS = 18;
    /** Hard caps on free-text fields from the (untrusted) API. */
    private static final int MARKET_MAX_DESC_CHARS = 400;
    private static final int MARKET_MAX_DESC_LINES = 8;
    private static final int CHIP_BG = 0x4A4A7DBF;
    private static final int CHIP_BORDER = 0x664A7DBF;
    private static final int CHIP_TEXT = 0xFFE6E8EA;
    private int marketModalScroll;
    private int marketModalMaxScroll;
    private int marketModalViewportH;

    /** Warn-once flag for modals that open with no preview URL at all (data sanity). */
    private static final AtomicBoolean WARNED_NO_PREVIEW = new AtomicBoolean();
    private static final int ACCOUNT_MODAL_W = 300;

    /** Screen-space rect of the clickable like button for the open modal. */
    private int[] likeHitbox;

    public BuildprintScreen(Screen parent) {
        super(Component.translatable("buildprint.menu.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Sign-in and sync state changes rebuild the whole panel.
        MarketplaceAuth.setChangeListener(this::rebuildWidgets);
        SyncManager.setChangeListener(this::rebuildWidgets);
        // rebuildWidgets clears the screen's widgets and calls init again, so the detail list must
        // be emptied here or it would keep widgets from the previous build. detailScroll is
        // deliberately not reset: a scroll step works by changing it and rebuilding, and
        // layOutDetailScroll then applies the kept offset to fresh widgets.
        detailWidgets.clear();
        detailMaxScroll = 0;
        left = (width - CONTENT_W) / 2;
        contentTop = 38;
        contentBottom = height - 38;

        listW = 176;
        // With CONTENT_W 380 and a 176 px list, the detail column starts 186 px in and is 194 px
        // wide.
        detailX = left + listW + 10;
        detailW = CONTENT_W - listW - 10;
        // The lists are created once per screen and survive rebuilds, keeping their selection and
        // scroll position.
        if (localList == null) {
            localList = new ScrollList<>(r -> r.up() ? ".." : r.name(), FileRow::date);
            // Star column toggles favorites; folders are never favoritable.
            localList.setStarToggle(r -> !r.dir(),
                    r -> !r.dir() && SchematicHistory.isFavorite(r.path()),
                    r -> { if (!r.dir()) SchematicHistory.toggleFavorite(r.path()); });
            localList.setFolderMark(FileRow::dir);
        }
        if (loadedList == null) {
            loadedList = new ScrollList<>(ls -> SchematicLibrary.displayName(ls.displayName()), null);
            loadedList.setSyncMark(ls -> SyncManager.sessionOwning(ls) != null);
            loadedList.setEyeToggle(LoadedSchematic::isVisible, ls -> {
                ls.setVisible(!ls.isVisible());
                PlacementPersistence.saveCurrent();
            });
        }
        if (marketGrid == null) marketGrid = new MarketplaceGrid();
        if (marketCategoryList == null) {
            marketCategoryList = new ScrollList<>(CategoryRow::label, r -> r.count() > 0 ? String.valueOf(r.count()) : "");
            marketCategoryList.setItems(buildCategoryRows());
        }

        // List columns run from below their search controls to the content bottom.
        int localListTop = contentTop + 42; // + search box and scope buttons
        localList.setGeometry(left, localListTop, listW, contentBottom - localListTop, 18);
        int loadedListTop = contentTop + 22; // + search box
        loadedList.setGeometry(left, loadedListTop, listW, contentBottom - loadedListTop, 18);
        if (localDir == null) localDir = SchematicLibrary.rootDir();
        localList.setItems(recomputeLocalRows());

        refreshLoaded();
        // Only the Local tab shows the schematic preview.
        if (activePane != Pane.LOCAL) {
            SchematicPreview.hide();
            currentPreviewPath = null;
        }

        // Settings gear pinned to the top-right corner.
        settingsButton = addRenderableWidget(Button.builder(Component.empty(),
                        b -> Minecraft.getInstance().gui.setScreen(SettingsScreen.create(this)))
                .tooltip(Tooltip.create(Component.translatable("buildprint.menu.settings")))
                .bounds(width - 24, 2, 20, 20).build());

        addTabBar();

        switch (activePane) {
            case LOCAL -> initLocal();
            case LOADED -> initLoaded();
            case MARKETPLACE -> initMarketplace();
        }

        // Per-pane bottom-left button next to the shared Done button:
        // file picker, "load more" or the Marketplace account button.
        int by = height - 28;
        if (activePane == Pane.LOCAL) {
            addRenderableWidget(Button.builder(Component.translatable("buildprint.source.local"),
                    b -> openFilePicker()).bounds(left, by, 150, 20).build());
        } else if (activePane == Pane.LOADED) {
            addRenderableWidget(Button.builder(Component.translatable("buildprint.tab.load_more"),
                    b -> selectPane(Pane.LOCAL)).bounds(left, by, 150, 20).build());
        } else if (activePane == Pane.MARKETPLACE) {
            addRenderableWidget(accountButton(MARKET_MARGIN, by, 170));
        }

        if (activePane == Pane.LOADED) {
            addRenderableWidget(Button.builder(
                            SyncManager.anyActive()
                                    ? Component.translatable("buildprint.sync.sessions_active", SyncManager.sessionCount())
                                    : Component.translatable("buildprint.sync.sessions"),
                            b -> Minecraft.getInstance().gui.setScreen(new SyncScreen(this)))
                    .bounds(left + 154, by, 130, 20).build());
        }
        int doneX = (activePane == Pane.MARKETPLACE) ? (width - MARKET_MARGIN - 90) : (left + CONTENT_W - 90);
        addRenderableWidget(Button.builder(Component.translatable("buildprint.menu.done"),
                b -> onClose()).bounds(doneX, by, 90, 20).build());
    }

    /**
     * Drops a {@link MenuTabBar} across the top of the panel to switch
     * between Local, Loaded and Marketplace. Selecting a tab records the
     * pane in {@link #pendingPaneOrdinal}; {@link #tick()} applies it.
     */
    private void addTabBar() {
        TabManager tabManager = new TabManager(this::addRenderableWidget, this::removeWidget);
        MenuTabBar bar = MenuTabBar.builder(tabManager, width)
                .addTabs(
                        new PaneTab(Component.translatable("buildprint.tab.local"), 0),
                        new PaneTab(Component.translatable("buildprint.tab.loaded",
                                SchematicManager.count()), 1),
                        new PaneTab(Component.translatable("buildprint.tab.marketplace"), 2))
                .build();
        tabManager.setTabArea(new ScreenRectangle(0, contentTop, width, contentBottom - contentTop));
        bar.arrangeElements(width);
        addRenderableWidget(bar);
        bar.selectTab(activePane.ordinal(), false);
    }

    /**
     * Tab that records its pane when laid out; {@link #tick()} then switches
     * the panel to it and rebuilds.
     */
    private final class PaneTab implements Tab {
        private final Component title;
        private final int ordinal;
        private final GridLayout layout = new GridLayout();

        PaneTab(Component title, int ordinal) {
            this.title = title;
            this.ordinal = ordinal;
        }
        @Override public Component getTabTitle() { return title; }
        @Override public Component getTabExtraNarration() { return Component.empty(); }
        @Override public void visitChildren(Consumer<AbstractWidget> consumer) {}
        @Override public void doLayout(ScreenRectangle area) {
            // Only record the pane here; tick() applies the switch.
            BuildprintScreen.this.pendingPaneOrdinal = ordinal;
        }
        @Override public Layout getLayout() { return layout; }
    }

    @Override
    public void tick() {
        super.tick();
        if (localPublishBtn != null) {
            localPublishBtn.active = SchematicPreview.currentSchematic() != null;
        }
        if (loadErrorTicks > 0 && --loadErrorTicks == 0) {
            loadError = null;
        }
        tickAutoPlace();
        if (marketActionStatusTicks > 0 && --marketActionStatusTicks == 0) {
            marketActionStatus = null;
        }
        if (activePane == Pane.MARKETPLACE && marketSearchDebounceTicks > 0 && --marketSearchDebounceTicks == 0) {
            marketFetch(true);
        }
        // Apply a tab change recorded by PaneTab.doLayout.
        if (pendingPaneOrdinal >= 0) {
            // PaneTab.doLayout only records an ordinal. Switching here keeps rebuildWidgets out of
            // the tab manager's own layout call. A recorded ordinal equal to the active pane is
            // dropped without a rebuild.
            Pane requested = Pane.values()[pendingPaneOrdinal];
            pendingPaneOrdinal = -1;
            if (requested != activePane) {
                // Commit before activePane changes, while nameBox and the coordinate boxes still
                // belong to the Loaded selection.
                commitEdits();
                activePane = requested;
                rebuildWidgets();
            }
        }
        // Schematics loaded or removed from outside the menu change the count,
        // so rebuild to refresh the loaded list and the tab count.
        // lastLoadedCount starts at -1 so the first tick only seeds it.
        int count = SchematicManager.count();
        if (lastLoadedCount != -1 && count != lastLoadedCount) {
            rebuildWidgets();
        }
        lastLoadedCount = count;
        if (activePane == Pane.LOCAL && localScope == LocalScope.FOLDER
                && (searchQuery == null || searchQuery.isBlank())) {
            // The signature is polled every 8 ticks, about 0.4 s at 20 ticks per second. Search,
            // Recent and Favorites aren't a single folder, so they aren't watched.
            if (++watchTick >= 8) {
                watchTick = 0;
                long sig = folderSignature(localDir);
                if (sig != localDirSignature) {
                    localDirSignature = sig;
                    refreshLocalKeepingSelection();
                }
            }
        }
    }

    private int lastLoadedCount = -1;

    /** Cheap signature of a folder's contents (names, mtimes, sizes) for the watcher. */
    private static long folderSignature(Path dir) {
        // A missing folder reads as 0, while a listing failure reads as -1. A folder that becomes
        // unreadable therefore still changes the signature once.
        if (dir == null || !Files.isDirectory(dir)) return 0L;
        long acc = 0L;
        try (Stream<Path> list = Files.list(dir)) {
            for (Path p : (Iterable<Path>) list::iterator) {
                long h = p.getFileName().toString().hashCode();
                try { h = h * 31 + Files.getLastModifiedTime(p).toMillis(); } catch (IOException ignored) {}
                try { h = h * 31 + (Files.isDirectory(p) ? 1 : Files.size(p)); } catch (IOException ignored) {}
                acc += h;
            }
        } catch (IOException ignored) {
            return -1L;
        }
        return acc;
    }

    /** Refreshes the Local list and tries to keep the same file selected + previewed. */
    private void refreshLocalKeepingSelection() {
        FileRow prev = localList.selected();
        Path prevPath = prev == null ? null : prev.path();
        List<FileRow> rows = recomputeLocalRows();
        localList.setItems(rows);
        if (prevPath != null) {
            for (int i = 0; i < rows.size(); i++) {
                if (prevPath.equals(rows.get(i).path())) {
                    localList.setSelectedIndex(i);
                    break;
                }
            }
        }
        if (localList.selected() == null) {
            for (AbstractWidget w : detailWidgets) w.visible = false;
            SchematicPreview.hide();
            currentPreviewPath = null;
        }
    }

    private Button localLoadBtn;
    private Button localMatBtn;
    private Button localPublishBtn;

    private void initLocal() {
        localLoadBtn = null;
        localMatBtn = null;
        localPublishBtn = null;

        searchBox = new EditBox(font, left, contentTop, listW, 18, Component.translatable("buildprint.local.search"));
        searchBox.setHint(Component.translatable("buildprint.local.search"));
        searchBox.setValue(searchQuery == null ? "" : searchQuery);
        searchBox.setResponder(s -> {
            searchQuery = s;
            localList.setSelectedIndex(-1);
            localList.setItems(recomputeLocalRows());
            SchematicPreview.hide();
            currentPreviewPath = null;
            updateLocalDetailVisibility();
        });
        addRenderableWidget(searchBox);

        int sy = contentTop + 20;
        int gap = 2;
        // The first two scope buttons are (176 − 4) / 3 = 57 px. The third takes the remaining 58
        // px, so the row spans the list width exactly.
        int bw = (listW - 2 * gap) / 3;
        addRenderableWidget(scopeButton("buildprint.local.folder", "buildprint.local.folder.tip", LocalScope.FOLDER, left, sy, bw));
        addRenderableWidget(scopeButton("buildprint.local.recent", "buildprint.local.recent.tip", LocalScope.RECENT, left + bw + gap, sy, bw));
        addRenderableWidget(scopeButton("buildprint.local.favorites", "buildprint.local.favorites.tip", LocalScope.FAVORITES,
                left + 2 * (bw + gap), sy, listW - 2 * (bw + gap)));

        localList.setItems(recomputeLocalRows());
        localDirSignature = folderSignature(localDir);

        FileRow sel = localList.selected();
        // Disarm a pending delete once a different row (or none) is selected.
        if (pendingDeletePath != null && (sel == null || !pendingDeletePath.equals(sel.path()))) {
            pendingDeletePath = null;
        }
        if (sel == null || sel.dir()) {
            SchematicPreview.hide();
            currentPreviewPath = null;
            return;
        }

        previewX = detailX + PREVIEW_INSET;
        previewW = detailW - 2 * PREVIEW_INSET;
        // The preview is 16:9. For example, a 190 px width gives round(106.875) = 107 px.
        previewH = Math.round(previewW * 9f / 16f);
        previewY = contentTop + PREVIEW_INSET;
        SchematicPreview.setActive(true);
        requestPreview(sel.path());

        // Buttons sit below the preview, a 6 px gap and the metadata block drawn by
        // renderLocalDetail. For example, contentTop + 2 + 107 + 6 + 70 = contentTop + 185.
        int by = contentTop + PREVIEW_INSET + previewH + 6 + META_RESERVE_H;
        // The Delete button takes the remainder, so the three buttons always fill the column.
        int third = (detailW - 8) / 3;
        localLoadBtn = addDetail(Button.builder(Component.translatable("buildprint.detail.load"),
                b -> loadSelectedLocal()).bounds(detailX, by, third, 20).build());
        localMatBtn = addDetail(Button.builder(Component.translatable("buildprint.materials.view"),
                b -> Minecraft.getInstance().gui.setScreen(MaterialListScreen.forFile(this, sel.path(), sel.name())))
                .bounds(detailX + third + 4, by, third, 20).build());
        // pendingDeletePath may be null; equals(null) is false, so nothing is armed.
        boolean armed = sel.path().equals(pendingDeletePath);
        Button del = Button.builder(armed
                        ? Component.translatable("buildprint.detail.delete_confirm").withStyle(ChatFormatting.RED)
                        : Component.translatable("buildprint.detail.delete"),
                b -> onDeleteClicked(sel.path()))
                .tooltip(Tooltip.create(Component.translatable("buildprint.detail.delete.tip")))
                .bounds(detailX + 2 * (third + 4), by, detailW - 2 * (third + 4), 20).build();
        addDetail(del);

        by += 24;
        localPublishBtn = Button.builder(Component.translatable("buildprint.publish.action"),
                        b -> Minecraft.getInstance().gui.setScreen(
                                new PublishScreen(this, sel.path(), SchematicPreview.currentSchematic())))
                .tooltip(Tooltip.create(Component.translatable(MarketplaceAuth.isSignedIn()
                        ? "buildprint.publish.action.tip"
                        : "buildprint.publish.action.tip_signin")))
                .bounds(detailX, by, detailW, 20).build();
        // tick() enables it once the preview schematic has been decoded.
        localPublishBtn.active = false;
        addDetail(localPublishBtn);
        layOutDetailScroll();
    }

    /**
     * First press arms the delete, a second press on the same file
     * actually removes it.
     */
    private void onDeleteClicked(Path path) {
        // The arming press rebuilds so the button relabels to the red confirm text. initLocal
        // disarms it once another row, or no row, is selected.
        if (path.equals(pendingDeletePath)) {
            pendingDeletePath = null;
            deleteSchematicFile(path);
        } else {
            pendingDeletePath = path;
            rebuildWidgets();
        }
    }

    private void deleteSchematicFile(Path path) {
        Minecraft mc = Minecraft.getInstance();
        try {
            // deleteIfExists does not throw for a file that is already gone, so that case reports
            // the "deleted" message.
            Files.deleteIfExists(path);
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.translatable(
                        "buildprint.deleted.ok", path.getFileName().toString())
                        .withStyle(ChatFormatting.YELLOW));
            }
        } catch (IOException e) {
            Buildprint.LOGGER.warn("Failed to delete schematic {}", path, e);
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.translatable(
                        "buildprint.deleted.error", path.getFileName().toString())
                        .withStyle(ChatFormatting.RED));
            }
        }
        // The preview holds the just-deleted schematic: clear it, drop the
        // selection and rebuild the list without the deleted row.
        SchematicPreview.hide();
        currentPreviewPath = null;
        localList.setSelectedIndex(-1);
        // The signature is re-read after the delete, so the watcher doesn't see the change and
        // refresh a second time. This runs whether or not the delete threw.
        localDirSignature = folderSignature(localDir);
        rebuildWidgets();
    }

    private Button scopeButton(String key, String tipKey, LocalScope scope, int x, int y, int w) {
        Button b = Button.builder(Component.translatable(key), btn -> {
            commitEdits();
            localScope = scope;
            searchQuery = "";                 // searching spans the library; leave it when switching views
            localDir = SchematicLibrary.rootDir();
            localList.setSelectedIndex(-1);
            rebuildWidgets();
        }).tooltip(Tooltip.create(Component.translatable(tipKey))).bounds(x, y, w, 18).build();
        // The button for the current scope is disabled.
        b.active = localScope != scope;
        return b;
    }

    /** Shows the detail-column widgets only while a file row is selected. */
    private void updateLocalDetailVisibility() {
        FileRow sel = localList.selected();
        boolean show = sel != null && !sel.dir();
        for (AbstractWidget w : detailWidgets) w.visible = show;
    }

    // ---- Marketplace ----

    /**
     * Builds the marketplace sidebar (search, sort buttons, category list)
     * plus the grid column. Layout stores a few geometry fields so the
     * {@link #extractRenderState} side can paint chrome without re-deriving
     * each coordinate, then forwards the grid rect to {@link MarketplaceGrid}.
     */
    private void initMarketplace() {
        marketModalWidgets.clear();
        accountModalWidgets.clear();
        // Fetch the category facets once.
        ensureMarketFacets();

        int sbX = MARKET_SIDEBAR_X;
        int sbW = MARKET_SIDEBAR_W;
        // The sidebar panel extends 8 px beyond the controls on each side, for example x = 14 and
        // width = 166.
        marketSidebarPanelX = sbX - MARKET_SIDEBAR_PAD;
        marketSidebarPanelW = sbW + 2 * MARKET_SIDEBAR_PAD;

        // Search bar at the top of the sidebar; typing fetches after a short debounce.
        int y = contentTop + 6;
        marketSearchBox = new EditBox(font, sbX, y, sbW, 18, Component.translatable("buildprint.market.search"));
        marketSearchBox.setHint(Component.translatable("buildprint.market.search"));
        marketSearchBox.setValue(marketSearchQuery == null ? "" : marketSearchQuery);
        marketSearchBox.setResponder(s -> {
            marketSearchQuery = s;
            // Every keystroke restarts a 12-tick wait, about 0.6 s. tick() fetches only when it
            // reaches zero while the Marketplace pane is active.
            marketSearchDebounceTicks = 12;
        });
        addRenderableWidget(marketSearchBox);
        y += 26;

        marketSortLabelY = y;
        y += 12;
        // Buttons are disabled when they are already the active sort.
        addRenderableWidget(marketSortButton("New", "new", sbX, y, sbW));
        addRenderableWidget(marketSortButton("Popular", "popular", sbX, y + 20, sbW));
        addRenderableWidget(marketSortButton("Most liked", "liked", sbX, y + 40, sbW));
        // Three 18 px sort buttons at a 20 px pitch take 58 px; the remaining 16 px is the gap
        // before the Category label.
        y += 74;

        marketCategoryLabelY = y;
        y += 12;

        // Mirror the category-list selection with the active filter.
        List<CategoryRow> catRows = buildCategoryRows();
        marketCategoryList.setItems(catRows);
        // The "All" row (index 0) is the fallback when the active category has no row, for example
        // before facets arrive.
        int selIdx = 0;
        for (int i = 0; i < catRows.size(); i++) {
            if (Objects.equals(catRows.get(i).value(), marketCategory)) { selIdx = i; break; }
        }
        marketCategoryList.setSelectedIndex(selIdx);
        int catListH = Math.max(18, contentBottom - 8 - y); // leave 8 px under
        marketCategoryList.setGeometry(sbX, y, sbW, catListH, 18);

        // Grid fills the space between the sidebar gap and the right margin.
        int gridX = marketSidebarPanelX + marketSidebarPanelW + MARKET_GRID_GAP;
        int gridW = width - MARKET_MARGIN - gridX;
        marketGrid.setGeometry(gridX, contentTop, gridW, contentBottom - contentTop);
        marketGrid.setItems(marketItems);
        // Only an empty, idle grid fetches. Rebuilds, which happen on every click, reuse the
        // listings already held.
        if (marketItems.isEmpty() && !marketLoading) marketFetch(true);

        // Re-create the open modal's widgets so they receive input again.
        if (marketDetailOpen != null) initMarketModal(marketDetailOpen);
        // Likewise for the account modal, in whatever sign-in state is current.
        if (accountModalOpen) initAccountModal();
    }

    private Button marketSortButton(String label, String sort, int x, int y, int w) {
        Button b = Button.builder(Component.literal(label), btn -> {
            marketSort = sort;
            marketFetch(true);
            rebuildWidgets();
        }).bounds(x, y, w, 18).build();
        // The button for the active sort is disabled.
        b.active = !marketSort.equals(sort);
        return b;
    }

    /**
     * Builds the ScrollList-row view of the category sidebar. The "All"
     * row uses category=null and shows the total from the most recent
     * unfiltered fetch.
     */
    private List<CategoryRow> buildCategoryRows() {
        List<CategoryRow> rows = new ArrayList<>();
        rows.add(new CategoryRow(null, "All", marketAllCount));
        for (Facets.Facet f : marketCategoryFacets) {
            rows.add(new CategoryRow(f.value, f.value, f.count));
        }
        return rows;
    }

    /**
     * Builds the listing detail modal: sizes the scrolling body and places
     * the Download / Place / Close buttons under it.
     */
    private void initMarketModal(Listing sel) {
        ThumbnailCache.prioritize(sel.previewUrls);
        int mw = Math.min(360, width - 40);
        int innerW = mw - 24;
        int mh = Math.min(height - 40, MARKET_MODAL_MAX_H);
        int buttonsH = 44; // two stacked 20-px buttons + 4 px gap
        // The viewport is the modal height minus 12 px top padding, the header, 44 px of buttons,
        // an 8 px gap and 12 px bottom padding. For example, 380 − 12 − 22 − 44 − 8 − 12 = 282. It
        // is never less than 20.
        int viewportH = Math.max(20, mh - 12 - MARKET_MODAL_HEADER_H - buttonsH - 8 - 12);
        marketModalX = (width - mw) / 2;
        marketModalY = (height - mh) / 2;
        marketModalW = mw;
        marketModalH = mh;
        marketModalViewportH = viewportH;
        // Measure the body without drawing to size the scroll range.
        int contentH = renderMarketModalBody(null, sel, 0, 0, innerW, 0, 0);
        marketModalMaxScroll = Math.max(0, contentH - viewportH);
        // Clamping keeps a kept scroll offset inside the range when a refreshed listing has a
        // shorter body.
        marketModalScroll = Math.max(0, Math.min(marketModalScroll, marketModalMaxScroll));

        int innerX = marketModalX + 12;
        // Buttons start right under the viewport plus the same 8 px gap subtracted above, so body
        // and buttons never overlap.
        int y = marketModalY + 12 + MARKET_MODAL_HEADER_H + viewportH + 8;
        // With a 336 px inner width, each button is (336 − 4) / 2 = 166 px.
        int half = (innerW - 4) / 2;
        addModalWidget(Button.builder(Component.translatable("buildprint.market.download"),
                b -> onMarketDownloadClicked(sel)).bounds(innerX, y, half, 20).build());
        addModalWidget(Button.builder(Component.translatable("buildprint.market.place"),
                b -> onMarketPlaceClicked(sel)).bounds(innerX + half + 4, y, half, 20).build());
        y += 24;
        addModalWidget(Button.builder(Component.translatable("buildprint.market.close"), b -> {
            marketDetailOpen = null;
            rebuildWidgets();
        }).bounds(innerX, y, innerW, 20).build());
    }

    /** Toggles the user's like on a listing; signed-out users are sent to sign-in first. */
    private void onLikeClicked(Listing sel) {
        if (!MarketplaceAuth.isSignedIn()) {
            MarketplaceAuth.signIn();
            accountModalOpen = true;
            rebuildWidgets();
            return;
        }
        if (marketVoteBusy) return;
        marketVoteBusy = true;
        rebuildWidgets();
        // A "like" vote toggles to "none"; any other state, including null, toggles to "like".
        String value = "like".equals(sel.myVote) ? "none" : "like";
        // The callback runs on the client thread through Minecraft.execute, so screen fields are
        // only touched there. The busy flag dims the heart and blocks repeat clicks until the
        // reply arrives.
        MarketplaceApi.vote(sel.slug, value).whenCompleteAsync((updated, err) -> {
            marketVoteBusy = false;
            if (err == null && updated != null) {
                replaceListing(updated);
            } else {
                marketActionStatus = Component.translatable("buildprint.market.vote_failed").getString();
                marketActionStatusTicks = 60;
            }
            rebuildWidgets();
        }, Minecraft.getInstance()::execute);
    }

    /** Swaps a refreshed listing into the grid and, if it's open, the detail modal. */
    private void replaceListing(Listing updated) {
        // A listing without a slug can't be matched to a grid entry and is ignored.
        if (updated == null || updated.slug == null) return;
        for (int i = 0; i < marketItems.size(); i++) {
            if (updated.slug.equals(marketItems.get(i).slug)) {
                marketItems.set(i, updated);
                break;
            }
        }
        if (marketGrid != null) marketGrid.setItems(new ArrayList<>(marketItems));
        if (marketDetailOpen != null && updated.slug.equals(marketDetailOpen.slug)) {
            marketDetailOpen = updated;
        }
    }

    /** Re-fetches one listing so the open modal shows current stats. */
    private void refreshOpenListing(String slug) {
        MarketplaceApi.listing(slug).whenCompleteAsync((fresh, err) -> {
            if (err != null || fresh == null) return;
            replaceListing(fresh);
            rebuildWidgets();
        }, Minecraft.getInstance()::execute);
    }

    /**
     * Lays out the modal body: preview gallery, stat lines, tag chips and the
     * description. With a null {@code ctx} it only measures. Returns the y
     * below the last line.
     */
    private int renderMarketModalBody(GuiGraphicsExtractor ctx, Listing sel, int x, int y, int w,
                                      int mouseX, int mouseY) {
        int previewH = Math.round(w * 9f / 16f);
        if (ctx != null) {
            drawFrame(ctx, x - 2, y - 2, w + 4, previewH + 4);
            List<String> urls = sel.previewUrls;
            String url = urls != null && !urls.isEmpty() ? urls.get(0) : sel.previewUrl;
            // Hovering across the preview scrubs through the gallery images.
            boolean overPreview = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + previewH;
            int active = 0;
            if (overPreview && urls != null && urls.size() > 1) {
                // The gallery index is the cursor's fraction of the width times the image count.
                // For example, 200 px into a 336 px preview with 3 images gives 1.79, which
                // becomes 1. The clamp keeps the right edge on the last image.
                active = (int) ((double) (mouseX - x) / w * urls.size());
                active = Math.max(0, Math.min(urls.size() - 1, active));
                url = urls.get(active);
            }
            Identifier tex = url == null ? null : ThumbnailCache.get(url);
            // Fall back to the first image while the hovered one is still loading.
            if (tex == null && active != 0 && urls != null && !urls.isEmpty()) {
                tex = ThumbnailCache.get(urls.get(0));
            }
            if (tex != null) {
                ctx.blit(tex, x, y, x + w, y + previewH, 0f, 1f, 0f, 1f);
            } else {
                if (url == null) warnOnceNoPreview(sel);
                String s = Component.translatable("buildprint.market.no_preview").getString();
                ctx.text(font, s, x + w / 2 - font.width(s) / 2, y + previewH / 2 - font.lineHeight / 2, COLOR_DIM);
            }
            // Gallery position dots.
            if (urls != null && urls.size() > 1) {
                int n = urls.size();
                int dot = 4;
                int dgap = 3;
                // Dots are 4 px with 3 px gaps. For example, 3 images take 3·4 + 2·3 = 18 px,
                // centered.
                int total = n * dot + (n - 1) * dgap;
                int dx = x + (w - total) / 2;
                int dy = y + previewH - dot - 4;
                for (int i = 0; i < n; i++) {
                    ctx.fill(dx, dy, dx + dot, dy + dot, i == active ? 0xFFFFFFFF : 0x66FFFFFF);
                    dx += dot + dgap;
                }
            }
        }
        int cy = y + previewH + 8;
        String fmt = sel.format == null ? "?" : sel.format;
        String cat = sel.category != null && !sel.category.isBlank() ? sanitizeMarketText(sel.category) : "Uncategorised";
        String size = sel.sizeX != null && sel.sizeY != null && sel.sizeZ != null
                ? sel.sizeX + "×" + sel.sizeY + "×" + sel.sizeZ : "?";
        String blocks = sel.blockCount == null ? "?" : String.format(Locale.ROOT, "%,d", sel.blockCount);
        String author = sel.author != null && !sel.author.isBlank() ? sanitizeMarketText(sel.author) : "";
        cy = kvLine(ctx, x, cy, tr("buildprint.market.format"), fmt, tr("buildprint.market.category_row"), cat);
        cy = kvLine(ctx, x, cy, tr("buildprint.market.size"), size, tr("buildprint.market.blocks"), blocks);
        cy = statsLine(ctx, sel, x, cy, author, mouseX, mouseY);
        if (sel.tags != null && !sel.tags.isEmpty()) {
            cy += 3;
            cy = layoutTagChips(ctx, sel.tags, x, cy, w);
        }
        String desc = sanitizeMarketText(sel.description);
        if (!desc.isEmpty()) {
            // The description is capped at 400 characters plus an ellipsis before wrapping, and at
            // most 8 wrapped lines are laid out.
            if (desc.length() > MARKET_MAX_DESC_CHARS) desc = desc.substring(0, MARKET_MAX_DESC_CHARS) + "…";
            cy += 5;
            int shown = 0;
            for (FormattedCharSequence line : font.split(Component.literal(desc), w)) {
                if (shown++ >= MARKET_MAX_DESC_LINES) break;
                if (ctx != null) ctx.text(font, line, x, cy, COLOR_VALUE);
                cy += font.lineHeight + 1;
            }
        }
        return cy;
    }

    /** Wraps tag chips into rows within {@code w}; returns the y below the last row. */
    private int layoutTagChips(GuiGraphicsExtractor ctx, List<String> tags, int x, int y, int w) {
        int cx = x;
        int rowH = 14;
        int gap = 4;
        int shown = Math.min(tags.size(), MARKET_MAX_TAGS_SHOWN);
        for (int i = 0; i < shown; i++) {
            String t = chipLabel(tags.get(i));
            // Tags that sanitize to nothing are skipped but still count against the 6-tag cap. The
            // "+N" chip counts only tags past that cap.
            if (t.isEmpty()) continue;
            int tw = font.width(t) + 8;
            // A chip wraps only when it isn't first on its row. A chip wider than the whole row is
            // still placed, alone on its row, instead of wrapping forever.
            if (cx > x && cx + tw > x + w) {
                cx = x;
                y += rowH + gap;
            }
            if (ctx != null) {
                ctx.fill(cx, y, cx + tw, y + rowH, CHIP_BG);
                ctx.fill(cx, y, cx + tw, y + 1, CHIP_BORDER);
                ctx.text(font, t, cx + 4, y + 3, CHIP_TEXT);
            }
            cx += tw + gap;
        }
        // "+N" chip for the tags past the cap.
        if (tags.size() > shown) {
            String more = "+" + (tags.size() - shown);
            int tw = font.width(more) + 8;
            if (cx > x && cx + tw > x + w) {
                cx = x;
                y += rowH + gap;
            }
            if (ctx != null) {
                ctx.fill(cx, y, cx + tw, y + rowH, 0x33FFFFFF);
                ctx.text(font, more, cx + 4, y + 3, COLOR_DIM);
            }
        }
        // The result is the bottom of the last row, even when every tag was skipped.
        return y + rowH;
    }

    private static String chipLabel(String raw) {
        String t = sanitizeMarketText(raw);
        // This keeps 17 characters plus the ellipsis, so a label never exceeds 18 characters.
        return t.length() > MARKET_MAX_TAG_CHARS ? t.substring(0, MARKET_MAX_TAG_CHARS - 1) + "…" : t;
    }

    private static void warnOnceNoPreview(Listing sel) {
        // The flag is static, so this warns at most once per game session across all screens and
        // listings.
        if (WARNED_NO_PREVIEW.compareAndSet(false, true)) {
            Buildprint.LOGGER.warn("Buildprint: marketplace listing {} has no preview_url/preview_urls at all", sel.slug);
        }
    }

    private static String sanitizeMarketText(String s) {
        return MarketplaceText.sanitize(s);
    }

    /** A click inside a modal, for its own widgets alone: those of the pane under it are hidden. */
    private boolean clickModal(List<AbstractWidget> modal, MouseButtonEvent click, boolean doubled) {
        // A copy, since a button's action may rebuild the widgets.
        for (AbstractWidget w : List.copyOf(modal)) {
            if (w.mouseClicked(click, doubled)) {
                setFocused(w);
                return true;
            }
        }
        return false;
    }

    private <T extends AbstractWidget> T addModalWidget(T w) {
        addWidget(w);
        marketModalWidgets.add(w);
        return w;
    }

    /**
     * Account button whose label reflects the sign-in state. Clicking
     * starts sign-in when signed out and opens the centered modal, where
     * the user can follow progress, cancel, or sign out.
     */
    private Button accountButton(int x, int y, int w) {
        Component label = switch (MarketplaceAuth.state()) {
            case SIGNED_OUT -> Component.translatable("buildprint.account.signin");
            case LINKING    -> Component.translatable("buildprint.account.signing_in");
            // 40 px are reserved for the rest of the label around the name.
            case SIGNED_IN  -> Component.translatable("buildprint.account.signed_in_as",
                    trim(font, MarketplaceAuth.displayName(), w - 40));
        };
        return Button.builder(label, b -> {
                    // Kick off sign-in if we're not already mid-flow, then
                    // open the modal so the user can see what's happening.
                    if (MarketplaceAuth.state() == MarketplaceAuth.State.SIGNED_OUT) {
                        MarketplaceAuth.signIn();
                    }
                    accountModalOpen = true;
                    rebuildWidgets();
                })
                .tooltip(Tooltip.create(Component.translatable("buildprint.account.why")))
                .bounds(x, y, w, 20).build();
    }

    /**
     * Builds the centered account modal for the current account state,
     * sized to its body with the buttons pinned to the bottom.
     */
    private void initAccountModal() {
        int mw = Math.min(ACCOUNT_MODAL_W, width - 40);
        int innerW = mw - 24;
        int buttonsH = 44; // two stacked 20-px buttons + 4 px gap

        int bodyH = renderAccountBody(null, 0, 0, innerW);
        // The modal height is 12 + body + 8 + 44 + 12, capped at 40 px less than the screen
        // height.
        int mh = Math.min(height - 40, 12 + bodyH + 8 + buttonsH + 12);

        accountModalX = (width - mw) / 2;
        accountModalY = (height - mh) / 2;
        accountModalW = mw;
        accountModalH = mh;

        int innerX = accountModalX + 12;
        int y = accountModalY + accountModalH - 12 - buttonsH;

        switch (MarketplaceAuth.state()) {
            case SIGNED_IN -> {
                addAccountWidget(Button.builder(Component.translatable("buildprint.account.signout"),
                        b -> { MarketplaceAuth.signOut(); closeAccountModal(); })
                        .bounds(innerX, y, innerW, 20).build());
                addAccountWidget(Button.builder(Component.translatable("buildprint.account.close"),
                        b -> closeAccountModal())
                        .bounds(innerX, y + 24, innerW, 20).build());
            }
            case LINKING -> {
                Button open = Button.builder(Component.translatable("buildprint.account.open_page"),
                        b -> MarketplaceAuth.openVerificationPage(this))
                        .bounds(innerX, y, innerW, 20).build();
                // The page can't be opened until the sign-in flow supplies its verification URL.
                open.active = MarketplaceAuth.verificationUrl() != null;
                addAccountWidget(open);
                addAccountWidget(Button.builder(Component.translatable("buildprint.account.cancel"),
                        b -> { MarketplaceAuth.cancelSignIn(); closeAccountModal(); })
                        .bounds(innerX, y + 24, innerW, 20).build());
            }
            case SIGNED_OUT -> {
                addAccountWidget(Button.builder(Component.translatable("buildprint.account.signin"),
                        b -> { MarketplaceAuth.signIn(); rebuildWidgets(); })
                        .bounds(innerX, y, innerW, 20).build());
                addAccountWidget(Button.builder(Component.translatable("buildprint.account.close"),
                        b -> closeAccountModal())
                        .bounds(innerX, y + 24, innerW, 20).build());
            }
        }
    }

    private <T extends AbstractWidget> T addAccountWidget(T w) {
        addWidget(w);
        accountModalWidgets.add(w);
        return w;
    }

    private void closeAccountModal() {
        accountModalOpen = false;
        // Closing the modal leaves any sign-in in progress running.
        rebuildWidgets();
    }

    private void renderAccountModal(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        ctx.fill(0, 0, width, height, 0xAA000000);
        ctx.fill(accountModalX, accountModalY, accountModalX + accountModalW,
                accountModalY + accountModalH, 0xEE151517);
        drawFrame(ctx, accountModalX, accountModalY, accountModalW, accountModalH);

        renderAccountBody(ctx, accountModalX + 12, accountModalY + 12, accountModalW - 24);

        for (AbstractWidget w : accountModalWidgets) {
            w.extractRenderState(ctx, mouseX, mouseY, delta);
        }
    }

    /**
     * Paints the per-state body text + the sign-in code box when one is
     * active. Returns the total height consumed so the modal can size
     * itself and pin its buttons to the bottom.
     */
    private int renderAccountBody(GuiGraphicsExtractor ctx, int x, int y, int w) {
        int cy = y;
        String titleKey = MarketplaceAuth.state() == MarketplaceAuth.State.SIGNED_IN
                ? "buildprint.account.title_in" : "buildprint.account.title_out";
        cy = accountHeading(ctx, titleKey, x, cy, w);

        switch (MarketplaceAuth.state()) {
            case SIGNED_IN -> {
                AccountStore.Account account = MarketplaceAuth.account();
                cy = accountLines(ctx, MarketplaceAuth.displayName(), x, cy, w, 0xFFFFFFFF);
                if (account != null && account.email != null && !account.email.isBlank()) {
                    cy = accountLines(ctx, account.email, x, cy, w, COLOR_DIM);
                }
                cy += 4;
                cy = accountLines(ctx, tr("buildprint.account.signed_in_hint"), x, cy, w, COLOR_DIM);
            }
            case LINKING -> {
                String code = MarketplaceAuth.userCode();
                if (code == null) {
                    // No code received yet.
                    cy = accountLines(ctx, tr("buildprint.account.starting"), x, cy, w, COLOR_DIM);
                } else {
                    cy = accountLines(ctx, tr("buildprint.account.step1"), x, cy, w, COLOR_VALUE);
                    cy += 6;
                    cy = renderCodeBox(ctx, code, x, cy, w);
                    cy += 6;
                    cy = accountLines(ctx, tr("buildprint.account.step2"), x, cy, w, COLOR_VALUE);
                    cy += 2;
                    cy = accountLines(ctx, tr("buildprint.account.waiting"), x, cy, w, COLOR_DIM);
                }
            }
            case SIGNED_OUT -> {
                cy = accountLines(ctx, tr("buildprint.account.why"), x, cy, w, COLOR_VALUE);
            }
        }

        String error = MarketplaceAuth.errorKey();
        if (error != null) {
            cy += 4;
            cy = accountLines(ctx, tr(error), x, cy, w, 0xFFFF8080);
        }
        // The consumed height is returned, not the end y, so callers can size from any origin.
        return cy - y;
    }

    /**
     * Big centered sign-in code under a small label, on a framed panel
     * background.
     */
    private int renderCodeBox(GuiGraphicsExtractor ctx, String code, int x, int y, int w) {
        final float scale = 2.0f;
        int labelH = font.lineHeight;
        int codeH = Math.round(font.lineHeight * scale);
        // With a 9 px line height, the box is 6 + 9 + 4 + 18 + 7 = 44 px.
        int boxH = 6 + labelH + 4 + codeH + 7;
        if (ctx != null) {
            ctx.fill(x, y, x + w, y + boxH, 0x33FFFFFF);
            drawFrame(ctx, x, y, w, boxH);
            String label = tr("buildprint.account.code_label");
            ctx.text(font, label, x + w / 2 - font.width(label) / 2, y + 6, COLOR_LABEL);

            Component big = Component.literal(code).withStyle(ChatFormatting.BOLD);
            int codeW = Math.round(font.width(big) * scale);
            Matrix3x2fStack pose = ctx.pose();
            pose.pushMatrix();
            // Translating before scaling keeps the offset in unscaled pixels. The push/pop keeps
            // the 2× scale from leaking into later draws.
            pose.translate(x + (w - codeW) / 2f, y + 6 + labelH + 4);
            pose.scale(scale, scale);
            ctx.text(font, big.getVisualOrderText(), 0, 0, 0xFFFFFFFF);
            pose.popMatrix();
        }
        return y + boxH;
    }

    /** Bold section heading plus a subtle hairline; returns the next y. */
    private int accountHeading(GuiGraphicsExtractor ctx, String key, int x, int y, int w) {
        if (ctx != null) {
            ctx.text(font, Component.translatable(key).withStyle(ChatFormatting.BOLD).getVisualOrderText(),
                    x, y, 0xFFFFFFFF);
            ctx.fill(x, y + font.lineHeight + 3, x + w, y + font.lineHeight + 4, 0x44FFFFFF);
        }
        // Below the text this leaves 3 px, the 1 px hairline and 5 px of space.
        return y + font.lineHeight + 9;
    }


    /** Wraps a (possibly translated) string to {@code w} pixels and renders it in {@code color}. */
    private int accountLines(GuiGraphicsExtractor ctx, String text, int x, int y, int w, int color) {
        for (FormattedCharSequence line : font.split(Component.literal(text), w)) {
            if (ctx != null) ctx.text(font, line, x, y, color);
            y += font.lineHeight + 1;
        }
        return y;
    }

    void refresh() {
        rebuildWidgets();
    }

    /**
     * Hook the publish screen calls after a successful upload so the
     * marketplace grid can show the new listing without round-tripping the
     * server. Prepends rather than appends so the user sees their upload at
     * the front, and opens its detail modal.
     */
    void showPublishedListing(Listing published) {
        if (published == null) return;
        // A republished slug is removed first, so it appears once, at the front.
        marketItems.removeIf(l -> published.slug.equals(l.slug));
        marketItems.add(0, published);
        if (marketGrid != null) marketGrid.setItems(new ArrayList<>(marketItems));
        activePane = Pane.MARKETPLACE;
        marketDetailOpen = published;
        // Only the detail modal of the new listing should be showing.
        accountModalOpen = false;
        rebuildWidgets();
    }

    /**
     * Start-sync button, or — when this schematic already has a sync
     * session — share-invite + stop-sharing buttons.
     */
    private void addSyncButtons(LoadedSchematic sel, int x, int y, int w) {
        SyncManager.Connection shared = SyncManager.sessionFor(sel);
        if (shared == null) {
            Button start = Button.builder(Component.translatable("buildprint.sync.start_with"),
                            b -> Minecraft.getInstance().gui.setScreen(new SyncStartScreen(this, sel)))
                    .tooltip(Tooltip.create(Component.translatable(sel.sourcePath() == null
                            ? "buildprint.sync.needs_file.tip"
                            : "buildprint.sync.start_with.tip")))
                    .bounds(x, y, w, 20).build();
            // Sync needs a source file; the tooltip explains why the button is disabled.
            start.active = sel.sourcePath() != null;
            addDetail(start);
            return;
        }
        int half = (w - 4) / 2;
        addDetail(Button.builder(Component.translatable("buildprint.sync.share_invite"),
                        b -> Minecraft.getInstance().gui.setScreen(new SyncShareScreen(this, shared)))
                .tooltip(Tooltip.create(Component.translatable("buildprint.sync.share_invite.tip")))
                .bounds(x, y, half, 20).build());
        addDetail(Button.builder(Component.translatable("buildprint.sync.unshare_this"), b -> {
                    SyncManager.unshare(sel);
                    rebuildWidgets();
                })
                .tooltip(Tooltip.create(Component.translatable("buildprint.sync.unshare_this.tip")))
                .bounds(x + half + 4, y, w - half - 4, 20).build());
    }

    /** One-shot facets fetch when the pane opens. Populates real categories + per-row counts. */
    private void ensureMarketFacets() {
        if (marketFacetsRequested) return;
        marketFacetsRequested = true;
        // This is requested once per screen instance. A failed or empty reply leaves the flag set,
        // so it isn't retried while this screen lives.
        MarketplaceApi.facets().whenCompleteAsync((f, err) -> {
            if (f == null || f.categories == null) return;
            List<Facets.Facet> cats = new ArrayList<>();
            for (Facets.Facet fac : f.categories) {
                // Blank values are dropped because null marks the "All" row and blank can't serve
                // as a label.
                if (fac.value == null || fac.value.isBlank()) continue;
                cats.add(fac);
            }
            marketCategoryFacets = cats;
            // Refresh the list so the new category rows show right away.
            if (marketCategoryList != null) marketCategoryList.setItems(buildCategoryRows());
        }, Minecraft.getInstance()::execute);
    }

    /**
     * Issues the next page request for the active filter+search+sort. When
     * {@code reset} is true the offset and listings reset (sort, search or
     * category change) and a fresh first page is fetched. Otherwise the
     * next page is appended to {@link #marketItems}.
     */
    private void marketFetch(boolean reset) {
        if (reset) {
            marketOffset = 0;
            marketHasMore = true;
            marketItems.clear();
            if (marketGrid != null) marketGrid.setItems(marketItems);
            // A page still in flight belongs to the old query: its reply is dropped, and this
            // query's first page is asked for at once.
            marketQuery++;
            marketLoading = false;
        }
        if (marketLoading || !marketHasMore) return;
        marketLoading = true;
        marketError = null;
        final int query = marketQuery;
        // Pages are 24 listings; marketOffset advances by the number actually returned.
        MarketplaceApi.browse(marketSearchQuery, marketCategory, marketSort,
                        marketOffset, 24)
                .whenCompleteAsync((page, err) -> {
                    if (query != marketQuery) return;
                    marketLoading = false;
                    if (err == null && page != null) {
                        marketItems.addAll(page.items);
                        marketOffset += page.items.size();
                        marketTotal = page.total;
                        // An empty page ends paging even if the reported total says more remain,
                        // so a total that overcounts can't loop forever. For example, with a total
                        // of 50 and pages of 24, offsets go 24, 48, 50, and then paging stops.
                        marketHasMore = !page.items.isEmpty() && marketOffset < page.total;
                        // With no search and no category filter, the total
                        // is the marketplace's whole item count.
                        if ((marketSearchQuery == null || marketSearchQuery.isBlank())
                                && marketCategory == null) {
                            // The "All" count is only taken from an unfiltered, unsearched
                            // response. Filtered totals would understate it.
                            marketAllCount = page.total;
                            if (marketCategoryList != null) {
                                marketCategoryList.setItems(buildCategoryRows());
                            }
                        }
                        if (marketGrid != null) marketGrid.setItems(new ArrayList<>(marketItems));
                    } else {
                        marketError = Component.translatable("buildprint.market.error").getString();
                    }
                }, Minecraft.getInstance()::execute);
    }

    private void onMarketDownloadClicked(Listing item) {
        marketDownloadTo(item, null);
    }

    private void onMarketPlaceClicked(Listing item) {
        // Place downloads first and loads once the file is written. The pane switches to Loaded at
        // once, before the download finishes.
        marketDownloadTo(item, path -> {
            SchematicLoader.loadIntoWorld(path, this::onLoadedIntoWorld, this::showLoadError);
        });
        marketDetailOpen = null;
        activePane = Pane.LOADED;
        rebuildWidgets();
    }

    /**
     * Shared download path: writes the schematic into the library's
     * Marketplace folder, then optionally hands the saved file to
     * {@code then} (used by Place in world).
     */
    private void marketDownloadTo(Listing item, Consumer<Path> then) {
        marketActionStatus = Component.translatable("buildprint.market.downloading").getString();
        // The status stays for up to 200 ticks, about 10 s, and is replaced when the download
        // completes or fails.
        marketActionStatusTicks = 200;
        MarketplaceApi.download(item.slug).whenCompleteAsync((bytes, err) -> {
            if (err != null || bytes == null) {
                marketActionStatus = Component.translatable("buildprint.market.download_failed").getString();
                marketActionStatusTicks = 100;
                return;
            }
            try {
                Path dir = SchematicLibrary.rootDir().resolve("Marketplace");
                Files.createDirectories(dir);
                String ext = item.format != null && !item.format.isBlank() ? sanitizeFileName(item.format) : "litematic";
                // The base name is the title, falling back to the slug. The extension is the
                // listing format, falling back to "litematic".
                Path out = uniqueMarketPath(dir, sanitizeFileName(item.title != null && !item.title.isBlank() ? item.title : item.slug), ext);
                Files.write(out, bytes);
                marketActionStatus = Component.translatable("buildprint.market.downloaded").getString();
                marketActionStatusTicks = 60;
                // Refresh the listing so its counters are current.
                refreshOpenListing(item.slug);
                if (then != null) then.accept(out);
            } catch (IOException e) {
                Buildprint.LOGGER.warn("Buildprint: failed to save downloaded marketplace file", e);
                marketActionStatus = Component.translatable("buildprint.market.download_failed").getString();
                marketActionStatusTicks = 100;
            }
        }, Minecraft.getInstance()::execute);
    }

    /**
     * Replaces characters not allowed in Windows file names and trims
     * whitespace, so the result is safe to {@link Path#resolve}.
     */
    private static String sanitizeFileName(String s) {
        // Each of \ / : * ? " < > | becomes "_". For example, "a/b:c" becomes "a_b_c". A name left
        // empty after trimming becomes "schematic".
        String cleaned = s.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return cleaned.isEmpty() ? "schematic" : cleaned;
    }

    /** Returns a non-colliding path under {@code dir} (appending " (2)", " (3)", …). */
    private static Path uniqueMarketPath(Path dir, String base, String ext) {
        Path p = dir.resolve(base + "." + ext);
        int n = 2;
        // The suffix starts at 2. For example, if "House.litematic" exists, the next path is
        // "House (2).litematic", then "House (3).litematic".
        while (Files.exists(p)) {
            p = dir.resolve(base + " (" + n + ")." + ext);
            n++;
        }
        return p;
    }


    private void initLoaded() {
        loadedSearchBox = new EditBox(font, left, contentTop, listW, 18,
                Component.translatable("buildprint.loaded.search"));
        loadedSearchBox.setHint(Component.translatable("buildprint.loaded.search"));
        loadedSearchBox.setValue(loadedSearchQuery == null ? "" : loadedSearchQuery);
        loadedSearchBox.setResponder(s -> {
            loadedSearchQuery = s;
            loadedList.setSelectedIndex(-1);
            refreshLoaded();
            for (AbstractWidget w : detailWidgets) w.visible = false;
        });
        addRenderableWidget(loadedSearchBox);
        LoadedSchematic sel = loadedList.selected();
        if (sel == null) {
            // These are nulled so commitEdits, parseInt and autoButton updates skip boxes left
            // over from a previous selection.
            zBox = yBox = xBox = null;
            nameBox = null;
            autoButton = null;
            return;
        }
        // Focus the selected schematic in the view settings.
        ViewSettings.setFocused(sel.id());
        int y = contentTop;
        nameBox = new EditBox(font, detailX, y, detailW, 18, Component.translatable("buildprint.manage.name"));
        nameBox.setMaxLength(64);
        nameBox.setValue(SchematicLibrary.displayName(sel.displayName()));
        addDetail(nameBox);
        y += 24;

        Placement p = sel.placement();
        addDetail(caption(Component.translatable("buildprint.manage.position"), detailX, y));
        y += 11;
        int meW = 36;
        // The coordinate width leaves room for the 36 px auto-place button and three 4 px gaps.
        // For example, (194 − 36 − 12) / 3 = 48.
        int cw = (detailW - meW - 12) / 3;
        xBox = coordBox(detailX, y, cw, p.originX);
        yBox = coordBox(detailX + cw + 4, y, cw, p.originY);
        zBox = coordBox(detailX + (cw + 4) * 2, y, cw, p.originZ);
        // Each keystroke moves the placement live without saving. commitEdits saves it later.
        xBox.setResponder(s -> applyCoordsLive(sel));
        yBox.setResponder(s -> applyCoordsLive(sel));
        zBox.setResponder(s -> applyCoordsLive(sel));
        addDetail(xBox);
        addDetail(yBox);
        addDetail(zBox);
        // Coordinates, rotate, flip and auto-place are read-only while the
        // placement is locked.
        boolean placementLocked = p.isLocked();
        if (placementLocked) {
            xBox.setEditable(false);
            yBox.setEditable(false);
            zBox.setEditable(false);
        }

        autoJob = AutoAlignService.activeFor(sel.id());
        // This resumes watching a job started before this rebuild, so its spinner and outcome
        // banner continue.
        if (autoJob != null) autoWatching = true;
        autoButton = addDetail(Button.builder(autoButtonLabel(), b -> {
                    if (autoJob != null) cancelAutoPlace();
                    else autoPlace(sel);
                })
                .tooltip(Tooltip.create(Component.translatable("buildprint.manage.auto_place.tip")))
                .bounds(detailX + detailW - meW, y, meW, 18).build());
        y += 24;

        addDetail(caption(Component.translatable("buildprint.manage.orientation"), detailX, y));
        y += 11;
        int hw = detailW / 2 - 2;
        Button rotateBtn = addDetail(Button.builder(
                        Component.translatable("buildprint.manage.rotate_state", p.rotation.degrees()),
                        b -> { commitEdits(); PlacementTransform.rotateInPlace(sel, p.rotation.turned(1)); persistAndRebuild(); })
                .tooltip(Tooltip.create(Component.translatable(placementLocked
                        ? "buildprint.sync.locked.tip" : "buildprint.manage.rotate.tip")))
                .bounds(detailX, y, hw, 20).build());
        Button flipBtn = addDetail(Button.builder(
                        Component.translatable("buildprint.manage.flip_state", onOff(p.flipped)),
                        b -> { commitEdits(); p.toggleFlip(); persistAndRebuild(); })
                .tooltip(Tooltip.create(Component.translatable(placementLocked
                        ? "buildprint.sync.locked.tip" : "buildprint.manage.flip.tip")))
                .bounds(detailX + hw + 4, y, hw, 20).build());
        rotateBtn.active = !placementLocked;
        flipBtn.active = !placementLocked;
        if (autoButton != null) autoButton.active = !placementLocked;
        y += 24;

        addDetail(Button.builder(Component.translatable("buildprint.materials.view"),
                b -> Minecraft.getInstance().gui.setScreen(MaterialListScreen.forLoaded(this, sel))
        ).bounds(detailX, y, hw, 20).build());
        addDetail(Button.builder(Component.translatable("buildprint.manage.remove"), b -> {
            SchematicManager.remove(sel.id());
            // Clear the selection so the detail column empties after the rebuild.
            loadedList.setSelectedIndex(-1);
            persistAndRebuild();
        }).bounds(detailX + hw + 4, y, hw, 20).build());
        y += 24;

        addSyncButtons(sel, detailX, y, detailW);
        y += 24;

        addDetail(vbtn(Component.translatable("buildprint.manage.show", showLabel(sel.showFilter())),
                detailX, y, hw, sel::cycleShowFilter,
                Component.translatable("buildprint.manage.show.tip")));
        addDetail(vbtn(Component.translatable("buildprint.manage.layers", onOff(sel.sliceEnabled())),
                detailX + hw + 4, y, hw, sel::toggleSlice,
                Component.translatable("buildprint.manage.layers.tip")));
        y += 22;

        if (sel.sliceEnabled()) {
            // Stepper rows: [step][value][step].
            int stepW = 26;
            int midX = detailX + stepW + 2;
            int midW = detailW - 2 * (stepW + 2);
            addDetail(vbtn(Component.literal("▼"), detailX, y, stepW,
                    () -> sel.moveSliceLevel(-1),
                    Component.translatable("buildprint.manage.layer_down.tip")));
            addDetail(vbtn(Component.literal(floorText(sel)), midX, y, midW,
                    () -> snapSliceToPlayer(sel),
                    Component.translatable("buildprint.manage.layer.tip")));
            addDetail(vbtn(Component.literal("▲"), detailX + detailW - stepW, y, stepW,
                    () -> sel.moveSliceLevel(1),
                    Component.translatable("buildprint.manage.layer_up.tip")));
            y += 22;
            addDetail(vbtn(Component.literal("−"), detailX, y, stepW,
                    () -> sel.setSliceThickness(sel.sliceThickness() - 1),
                    Component.translatable("buildprint.manage.thickness.tip")));
            addDetail(vbtn(Component.literal(thicknessText(sel)), midX, y, midW,
                    () -> sel.setSliceThickness(1),
                    Component.translatable("buildprint.manage.thickness.tip")));
            addDetail(vbtn(Component.literal("+"), detailX + detailW - stepW, y, stepW,
                    () -> sel.setSliceThickness(sel.sliceThickness() + 1),
                    Component.translatable("buildprint.manage.thickness.tip")));
        }
        layOutDetailScroll();
    }

    // ---- Detail-column scrolling ----
    //
    // The Loaded/Local detail column holds a variable number of widgets that can
    // overflow the panel. Rather than letting them paint past the footer, the
    // column is scrolled: every detail widget is laid out relative to
    // {@link #contentTop} and offset by {@link #detailScroll}, then clipped to
    // the column. {@link #detailWidgets} tracks exactly the column's widgets so
    // scrolling can find and shift them.

    private final List<AbstractWidget> detailWidgets = new ArrayList<>();
    private int detailScroll;
    private int detailMaxScroll;
    private boolean detailDragging;
    private double detailGrabOffset;

    /** Registers a detail-column widget for input and scroll bookkeeping; the detail renderers draw it. */
    private <T extends AbstractWidget> T addDetail(T w) {
        addWidget(w);
        detailWidgets.add(w);
        return w;
    }

    /**
     * Shifts the detail widgets by the scroll offset and hides those whose
     * bottom edge falls outside the visible band.
     */
    private void layOutDetailScroll() {
        // Detail widgets must be created at their unscrolled positions, and this must run once,
        // after the last addDetail of a build. A second call in the same build would shift them
        // twice.
        int bottom = contentTop;
        for (AbstractWidget w : detailWidgets) {
            bottom = Math.max(bottom, w.getY() + w.getHeight());
        }
        // The scroll range is how far the lowest widget's bottom edge reaches past contentBottom.
        // For example, a bottom edge at contentBottom + 60 gives a range of 0..60.
        detailMaxScroll = Math.max(0, bottom - contentBottom);
        detailScroll = Math.max(0, Math.min(detailScroll, detailMaxScroll));
        for (AbstractWidget w : detailWidgets) {
            w.setY(w.getY() - detailScroll);
            int wBottom = w.getY() + w.getHeight();
            // Visibility is judged by the bottom edge only. A widget whose top is cut off stays
            // visible and input-active and is clipped by the scissor. One whose bottom falls below
            // the band is hidden and won't take clicks.
            w.visible = wBottom > contentTop && wBottom <= contentBottom;
        }
    }

    /** A loaded-view button that edits state and rebuilds, so the row updates in place. */
    private Button vbtn(Component label, int x, int y, int w, Runnable action, Component tip) {
        return Button.builder(label, b -> { commitEdits(); action.run(); rebuildWidgets(); })
                .tooltip(Tooltip.create(tip)).bounds(x, y, w, 20).build();
    }

    private static String onOff(boolean on) {
        return on ? "On" : "Off";
    }

    private static String showLabel(ShowFilter f) {
        return switch (f) {
            case TODO -> "Unbuilt";
            case MISTAKES -> "Wrong state";
            case EXTRA -> "Extra";
        };
    }

    /** "Layer 4 / 16" for a single layer; "Layer 4–6 / 16" for a thicker band. */
    private static String floorText(LoadedSchematic sel) {
        int lo = sel.visibleSliceLo() + 1;
        int hi = sel.visibleSliceHi() + 1;
        String cur = hi > lo ? lo + "–" + hi : Integer.toString(lo);
        // Slice indices are 0-based and shown 1-based. For example, lo 3 and hi 5 read "Layer 4–6
        // / 16".
        return "Layer " + cur + " / " + sel.sliceExtent();
    }

    /** "Showing 1 layer" / "Showing 5 layers". */
    private static String thicknessText(LoadedSchematic sel) {
        int t = sel.sliceThickness();
        return "Showing " + t + " layer" + (t == 1 ? "" : "s");
    }

    /** Slices at the player's block position along the schematic's chosen axis. */
    private void snapSliceToPlayer(LoadedSchematic sel) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        BlockPos pos = player.blockPosition();
        Placement p = sel.placement();
        // The level is the player's offset from the placement origin on the slice axis. For
        // example, player y 70 with origin y 64 gives level 6.
        int level = switch (sel.sliceAxis()) {
            case X -> pos.getX() - p.originX;
            case Y -> pos.getY() - p.originY;
            case Z -> pos.getZ() - p.originZ;
        };
        sel.setSliceEnabled(true);
        sel.setSliceLevel(level);
    }

    private StringWidget caption(Component text, int x, int y) {
        Component dim = text.copy().withStyle(ChatFormatting.GRAY);
        return new StringWidget(x, y, font.width(dim), 9, dim, font);
    }

    private EditBox coordBox(int x, int y, int w, int value) {
        EditBox box = new EditBox(font, x, y, w, 18, Component.literal("#"));
        // Eight characters fit values such as -9999999.
        box.setMaxLength(8);
        box.setValue(Integer.toString(value));
        return box;
    }

    // ---- Rendering ----

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // Detail, modal and account widgets are registered with addWidget, not
        // addRenderableWidget, so super does not draw them. The pane renderers below draw them
        // inside their own scissor or modal.
        super.extractRenderState(ctx, mouseX, mouseY, delta);

        if (settingsButton != null) {
            RowIcons.draw(ctx, RowIcons.GEAR,
                    settingsButton.getX() + (settingsButton.getWidth() - RowIcons.GEAR[0].length()) / 2,
                    settingsButton.getY() + (settingsButton.getHeight() - RowIcons.GEAR.length) / 2,
                    settingsButton.isHovered() ? 0xFFE6E8EA : COLOR_HEAD);
        }

        switch (activePane) {
            case LOCAL -> {
                localList.render(ctx, font, mouseX, mouseY);
                renderLocalDetail(ctx, mouseX, mouseY, delta);
            }
            case LOADED -> {
                loadedList.render(ctx, font, mouseX, mouseY);
                renderLoadedDetail(ctx, mouseX, mouseY, delta);
            }
            case MARKETPLACE -> {
                renderMarketSidebar(ctx, mouseX, mouseY);
                marketGrid.render(ctx, font, mouseX, mouseY);
                if (marketItems.isEmpty()) renderMarketEmptyHint(ctx);
                if (marketDetailOpen != null) renderMarketModal(ctx, mouseX, mouseY, delta);
                if (accountModalOpen) renderAccountModal(ctx, mouseX, mouseY, delta);
            }
        }

        // Status banner drawn last so it floats over whatever's behind it.
        if (loadError != null) drawLoadBanner(ctx);
        // Action-status line (downloading / downloaded / download_failed)
        // next to the Done button row.
        if (activePane == Pane.MARKETPLACE && marketDetailOpen == null && marketActionStatus != null) {
            drawMarketActionStatus(ctx);
        }
    }

    /**
     * Single-line status for Marketplace downloads, drawn left of the Done
     * button.
     */
    private void drawMarketActionStatus(GuiGraphicsExtractor ctx) {
        String s = marketActionStatus;
        int tw = font.width(s);
        // The status is right-aligned so it ends about 100 px left of the margin, clear of the
        // Done button.
        int bx = width - MARKET_MARGIN - tw - 100; // 100 ≈ Done button width + 10px gap
        int by = height - 30 - 4; // straddle the Done button row
        ctx.text(font, s, bx, by, COLOR_DIM);
    }

    private void renderMarketEmptyHint(GuiGraphicsExtractor ctx) {
        String key = marketLoading
                ? "buildprint.market.loading"
                : (marketError != null ? "buildprint.market.error" : "buildprint.market.empty");
        String s = Component.translatable(key).getString();
        int gridX = marketSidebarPanelX + marketSidebarPanelW + MARKET_GRID_GAP;
        int gridW = width - MARKET_MARGIN - gridX;
        int cx = gridX + gridW / 2;
        int cy = (contentTop + contentBottom) / 2;
        ctx.text(font, s, cx - font.width(s) / 2, cy, COLOR_DIM);
    }

    /**
     * Sidebar chrome: panel background and frame, the sort and category
     * labels at the positions computed in {@link #initMarketplace}, and the
     * category list.
     */
    private void renderMarketSidebar(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        int panelY = contentTop;
        int panelH = contentBottom - contentTop;
        ctx.fill(marketSidebarPanelX, panelY,
                marketSidebarPanelX + marketSidebarPanelW, panelY + panelH, 0x40000000);
        drawFrame(ctx, marketSidebarPanelX, panelY, marketSidebarPanelW, panelH);

        ctx.text(font, Component.translatable("buildprint.market.sort").getString(),
                MARKET_SIDEBAR_X, marketSortLabelY, COLOR_LABEL);
        ctx.text(font, Component.translatable("buildprint.market.category").getString(),
                MARKET_SIDEBAR_X, marketCategoryLabelY, COLOR_LABEL);

        marketCategoryList.render(ctx, font, mouseX, mouseY);
    }

    private EditBox loadedSearchBox;
    private String loadedSearchQuery = "";

    /** Draws the listing detail modal: scrim, pinned title, scrolling body and action buttons. */
    private void renderMarketModal(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        Listing sel = marketDetailOpen;
        // Full-screen scrim behind the modal.
        ctx.fill(0, 0, width, height, 0xAA000000);
        ctx.fill(marketModalX, marketModalY, marketModalX + marketModalW,
                marketModalY + marketModalH, 0xEE151517);
        drawFrame(ctx, marketModalX, marketModalY, marketModalW, marketModalH);

        int innerX = marketModalX + 12;
        int innerW = marketModalW - 24;
        // Pinned title always stays put — only the body scrolls.
        String title = sanitizeMarketText(sel.title != null && !sel.title.isBlank() ? sel.title : sel.slug);
        ctx.text(font, Component.literal(trim(font, title, innerW)).withStyle(ChatFormatting.BOLD).getVisualOrderText(),
                innerX, marketModalY + 12 - 1, COLOR_HEAD);
        // Hairline under the pinned header to demarcate it from the scrolling region.
        int dividerY = marketModalY + 12 + MARKET_MODAL_HEADER_H - 6;
        ctx.fill(innerX, dividerY, innerX + innerW, dividerY + 1, 0x33FFFFFF);

        int contentY = marketModalY + 12 + MARKET_MODAL_HEADER_H;
        ctx.enableScissor(innerX, contentY,
                innerX + innerW, contentY + marketModalViewportH);
        renderMarketModalBody(ctx, sel, innerX, contentY - marketModalScroll, innerW, mouseX, mouseY);
        ctx.disableScissor();

        // Slim scrollbar pinned to the modal's right gutter so the user
        // knows there's more text below the fold.
        if (marketModalMaxScroll > 0) {
            int barX = innerX + innerW - 2;
            // The thumb is proportional to viewport / (viewport + range), with a 16 px minimum.
            // For example, with 282 and 118: 282·282/400 = 198.
            int thumbH = Math.max(16, marketModalViewportH * marketModalViewportH / (marketModalViewportH + marketModalMaxScroll));
            int thumbY = contentY + (marketModalViewportH - thumbH) * marketModalScroll / marketModalMaxScroll;
            ctx.fill(barX, contentY, barX + 2, contentY + marketModalViewportH, 0x22FFFFFF);
            ctx.fill(barX, thumbY, barX + 2, thumbY + thumbH, 0x99FFFFFF);
        }

        for (AbstractWidget w : marketModalWidgets) {
            w.extractRenderState(ctx, mouseX, mouseY, delta);
        }
    }

    private void drawLoadBanner(GuiGraphicsExtractor ctx) {
        String s = loadError.getString();
        int fill = bannerGood ? 0xE61A401A : 0xE6401A1A;
        int edge = bannerGood ? 0xFF5AC85A : 0xFFC85A5A;
        int text = bannerGood ? 0xFFD5FFD5 : 0xFFFFD5D5;
        // The text width is capped at the screen width minus 40 px, and the banner adds 8 px
        // padding each side.
        int tw = Math.min(font.width(s), width - 40);
        int bw = tw + 16;
        int bx = width / 2 - bw / 2;
        int by = contentTop + 6;
        ctx.fill(bx, by, bx + bw, by + 18, fill);
        ctx.fill(bx, by, bx + bw, by + 1, edge);
        ctx.fill(bx, by + 17, bx + bw, by + 18, edge);
        ctx.text(font, s, width / 2 - tw / 2, by + 5, text);
    }

    private void renderLocalDetail(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        FileRow row = localList.selected();
        if (row == null || row.dir()) {
            String key = !localList.items().isEmpty() ? "buildprint.detail.select_hint"
                    : (searchQuery != null && !searchQuery.isBlank()) ? "buildprint.detail.empty_search"
                    : switch (localScope) {
                        case FOLDER -> "buildprint.detail.empty_local";
                        case RECENT -> "buildprint.detail.empty_recent";
                        case FAVORITES -> "buildprint.detail.empty_favorites";
                    };
            wrapText(ctx, Component.translatable(key).getString(), detailX, contentTop + 4, detailW, COLOR_DIM);
            return;
        }

        // The preview scrolls with the detail column and is clipped to it.
        previewY = contentTop + PREVIEW_INSET - detailScroll;
        ctx.enableScissor(detailX, contentTop, detailX + detailW, contentBottom);
        drawFrame(ctx, previewX - 2, previewY - 2, previewW + 4, previewH + 4);
        SchematicMetaCache.Meta meta = SchematicMetaCache.get(row.path());
        // Show the "too large to preview" notice instead of rendering a
        // schematic the preview renderer rejects.
        boolean previewTooLarge = meta.ready && !meta.error
                && SchematicPipRenderer.tooLargeToPreview(meta.blockCount);
        if (previewTooLarge) {
            int cx = previewX + previewW / 2;
            int cy = previewY + previewH / 2;
            int ty = cy - font.lineHeight;
            for (FormattedCharSequence line : font.split(
                    Component.translatable("buildprint.detail.preview_too_large"), previewW - 8)) {
                ctx.text(font, line, cx - font.width(line) / 2, ty, COLOR_DIM);
                ty += font.lineHeight + 2;
            }
        } else if (meta.ready && !meta.error
                && !SchematicGhostRenderer.previewComplete(SchematicPreview.currentSchematic())) {
            // The preview's block build is still incomplete.
            String g = Component.translatable("buildprint.detail.preview_generating").getString();
            ctx.text(font, g, previewX + previewW / 2 - font.width(g) / 2, previewY + previewH - font.lineHeight - 3, COLOR_DIM);
        }

        int y = previewY + previewH + 4;
        ctx.text(font, row.name(), detailX, y, COLOR_HEAD);
        y += 16;

        String fmt = SchematicLibrary.formatLabelFor(row.path().getFileName().toString()).orElse("Unknown");
        y = kv(ctx, "buildprint.detail.format", fmt, y);

        if (!meta.ready) {
            ctx.text(font, Component.translatable("buildprint.detail.reading").getString(), detailX, y + 2, COLOR_DIM);
        } else if (meta.error) {
            ctx.text(font, Component.translatable("buildprint.detail.unreadable").getString(), detailX, y + 2, COLOR_DIM);
        } else {
            y = kv(ctx, "buildprint.detail.size", meta.width + "×" + meta.height + "×" + meta.length, y);
            y = kv(ctx, "buildprint.detail.blocks", String.format(Locale.ROOT, "%,d", meta.blockCount), y);
            if (!meta.author.isBlank()) y = kv(ctx, "buildprint.detail.author", meta.author, y);
        }
        ctx.disableScissor();

        if (!previewTooLarge) {
            try {
                GuiRenderState state =
                        ((GuiGraphicsExtractorAccessor) ctx).buildprint$guiRenderState();
                // The picture-in-picture preview receives the column rectangle as its own clip,
                // because it is submitted outside the scissor calls above.
                state.addPicturesInPictureState(new SchematicPipState(
                        previewX, previewY, previewX + previewW, previewY + previewH,
                        detailX, contentTop, detailX + detailW, contentBottom,
                        SchematicPreview.currentSchematic(),
                        SchematicPreview.yaw(), SchematicPreview.pitch(), SchematicPreview.zoomLevel(),
                        SchematicPreview.panX(), SchematicPreview.panY()));
            } catch (Throwable t) {
                Buildprint.LOGGER.warn("Buildprint: PIP preview submit failed (mixin not applied?)", t);
            }
        }

        ctx.enableScissor(detailX, contentTop, detailX + detailW, contentBottom);
        for (AbstractWidget w : detailWidgets) {
            w.extractRenderState(ctx, mouseX, mouseY, delta);
        }
        ctx.disableScissor();
        drawDetailScrollbar(ctx);
    }

    /** Slim scrollbar for the detail column; no-op when the content fits. */
    private void drawDetailScrollbar(GuiGraphicsExtractor ctx) {
        if (detailMaxScroll <= 0) return;
        int trackH = contentBottom - contentTop;
        int barX = detailX + detailW - 2;
        // The thumb shrinks by the overflow, clamped to 24..trackH. For example, a 300 px track
        // with 60 px of overflow gives a 240 px thumb.
        int thumbH = Math.max(24, Math.min(trackH, trackH - detailMaxScroll));
        // The thumb travels over trackH − thumbH in proportion to detailScroll / detailMaxScroll.
        int thumbY = contentTop + Math.round((trackH - thumbH) * ((float) detailScroll / detailMaxScroll));
        ctx.fill(barX, contentTop, barX + 2, contentBottom, 0x22FFFFFF);
        ctx.fill(barX, thumbY, barX + 2, thumbY + thumbH, 0x99FFFFFF);
    }

    private void renderLoadedDetail(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        LoadedSchematic sel = loadedList.selected();
        if (sel == null) {
            String key = (loadedSearchQuery != null && !loadedSearchQuery.isBlank() && loadedList.items().isEmpty())
                    ? "buildprint.detail.empty_search"
                    : SchematicManager.count() == 0 ? "buildprint.detail.empty_loaded" : "buildprint.detail.select_hint";
            wrapText(ctx, Component.translatable(key).getString(), detailX, contentTop + 4, detailW, COLOR_DIM);
            return;
        }
        // Detail widgets are clipped to the column so scrolled content
        // can't leak above or below it.
        ctx.enableScissor(detailX, contentTop, detailX + detailW, contentBottom);
        for (AbstractWidget w : detailWidgets) {
            w.extractRenderState(ctx, mouseX, mouseY, delta);
        }
        ctx.disableScissor();
        drawDetailScrollbar(ctx);
    }

    private static String tr(String key) {
        return Component.translatable(key).getString();
    }

    /**
     * Renders "by author · ♥ likes · ⬇ downloads" on a single row and
     * returns the y for the next line. The author slot is omitted when
     * blank.
     */
    private int statsLine(GuiGraphicsExtractor ctx, Listing sel, int x, int y, String author, int mouseX, int mouseY) {
        int cx = x;
        String byLabel = tr("buildprint.market.by");
        if (author != null && !author.isEmpty()) {
            if (ctx != null) ctx.text(font, byLabel, cx, y, COLOR_LABEL);
            cx += font.width(byLabel) + 3;
            if (ctx != null) ctx.text(font, author, cx, y, CHIP_TEXT);
            cx += font.width(author) + 10;
        }
        String likes = String.format(Locale.ROOT, "%,d", sel.likes);
        // Heart doubles as the like toggle: a hover plate, color-coded
        // (red = you've liked it, amber = hover, grey = neutral, dim =
        // busy).
        int heartW = font.width("♥") + 3 + font.width(likes);
        // The hit box is [x, y, w, h], padded 2 px around the heart and count. It is stored only
        // on a real draw pass, so the measuring pass at (0, 0) never overwrites it.
        int[] box = new int[] { cx - 2, y - 2, heartW + 4, font.lineHeight + 3 };
        boolean liked = "like".equals(sel.myVote);
        // The body scrolls under a scissor. The heart counts as hovered only inside the visible
        // viewport, matching the click test in mouseClicked.
        boolean hovered = ctx != null && !marketVoteBusy
                && mouseX >= box[0] && mouseX < box[0] + box[2]
                && mouseY >= box[1] && mouseY < box[1] + box[3]
                // And only inside the modal body's visible viewport.
                && mouseY >= marketModalY + 12 + MARKET_MODAL_HEADER_H
                && mouseY < marketModalY + 12 + MARKET_MODAL_HEADER_H + marketModalViewportH;
        if (ctx != null) {
            if (hovered) ctx.fill(box[0], box[1], box[0] + box[2], box[1] + box[3], 0x22FFFFFF);
            int heartColor = marketVoteBusy ? COLOR_DIM
                    : liked ? 0xFFFF6B6B
                    : hovered ? 0xFFFFB3B3
                    : COLOR_LABEL;
            ctx.text(font, "♥", cx, y, heartColor);
            ctx.text(font, likes, cx + font.width("♥") + 3, y, liked ? 0xFFFFD5D5 : CHIP_TEXT);
            likeHitbox = box;
        }
        cx += heartW + 10;
        String downloads = String.format(Locale.ROOT, "%,d", sel.downloads);
        if (ctx != null) {
            ctx.text(font, "⬇", cx, y, COLOR_LABEL);
            ctx.text(font, downloads, cx + font.width("⬇") + 3, y, CHIP_TEXT);
        }
        return y + font.lineHeight + 3;
    }

    /**
     * Renders a row of {@code label value} pairs separated by a wider
     * gap. Pairs with empty values are skipped.
     */
    private int kvLine(GuiGraphicsExtractor ctx, int x, int y, String... labelsAndValues) {
        int cx = x;
        for (int i = 0; i + 1 < labelsAndValues.length; i += 2) {
            String label = labelsAndValues[i];
            String value = labelsAndValues[i + 1];
            // Pairs with an empty value are skipped. An odd trailing argument is ignored.
            if (value == null || value.isEmpty()) continue;
            if (ctx != null) ctx.text(font, label, cx, y, COLOR_LABEL);
            cx += font.width(label) + 3;
            if (ctx != null) ctx.text(font, value, cx, y, CHIP_TEXT);
            cx += font.width(value) + 10;
        }
        return y + font.lineHeight + 3;
    }

    private int kv(GuiGraphicsExtractor ctx, String labelKey, String value, int y) {
        return kv(ctx, labelKey, value, detailX, y);
    }

    private int kv(GuiGraphicsExtractor ctx, String labelKey, String value, int x, int y) {
        String label = Component.translatable(labelKey).getString();
        ctx.text(font, label, x, y, COLOR_LABEL);
        ctx.text(font, value, x + font.width(label) + 4, y, COLOR_VALUE);
        return y + font.lineHeight + 3;
    }

    private static String trim(Font font, String s, int maxWidth) {
        // Characters are removed one at a time until text plus "…" fits. If nothing fits, only "…"
        // remains.
        if (font.width(s) <= maxWidth) return s;
        String ellipsis = "…";
        while (!s.isEmpty() && font.width(s + ellipsis) > maxWidth) s = s.substring(0, s.length() - 1);
        return s + ellipsis;
    }

    private void drawFrame(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        // The frame is a 1 px dark outer edge with a 1 px light inner edge.
        int dark = 0xFF202327, light = 0xFF565C66;
        ctx.fill(x, y, x + w, y + 1, dark);
        ctx.fill(x, y + h - 1, x + w, y + h, dark);
        ctx.fill(x, y, x + 1, y + h, dark);
        ctx.fill(x + w - 1, y, x + w, y + h, dark);
        ctx.fill(x + 1, y + 1, x + w - 1, y + 2, light);
        ctx.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, light);
        ctx.fill(x + 1, y + 1, x + 2, y + h - 1, light);
        ctx.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, light);
    }

    private void wrapText(GuiGraphicsExtractor ctx, String text, int x, int y, int w, int color) {
        for (FormattedCharSequence line : font.split(Component.literal(text), w)) {
            ctx.text(font, line, x, y, color);
            y += font.lineHeight + 1;
        }
    }

    // ---- Interaction ----

    /**
     * Open modals take left clicks first: clicks outside dismiss them,
     * clicks inside go to their widgets. Otherwise left clicks go to the
     * scrollbars, lists and grid of the active pane before falling back to
     * the default handling.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // The account modal is checked first because it is drawn above the detail modal.
        if (activePane == Pane.MARKETPLACE && accountModalOpen && click.button() == Keys.MOUSE_BUTTON_LEFT) {
            // Click outside the modal rectangle dismisses it. Inside-modal
            // clicks go to the modal's widgets only.
            if (click.x() < accountModalX || click.x() >= accountModalX + accountModalW
                    || click.y() < accountModalY || click.y() >= accountModalY + accountModalH) {
                closeAccountModal();
                return true;
            }
            return clickModal(accountModalWidgets, click, doubled);
        }
        // Marketplace detail modal owns input: clicks outside dismiss; clicks
        // inside fall through to the modal's widgets, never to the grid under it.
        if (activePane == Pane.MARKETPLACE && marketDetailOpen != null && click.button() == Keys.MOUSE_BUTTON_LEFT) {
            if (!isInMarketModal(click.x(), click.y())) {
                marketDetailOpen = null;
                rebuildWidgets();
                return true;
            }
            // Like button is painted by renderMarketModalBody but is not a
            // registered widget, so dispatch its click by hand.
            if (likeHitbox != null && !marketVoteBusy
                    && click.x() >= likeHitbox[0] && click.x() < likeHitbox[0] + likeHitbox[2]
                    && click.y() >= likeHitbox[1] && click.y() < likeHitbox[1] + likeHitbox[3]
                    && click.y() >= marketModalY + 12 + MARKET_MODAL_HEADER_H
                    && click.y() < marketModalY + 12 + MARKET_MODAL_HEADER_H + marketModalViewportH) {
                onLikeClicked(marketDetailOpen);
                return true;
            }
            return clickModal(marketModalWidgets, click, doubled);
        }
        if (click.button() == Keys.MOUSE_BUTTON_LEFT) {
            // Scrollbar drag must start before anything else so a click on the
            // thumb (or the track) doesn't also begin a widget press.
            if ((activePane == Pane.LOADED || activePane == Pane.LOCAL)
                    && startDetailScrollDrag(click.x(), click.y())) return true;
            if (activePane == Pane.LOCAL && localList.startScrollDrag(click.x(), click.y())) return true;
            if (activePane == Pane.LOADED && loadedList.startScrollDrag(click.x(), click.y())) return true;
            if (activePane == Pane.MARKETPLACE && marketCategoryList.startScrollDrag(click.x(), click.y())) return true;
            if (activePane == Pane.MARKETPLACE && marketGrid.startScrollDrag(click.x(), click.y())) return true;

            if (activePane == Pane.MARKETPLACE && marketCategoryList.isInside(click.x(), click.y())) {
                int idx = marketCategoryList.clickedRow(click.x(), click.y());
                if (idx >= 0) {
                    // The row is read back through selected() after clickedRow. Clicking the
                    // already selected row fetches again.
                    marketCategory = marketCategoryList.selected().value();
                    marketFetch(true);
                }
                // Clicks in the category list are consumed even when they hit no row.
                return true;
            }
            if (activePane == Pane.MARKETPLACE && marketGrid.isInside(click.x(), click.y())) {
                // The grid resolves the clicked card; the modal opens at once
                // with the data we already have.
                Listing clicked = marketGrid.clickedCard(click.x(), click.y());
                if (clicked != null) {
                    marketDetailOpen = clicked;
                    // Background-refresh the listing so the modal's like count
                    // and vote state are current.
                    refreshOpenListing(clicked.slug);
                    rebuildWidgets();
                }
                return true;
            }
            if (activePane == Pane.LOCAL && localList.isInside(click.x(), click.y())) {
                // Icon clicks (favorite star) are handled before row selection.
                if (localList.handleIconClick(click.x(), click.y())) {
                    localList.setItems(recomputeLocalRows());
                    updateLocalDetailVisibility();
                    if (localList.selected() == null) { SchematicPreview.hide(); currentPreviewPath = null; }
                    return true;
                }
                int idx = localList.clickedRow(click.x(), click.y());
                FileRow row = localList.selected();
                // clickedRow has already selected the row. A folder row is turned into navigation
                // with the selection cleared.
                if (idx >= 0 && row != null && row.dir()) {
                    // Directory row: descend instead of selecting.
                    localDir = row.path();
                    localScope = LocalScope.FOLDER;
                    localList.setSelectedIndex(-1);
                    rebuildWidgets();
                } else if (idx >= 0 && doubled) {
                    loadSelectedLocal();
                } else {
                    rebuildWidgets();
                }
                return true;
            }
            if (activePane == Pane.LOADED && loadedList.isInside(click.x(), click.y())) {
                if (loadedList.handleIconClick(click.x(), click.y())) {
                    rebuildWidgets();
                    return true;
                }
                // Commit before the selection changes, while the boxes still hold the previous
                // schematic's values.
                commitEdits();
                loadedList.clickedRow(click.x(), click.y());
                rebuildWidgets();
                return true;
            }
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
        // Drags follow whichever scrollbar is dragging, not the cursor position, so leaving the
        // bar keeps scrolling until release.
        if (detailDragging) { detailScrollTo(click.y()); return true; }
        if (localList.isDraggingScroll()) { localList.scrollDragTo(click.y()); return true; }
        if (loadedList.isDraggingScroll()) { loadedList.scrollDragTo(click.y()); return true; }
        if (marketCategoryList.isDraggingScroll()) { marketCategoryList.scrollDragTo(click.y()); return true; }
        if (marketGrid.isDraggingScroll()) { marketGrid.scrollDragTo(click.y()); return true; }
        if (activePane == Pane.LOCAL && inPreview(click.x(), click.y())) {
            if ((click.modifiers() & Keys.MOD_SHIFT) != 0) {
                SchematicPreview.pan(dx, dy);
            } else {
                // Orbit uses 0.7 of the drag distance; shift-drag pans instead.
                SchematicPreview.orbit(dx * 0.7, dy * 0.7);
            }
            return true;
        }
        return super.mouseDragged(click, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        detailDragging = false;
        localList.endScrollDrag();
        loadedList.endScrollDrag();
        marketCategoryList.endScrollDrag();
        marketGrid.endScrollDrag();
        return super.mouseReleased(event);
    }

    private boolean isInMarketModal(double mx, double my) {
        return mx >= marketModalX && mx < marketModalX + marketModalW
                && my >= marketModalY && my < marketModalY + marketModalH;
    }

    /** @return [thumbY, thumbHeight] for the detail scrollbar, or null when there is nothing to scroll. */
    private int[] detailThumb() {
        if (detailMaxScroll <= 0) return null;
        int trackH = contentBottom - contentTop;
        // This must match the thumb math in drawDetailScrollbar, or drags would grab a different
        // rectangle than the one drawn.
        int thumbH = Math.max(24, Math.min(trackH, trackH - detailMaxScroll));
        int thumbY = contentTop + Math.round((trackH - thumbH) * ((float) detailScroll / detailMaxScroll));
        return new int[]{thumbY, thumbH};
    }

    /** Begin a scrollbar drag when the press lands on the detail column's gutter. */
    private boolean startDetailScrollDrag(double mx, double my) {
        int[] t = detailThumb();
        if (t == null) return false;
        int barX = detailX + detailW - 2;
        // The grab zone runs from 2 px left of the 2 px bar to 1 px past the column edge, so it is
        // 5 px wide.
        if (mx < barX - 2 || mx >= detailX + detailW + 1
                || my < contentTop || my >= contentBottom) return false;
        if (my >= t[0] && my < t[0] + t[1]) {
            detailGrabOffset = my - t[0];   // grabbed the thumb: keep the grab point
        } else {
            detailGrabOffset = t[1] / 2.0;  // click on the track: centre the thumb there
            detailScrollTo(my);
        }
        detailDragging = true;
        return true;
    }

    /** Maps a cursor y onto a detail-scroll value and relayouts when it changes. */
    private void detailScrollTo(double my) {
        int trackH = contentBottom - contentTop;
        int thumbH = Math.max(24, Math.min(trackH, trackH - detailMaxScroll));
        int travel = trackH - thumbH;
        int old = detailScroll;
        // The cursor maps linearly onto the scroll range. For example, with travel 60 and
        // detailMaxScroll 60, a thumb top 30 px below contentTop gives a scroll of 30.
        detailScroll = travel <= 0 ? 0
                : Math.max(0, Math.min(detailMaxScroll,
                Math.round(((float) ((my - detailGrabOffset - contentTop) / travel)) * detailMaxScroll)));
        // A rebuild is needed because scrolling is applied only when widgets are laid out in
        // layOutDetailScroll.
        if (detailScroll != old) rebuildWidgets();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double hAmt, double vAmt) {
        if (activePane == Pane.LOCAL && inPreview(mouseX, mouseY)) { SchematicPreview.zoom(vAmt); return true; }
        // Detail-column content that overflowed its box scrolls here. The
        // preview handles the wheel itself above.
        boolean inDetailColumn = mouseX >= detailX && mouseX < detailX + detailW
                && mouseY >= contentTop && mouseY < contentBottom;
        if ((activePane == Pane.LOADED || activePane == Pane.LOCAL) && detailMaxScroll > 0 && inDetailColumn) {
            int old = detailScroll;
            // Each wheel notch scrolls 16 px.
            detailScroll = Math.max(0, Math.min(detailMaxScroll, detailScroll - (int) (vAmt * 16)));
            if (detailScroll != old) rebuildWidgets();
            return true;
        }
        // Marketplace scroll: when a detail modal is open the wheel drives
        // the modal's own content. Otherwise the wheel goes to the grid (or
        // sidebar list) under the cursor.
        if (activePane == Pane.MARKETPLACE && marketDetailOpen != null) {
            if (marketModalMaxScroll > 0) {
                // Modal scrolling needs no rebuild: the body is drawn from marketModalScroll each
                // frame, and the buttons sit outside the scrolled area.
                marketModalScroll = Math.max(0, Math.min(marketModalMaxScroll, marketModalScroll - (int) (vAmt * 16)));
            }
            // The wheel is consumed even when the modal can't scroll, so the grid underneath never
            // moves.
            return true;
        }
        if (activePane == Pane.MARKETPLACE) {
            if (marketCategoryList.isInside(mouseX, mouseY) && marketCategoryList.scrollBy(vAmt)) return true;
            if (marketGrid.isInside(mouseX, mouseY)) {
                boolean moved = marketGrid.scrollBy(vAmt);
                // The next page is requested when the grid is near its bottom, even if this wheel
                // step didn't move it. Scrolling at the end of a short grid still loads more.
                if (marketGrid.nearBottom() && marketHasMore && !marketLoading) marketFetch(false);
                if (moved) return true;
            }
        }
        ScrollList<?> list = activePane == Pane.LOCAL ? localList : activePane == Pane.LOADED ? loadedList : null;
        if (list != null && list.isInside(mouseX, mouseY) && list.scrollBy(vAmt)) return true;
        return super.mouseScrolled(mouseX, mouseY, hAmt, vAmt);
    }

    private boolean inPreview(double mx, double my) {
        return localList != null && localList.selected() != null
                && mx >= previewX && mx < previewX + previewW && my >= previewY && my < previewY + previewH;
    }

    private void requestPreview(Path path) {
        // Rebuilds call initLocal repeatedly. Without this check every rebuild would reset the
        // view and decode the same file again.
        if (path.equals(currentPreviewPath)) return;
        currentPreviewPath = path;
        SchematicPreview.resetView();
        // The last file's schematic goes at once, so Publish waits for this file's and an
        // unreadable file leaves none.
        SchematicPreview.show(null);
        // Decoding runs off the render thread so large files don't stall the UI. As a daemon
        // thread it never keeps the game process alive at exit.
        Thread t = new Thread(() -> {
            try {
                Schematic s = SchematicFormatRegistry.read(path);
                // A result is shown only if its file is still the requested one. A slow decode
                // that finishes after the selection moved on is dropped.
                if (path.equals(currentPreviewPath)) SchematicPreview.show(s);
            } catch (Exception ignored) { /* unreadable — no preview */ }
        }, "buildprint-preview-decode");
        t.setDaemon(true);
        t.start();
    }

    private void selectPane(Pane pane) {
        commitEdits();
        activePane = pane;
        rebuildWidgets();
    }

    private void loadSelectedLocal() {
        FileRow row = localList.selected();
        if (row == null || row.dir()) return;
        SchematicLoader.loadIntoWorld(row.path(), this::onLoadedIntoWorld, this::showLoadError);
        // Loading finishes through onLoadedIntoWorld, which selects the new entry in the Loaded
        // list.
        activePane = Pane.LOADED;
        rebuildWidgets();
    }

    /** Opens the native file picker and loads the chosen schematic into the world. */
    private void openFilePicker() {
        SchematicLibrary.ensureRootExists();
        NativeFileDialog.openSchematic(SchematicLibrary.rootDir(),
                p -> SchematicLoader.loadIntoWorld(p, this::onLoadedIntoWorld, this::showLoadError));
        activePane = Pane.LOADED;
        rebuildWidgets();
    }


    /** Error report: shows the banner in the red (failure) style. */
    private void showLoadError(Component msg) {
        showBanner(msg, false);
    }

    /** Shows an in-game status banner for a few seconds (red error or green success). */
    private void showBanner(Component msg, boolean good) {
        loadError = msg;
        bannerGood = good;
        loadErrorTicks = 140;
    }

    private void onLoadedIntoWorld(LoadedSchematic ls) {
        // refreshLoaded selects this id during the rebuild.
        pendingSelectLoadedId = ls.id();
        rebuildWidgets();
    }

    private void commitEdits() {
        if (loadedList == null) return;
        LoadedSchematic sel = loadedList.selected();
        if (sel == null) return;
        // A blank name leaves the current name unchanged; others are stored trimmed.
        if (nameBox != null && !nameBox.getValue().isBlank()) sel.setDisplayName(nameBox.getValue().trim());
        Placement p = sel.placement();
        // A box that doesn't parse keeps that axis at its current value.
        p.setOrigin(parseInt(xBox, p.originX), parseInt(yBox, p.originY), parseInt(zBox, p.originZ));
        PlacementPersistence.saveCurrent();
    }

    private void applyCoordsLive(LoadedSchematic sel) {
        Placement p = sel.placement();
        p.setOrigin(parseInt(xBox, p.originX), parseInt(yBox, p.originY), parseInt(zBox, p.originZ));
    }

    private void autoPlace(LoadedSchematic sel) {
        commitEdits();
        autoJob = AutoAlignService.start(sel);
        // start may return null, in which case nothing is watched.
        autoWatching = autoJob != null;
        if (autoButton != null) autoButton.setMessage(autoButtonLabel());
    }

    private void cancelAutoPlace() {
        AutoAlignService.cancel();
        autoJob = null;
        autoWatching = false;
        rebuildWidgets();
    }

    /** Watches an in-flight {@link AutoAlignJob}: animates the spinner and surfaces the outcome banner. */
    private void tickAutoPlace() {
        if (!autoWatching) return;
        AutoAlignJob job = AutoAlignService.current();
        if (job == null) { autoWatching = false; return; } // cancelled
        if (!job.phase().finished()) {
            autoJob = job;
            if (autoButton != null) autoButton.setMessage(autoButtonLabel());
            return;
        }
        // The job finished: stop watching before the rebuild, and report its
        // outcome only if this screen is the one that claims it.
        autoWatching = false;
        autoJob = null;
        if (job.claimOutcome()) {
            Component outcome = job.outcomeMessage(false);
            if (outcome != null) showBanner(outcome, job.outcomeGood());
        }
        rebuildWidgets();
    }

    private Component autoButtonLabel() {
        if (autoJob != null && !autoJob.phase().finished()) {
            // The spinner advances a frame every 120 ms. For example, 1250 ms gives 1250 / 120 =
            // 10, and 10 % 10 = frame 0.
            return Component.literal(SPINNER[(int) (Util.getMillis() / 120 % SPINNER.length)]
                    + " " + autoJob.percent() + "%");
        }
        return Component.translatable("buildprint.manage.auto_place");
    }

    private void persistAndRebuild() {
        PlacementPersistence.saveCurrent();
        rebuildWidgets();
    }

    // ---- Data ----

    private void refreshLoaded() {
        // Stable order by id so the list doesn't shuffle.
        List<LoadedSchematic> list = SchematicManager.snapshot();
        list.sort(Comparator.comparingInt(LoadedSchematic::id));

        // Keep only schematics whose display name matches the search.
        String q = loadedSearchQuery == null ? "" : loadedSearchQuery.trim().toLowerCase(Locale.ROOT);
        if (!q.isEmpty()) {
            list.removeIf(ls -> !SchematicLibrary
                    .displayName(ls.displayName())
                    .toLowerCase(Locale.ROOT).contains(q));
        }

        loadedList.setItems(list);

        // The pending id is consumed even if no row matches, for example when a search hides it.
        if (pendingSelectLoadedId != -1) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).id() == pendingSelectLoadedId) {
                    loadedList.setSelectedIndex(i);
                    break;
                }
            }
            pendingSelectLoadedId = -1;
        }
    }

    /** Current Local content: the search index when searching, else the scope view. */
    private List<FileRow> recomputeLocalRows() {
        String q = searchQuery == null ? "" : searchQuery.trim().toLowerCase(Locale.ROOT);
        if (!q.isEmpty()) return searchRows(q);
        return switch (localScope) {
            case FOLDER -> folderRows(localDir);
            case RECENT -> pathsToRows(SchematicHistory.recentPaths());
            case FAVORITES -> pathsToRows(SchematicHistory.favoritePaths());
        };
    }

    /** One directory level: child folders (with schematic counts) then files. */
    private List<FileRow> folderRows(Path dir) {
        List<FileRow> rows = new ArrayList<>();
        Path root = SchematicLibrary.rootDir();
        // A missing folder yields an empty list.
        if (dir == null) dir = root;
        if (!Files.isDirectory(dir)) return rows;
        // ".." is offered only below the library root, never above it.
        if (!dir.equals(root) && dir.getParent() != null && dir.startsWith(root)) {
            rows.add(FileRow.up(dir.getParent()));
        }
        List<FileRow> dirs = new ArrayList<>();
        List<FileRow> files = new ArrayList<>();
        try (Stream<Path> list = Files.list(dir)) {
            list.forEach(p -> {
                if (Files.isDirectory(p)) {
                    dirs.add(FileRow.dir(p, p.getFileName().toString(), folderCountLabel(p)));
                } else if (SchematicLibrary.formatLabelFor(p.getFileName().toString()).isPresent()) {
                    files.add(FileRow.file(p, stripExtension(p.getFileName().toString()), relativeDate(p)));
                }
            });
        } catch (IOException ignored) { /* empty */ }
        // Names sort case-insensitively, with folders before files.
        Comparator<FileRow> byName = Comparator.comparing(r -> r.name().toLowerCase(Locale.ROOT));
        dirs.sort(byName);
        files.sort(byName);
        rows.addAll(dirs);
        rows.addAll(files);
        return rows;
    }

    /**
     * Whole-library name search — depth-capped and match-limited so a huge
     * library can't stall the row rebuild.
     */
    private List<FileRow> searchRows(String q) {
        List<FileRow> rows = new ArrayList<>();
        Path root = SchematicLibrary.rootDir();
        if (!Files.isDirectory(root)) return rows;
        // Depth is capped at 8. The limit applies after sorting, so the 200 results are the first
        // 200 by name.
        try (Stream<Path> walk = Files.walk(root, 8)) {
            walk.filter(Files::isRegularFile)
                    .filter(p -> SchematicLibrary.formatLabelFor(p.getFileName().toString()).isPresent())
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).contains(q))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .limit(200)
                    .forEach(p -> rows.add(FileRow.file(p, stripExtension(p.getFileName().toString()), relativeDate(p))));
        } catch (IOException | UncheckedIOException ignored) { /* an unreadable folder gives no results */ }
        return rows;
    }

    private List<FileRow> pathsToRows(List<Path> paths) {
        List<FileRow> rows = new ArrayList<>();
        for (Path p : paths) {
            rows.add(FileRow.file(p, stripExtension(p.getFileName().toString()), relativeDate(p)));
        }
        return rows;
    }

    private static String folderCountLabel(Path dir) {
        // Capped recursive count so empty folders read as plain (no number),
        // populated ones show how many schematics sit beneath them.
        long n;
        // Every folder row walks its subtree up to 8 levels, so listing a folder costs one walk
        // per child folder.
        try (Stream<Path> walk = Files.walk(dir, 8)) {
            n = walk.filter(Files::isRegularFile)
                    .filter(p -> SchematicLibrary.formatLabelFor(p.getFileName().toString()).isPresent())
                    .count();
        } catch (IOException | UncheckedIOException e) {
            return "";
        }
        return n == 0 ? "" : Long.toString(n);
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names that only start with a dot whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Relative "3d ago" / date caption shown under each Local row. */
    private static String relativeDate(Path p) {
        try {
            long ms = Files.getLastModifiedTime(p).toMillis();
            Instant then = Instant.ofEpochMilli(ms);
            // toDays truncates. For example, 13 days is "1w ago" and 27 is "3w ago", while 28 or
            // more shows the local date. A future modified time counts as "today".
            long days = Duration.between(then, Instant.now()).toDays();
            if (days <= 0) return "today";
            if (days == 1) return "yesterday";
            if (days < 7) return days + "d ago";
            if (days < 28) return (days / 7) + "w ago";
            LocalDate d = LocalDate.ofInstant(then, ZoneId.systemDefault());
            return d.toString();
        } catch (IOException e) {
            return "";
        }
    }

    private static int parseInt(EditBox box, int fallback) {
        if (box == null) return fallback;
        try {
            // Surrounding spaces are ignored, and a leading + or - sign is accepted.
            return Integer.parseInt(box.getValue().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---- Keyboard ----

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Esc inside a Marketplace modal closes the modal first; only a
        // second Esc dismisses the panel.
        if (event.key() == Keys.KEY_ESCAPE && activePane == Pane.MARKETPLACE) {
            if (accountModalOpen) {
                closeAccountModal();
                return true;
            }
            if (marketDetailOpen != null) {
                marketDetailOpen = null;
                rebuildWidgets();
                return true;
            }
        }
        return super.keyPressed(event);
    }

    // ---- Lifecycle ----

    @Override
    public void onClose() {
        // Pending name and coordinate edits are saved before leaving.
        commitEdits();
        // The preview only lives on the Local tab; drop it with the menu
        // regardless of which tab is last.
        SchematicPreview.hide();
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public void removed() {
        super.removed();
        // This unhooks the listeners init registered, so sign-in or sync changes stop rebuilding a
        // screen that is gone.
        MarketplaceAuth.setChangeListener(null);
        SyncManager.setChangeListener(null);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the panel is open.
        return false;
    }
}
