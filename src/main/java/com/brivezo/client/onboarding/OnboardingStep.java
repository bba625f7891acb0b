package com.brivezo.client.onboarding;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * One page of the onboarding deck: a title and body, plus optional recommendation checkboxes,
 * read-only key reference rows, or a single action button.
 *
 * @param toggles    recommendation checkboxes (empty if none)
 * @param keyHints   read-only key → action rows (empty if none)
 * @param action     an optional operation behind the action button (offered import); returns the
 *                   result message
 */
public record OnboardingStep(
        Component title,
        Component body,
        List<Toggle> toggles,
        List<KeyHint> keyHints,
        Component actionLabel,
        Supplier<Component> action) {

    /** A checkbox. Toggling calls {@link #set}; {@link #get} reads the live state back. */
    public record Toggle(Component label, Component tip, BooleanSupplier get, Consumer<Boolean> set) {
    }

    /** One read-only key → action row: the bound key caps plus a description of the action. */
    public record KeyHint(List<String> caps, Component desc) {
    }

    /** Whether this step has an action button. */
    public boolean hasAction() {
        // Both the label and the supplier are needed. A step with only one of them is shown with
        // no button.
        return actionLabel != null && action != null;
    }

    public boolean hasToggles() {
        // The canonical constructor accepts null, so a null list and an empty list both count as
        // having no toggles.
        return toggles != null && !toggles.isEmpty();
    }

    public boolean hasKeyHints() {
        return keyHints != null && !keyHints.isEmpty();
    }

    /** An informational page with no input. */
    public static OnboardingStep info(Component title, Component body) {
        // The factories pass empty lists rather than null, and null only for the action pair. That
        // leaves every has* check false except the one for the page's own kind.
        return new OnboardingStep(title, body, List.of(), List.of(), null, null);
    }

    /** A page of recommendation checkboxes. */
    public static OnboardingStep choices(Component title, Component body, List<Toggle> toggles) {
        return new OnboardingStep(title, body, toggles, List.of(), null, null);
    }

    /** A page of read-only key reference rows. */
    public static OnboardingStep keys(Component title, Component body, List<KeyHint> keyHints) {
        return new OnboardingStep(title, body, List.of(), keyHints, null, null);
    }

    /** A page with a single action button. */
    public static OnboardingStep action(Component title, Component body, Component actionLabel, Supplier<Component> action) {
        // This is the only factory that sets the action pair, so only pages built here report
        // hasAction().
        return new OnboardingStep(title, body, List.of(), List.of(), actionLabel, action);
    }

}
