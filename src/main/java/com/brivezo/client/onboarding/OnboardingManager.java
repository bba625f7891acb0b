package com.brivezo.client.onboarding;

import com.brivezo.client.BuildprintClient;
import com.brivezo.client.edit.EditorController;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.migration.MigrationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;

/**
 * Gates and builds the one-time onboarding tutorial. Whether it has been completed is tracked by a
 * persistent config flag.
 */
public final class OnboardingManager {

    private OnboardingManager() {}

    /** True until onboarding has been completed (persistent config flag). */
    public static boolean shouldShow() {
        return !ConfigManager.get().onboardingComplete;
    }

    /** Marks onboarding done. Saves the config only when something actually changed. */
    public static void markComplete() {
        BuildprintConfig cfg = ConfigManager.get();
        // Tracks whether either flag flipped, so a repeat call with both flags already set skips
        // the save.
        boolean changed = false;
        if (!cfg.onboardingComplete) {
            cfg.onboardingComplete = true;
            changed = true;
        }
        // Finishing onboarding also counts as having shown the migration prompt.
        if (!cfg.migrationPromptShown) {
            cfg.migrationPromptShown = true;
            changed = true;
        }
        if (changed) ConfigManager.save();
    }

    /**
     * The deck, in order: welcome (open-menu key), building toggles (easy place / easy break), an
     * Advanced page (angel placement), a key reference (menu / place / layers / editor), and
     * finally either an import page when there is something to migrate, or a closing page pointing
     * at the open-menu key.
     */
    public static List<OnboardingStep> buildSteps() {
        // Insertion order is the deck order, so the open-menu welcome page always comes first and
        // the ready/import page always comes last.
        List<OnboardingStep> steps = new ArrayList<>();

        // Key caps are read once, when the deck is built. A binding changed afterwards shows up
        // only in a deck built later.
        steps.add(OnboardingStep.keys(
                Component.translatable("buildprint.onboarding.welcome.title"),
                Component.translatable("buildprint.onboarding.welcome.body"),
                List.of(new OnboardingStep.KeyHint(
                        caps(BuildprintClient.openMenuKey()), Component.translatable("buildprint.onboarding.welcome.key")))));

        steps.add(OnboardingStep.choices(
                Component.translatable("buildprint.onboarding.building.title"),
                Component.translatable("buildprint.onboarding.building.body"),
                List.of(
                        toggle("easy_place", () -> ConfigManager.get().buildAssist,
                                v -> ConfigManager.get().buildAssist = v),
                        toggle("easy_break", () -> ConfigManager.get().destroyAssist,
                                v -> ConfigManager.get().destroyAssist = v))));

        steps.add(OnboardingStep.choices(
                Component.translatable("buildprint.onboarding.advanced.title"),
                Component.translatable("buildprint.onboarding.advanced.body"),
                List.of(
                        toggle("angel", () -> ConfigManager.get().assistAngelPlacement,
                                v -> ConfigManager.get().assistAngelPlacement = v))));

        steps.add(OnboardingStep.keys(
                Component.translatable("buildprint.onboarding.keys.title"),
                Component.translatable("buildprint.onboarding.keys.intro"),
                List.of(
                        new OnboardingStep.KeyHint(caps(BuildprintClient.openMenuKey()), Component.translatable("buildprint.onboarding.keys.row.menu")),
                        new OnboardingStep.KeyHint(caps(BuildprintClient.assistKey()), Component.translatable("buildprint.onboarding.keys.row.place")),
                        new OnboardingStep.KeyHint(caps(BuildprintClient.sliceDownKey(), BuildprintClient.sliceUpKey()), Component.translatable("buildprint.onboarding.keys.row.layers")),
                        new OnboardingStep.KeyHint(caps(EditorController.toggleKey()), Component.translatable("buildprint.onboarding.keys.row.editor")))));

        // Only anyPresent() decides between the import page and the closing page. The count is
        // read once and only fills in the body text.
        if (MigrationManager.anyPresent()) {
            int count = MigrationManager.countAvailable();
            steps.add(OnboardingStep.action(
                    Component.translatable("buildprint.onboarding.ready.title"),
                    Component.translatable("buildprint.onboarding.ready.body.import", count),
                    Component.translatable("buildprint.onboarding.ready.import"),
                    () -> {
                        // The import runs only when the button's supplier is called, never while
                        // the deck is being built. The returned count fills in the result message.
                        int imported = MigrationManager.runImport();
                        // An import offered here counts as the migration prompt having been shown.
                        MigrationManager.markPromptShown();
                        return Component.translatable("buildprint.onboarding.migrate.result", imported);
                    }));
        } else {
            steps.add(OnboardingStep.keys(
                    Component.translatable("buildprint.onboarding.ready.title"),
                    Component.translatable("buildprint.onboarding.ready.body"),
                    List.of(new OnboardingStep.KeyHint(caps(BuildprintClient.openMenuKey()), Component.translatable("buildprint.onboarding.ready.key")))));
        }
        return steps;
    }

    /**
     * One checkbox mirrored to a config value; every change is saved immediately, so a player who
     * backs out still keeps the choice made here.
     */
    private static OnboardingStep.Toggle toggle(String id, BooleanSupplier get, Consumer<Boolean> set) {
        // The label key and the tip key both come from the same id. For example, "angel" gives
        // "buildprint.onboarding.opt.angel" and "buildprint.onboarding.opt.angel.tip".
        return new OnboardingStep.Toggle(
                Component.translatable("buildprint.onboarding.opt." + id),
                Component.translatable("buildprint.onboarding.opt." + id + ".tip"),
                get,
                v -> {
                    // The value is set before saving, so the saved config already holds the new
                    // choice.
                    set.accept(v);
                    ConfigManager.save();
                });
    }

    /** The current key cap text for each binding, in order. */
    private static List<String> caps(KeyMapping... keys) {
        // There is one cap per binding, in argument order, even for a missing or unbound one. A
        // two-key row therefore always gets two caps.
        List<String> out = new ArrayList<>(keys.length);
        for (KeyMapping k : keys) {
            out.add(capOf(k));
        }
        return out;
    }

    /** The binding's current key name, or the translated "unbound" marker when missing or unbound. */
    private static String capOf(KeyMapping key) {
        // A null binding is treated the same as an unbound one and gets the translated "unbound"
        // marker.
        if (key != null && !key.isUnbound()) {
            return key.getTranslatedKeyMessage().getString();
        }
        return Component.translatable("buildprint.onboarding.keys.unbound").getString();
    }
}
