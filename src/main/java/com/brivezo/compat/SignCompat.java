package com.brivezo.compat;

import com.brivezo.Buildprint;
import com.mojang.serialization.Codec;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;

/**
 * Version-independent sign access. On 26.3+ sign faces are addressed by a {@code SignTextSlot}
 * enum value, before that by a {@code front} boolean; the text getters, the update packet
 * constructor and the editor packet's position accessor differ as well. Everything is bound
 * reflectively at class-init and yields null / empty results when a bind failed.
 */
public final class SignCompat {

    private SignCompat() {}

    /**
     * Both are null before 26.3, and also null on 26.3+ if the enum field is missing.
     */
    private static final Object SLOT_FRONT = slot("FRONT");
    private static final Object SLOT_BACK  = slot("BACK");
    private static final MethodHandle GET_TEXT     = bindGetText();
    private static final MethodHandle SET_TEXT     = bindSetText();
    private static final MethodHandle NEW_PACKET   = bindPacket();
    private static final MethodHandle EDITOR_POS   = bindEditorPos();
    private static final MethodHandle GET_MESSAGE  = bindGetMessage();
    private static final MethodHandle GET_MESSAGES = bindGetMessages();
    // Whichever of the known SignText codec fields exists.
    private static final Object SIGN_TEXT_CODEC = bindCodec();

    public static SignText getText(SignBlockEntity sign, boolean front) {
        // Also null when the call itself throws; those failures are logged only at debug level.
        if (GET_TEXT == null) return null; // bind failed (logged)
        try {
            if (McVersion.IS_26_3_PLUS) {
                // invoke (not invokeExact) adapts the call-site types, so the Object slot is cast
                // to the enum type at call time.
                return (SignText) GET_TEXT.invoke(sign, (Object) (front ? SLOT_FRONT : SLOT_BACK));
            }
            return (SignText) GET_TEXT.invoke(sign, front);
        } catch (Throwable t) { Buildprint.LOGGER.debug("Buildprint: reading sign text failed", t); return null; }
    }

    public static void setText(SignBlockEntity sign, SignText text, boolean front) {
        // Silent no-op when binding failed.
        if (SET_TEXT == null) return;
        try {
            // Before 26.3 setText returns a boolean; invoking it from a void call site discards
            // the result.
            if (McVersion.IS_26_3_PLUS) SET_TEXT.invoke(sign, text, (Object) (front ? SLOT_FRONT : SLOT_BACK));
            else                        SET_TEXT.invoke(sign, text, front);
        } catch (Throwable t) { Buildprint.LOGGER.debug("Buildprint: writing sign text failed", t); }
    }

    /**
     * A sign update packet for one face. Before 26.3 the constructor takes the first four entries of
     * {@code lines} separately. Null if the constructor couldn't be bound or invoked.
     */
    public static ServerboundSignUpdatePacket updatePacket(BlockPos pos, boolean front, List<String> lines) {
        if (NEW_PACKET == null) return null;
        try {
            if (McVersion.IS_26_3_PLUS) {
                // On 26.3+ the whole list is passed unchanged, whatever its size.
                return (ServerboundSignUpdatePacket) NEW_PACKET.invoke(pos, (List) lines,
                        (Object) (front ? SLOT_FRONT : SLOT_BACK));
            }
            // The list needs at least four entries; fewer throw, which is logged below and gives
            // null. Entries past the fourth are dropped.
            return (ServerboundSignUpdatePacket) NEW_PACKET.invoke(pos, front,
                    lines.get(0), lines.get(1), lines.get(2), lines.get(3));
        } catch (Throwable t) {
            Buildprint.LOGGER.warn("Buildprint: could not build the sign update packet", t);
            return null;
        }
    }

    // getMessages returns a List on 26.3+ and a Component[] before.
    private static MethodHandle bindGetMessages() {
        try {
            // findVirtual matches the return type exactly, so the return type must be chosen per
            // version too.
            Class<?> ret = McVersion.IS_26_3_PLUS ? java.util.List.class : Component[].class;
            return MethodHandles.lookup().findVirtual(SignText.class, "getMessages",
                    MethodType.methodType(ret, boolean.class));
        } catch (ReflectiveOperationException e) {
            // Not logged; line() returns "" only if getMessage is also unbound.
            return null;
        }
    }

    /**
     * One line's plain text, or {@code ""} if the text is null, the line is missing or reading fails.
     */
    public static String line(SignText text, int index) {
        if (text == null) return "";
        try {
            // Prefer the single-line getter when bound; otherwise index into getMessages.
            if (GET_MESSAGE != null) {
                // The false argument matches the one passed to getMessages below.
                Component c = (Component) GET_MESSAGE.invoke(text, index, false);
                return (c == null) ? "" : c.getString();
            }
            if (GET_MESSAGES == null) return "";
            Object messages = GET_MESSAGES.invoke(text, false);
            Component c = null;
            // An out-of-range index gives "": too high through the size checks, negative through
            // the catch.
            if (messages instanceof java.util.List<?> list) { if (index < list.size()) c = (Component) list.get(index); }
            else if (messages instanceof Component[] array) { if (index < array.length) c = array[index]; }
            return (c == null) ? "" : c.getString();
        } catch (Throwable t) { Buildprint.LOGGER.debug("Buildprint: reading sign line {} failed", index, t); return ""; }
    }

    /**
     * The {@link SignText} codec found by {@link #bindCodec}, or {@code null} if no field matched.
     */
    public static Codec<SignText> codec() { return (Codec<SignText>) SIGN_TEXT_CODEC; }

    private static MethodHandle bindGetMessage() {
        // On 26.3+ line() always reads through getMessages.
        if (McVersion.IS_26_3_PLUS) return null; // not used on 26.3+
        try {
            return MethodHandles.lookup().findVirtual(SignText.class, "getMessage",
                    MethodType.methodType(Component.class, int.class, boolean.class));
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    // Try each known codec field name in order; log if none exists.
    private static Object bindCodec() {
        // Order matters: CODEC wins when both fields exist.
        for (String name : new String[] { "CODEC", "DIRECT_CODEC" }) {
            try { return SignText.class.getField(name).get(null); } catch (ReflectiveOperationException e) { /* try next */ }
        }
        Buildprint.LOGGER.error("Buildprint: no SignText codec field on Minecraft {} — sign text in schematics won't be read or written", McVersion.raw());
        return null;
    }

    /**
     * The block position from a {@code ClientboundOpenSignEditorPacket}: the {@code pos()} accessor
     * on 26.3+, {@code getPos()} before.
     */
    public static net.minecraft.core.BlockPos editorPos(ClientboundOpenSignEditorPacket packet) {
        // Also null when the invocation throws.
        if (EDITOR_POS == null) return null; // bind failed (logged)
        try {
            return (net.minecraft.core.BlockPos) EDITOR_POS.invoke(packet);
        } catch (Throwable t) { Buildprint.LOGGER.debug("Buildprint: reading the sign editor packet position failed", t); return null; }
    }

    private static MethodHandle bindEditorPos() {
        try {
            // The accessor name differs by version; both take no arguments and return BlockPos.
            return MethodHandles.lookup().findVirtual(ClientboundOpenSignEditorPacket.class,
                    McVersion.IS_26_3_PLUS ? "pos" : "getPos",
                    MethodType.methodType(net.minecraft.core.BlockPos.class));
        } catch (ReflectiveOperationException e) {
            Buildprint.LOGGER.error("Buildprint: could not bind ClientboundOpenSignEditorPacket position", e);
            return null;
        }
    }

    // ── reflection plumbing ──

    private static Object slot(String name) { // null before 26.3, where the slot enum isn't used
        // Only 26.3+ addresses faces by slot; if this lookup fails, callers pass null as the slot.
        if (!McVersion.IS_26_3_PLUS) return null;
        try {
            Class<?> c = Class.forName("net.minecraft.world.level.block.entity.SignTextSlot");
            return c.getField(name).get(null);
        } catch (ReflectiveOperationException e) {
            Buildprint.LOGGER.error("Buildprint: SignTextSlot.{} missing on Minecraft {}", name, McVersion.raw(), e);
            return null;
        }
    }

    /**
     * Resolved on each call and only reached on 26.3+. Its ClassNotFoundException is caught by the
     * binders as a ReflectiveOperationException.
     */
    private static Class<?> slotClass() throws ClassNotFoundException {
        return Class.forName("net.minecraft.world.level.block.entity.SignTextSlot");
    }

    private static MethodHandle bindGetText() {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            Class<?> arg = McVersion.IS_26_3_PLUS ? slotClass() : boolean.class;
            // The parameter type must match exactly: the slot enum on 26.3+, primitive boolean
            // before.
            return lookup.findVirtual(SignBlockEntity.class, "getText", MethodType.methodType(SignText.class, arg));
        } catch (ReflectiveOperationException e) {
            Buildprint.LOGGER.error("Buildprint: could not bind SignBlockEntity.getText", e);
            return null;
        }
    }

    private static MethodHandle bindSetText() {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            if (McVersion.IS_26_3_PLUS) {
                return lookup.findVirtual(SignBlockEntity.class, "setText", MethodType.methodType(void.class, SignText.class, slotClass()));
            } else {
                // The boolean return is part of the looked-up type, so void here would not match.
                return lookup.findVirtual(SignBlockEntity.class, "setText", MethodType.methodType(boolean.class, SignText.class, boolean.class));
            }
        } catch (ReflectiveOperationException e) {
            Buildprint.LOGGER.error("Buildprint: could not bind SignBlockEntity.setText", e);
            return null;
        }
    }

    private static MethodHandle bindPacket() {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            if (McVersion.IS_26_3_PLUS) {
                // Raw List.class, because generic parameters are erased at runtime.
                return lookup.findConstructor(ServerboundSignUpdatePacket.class,
                        MethodType.methodType(void.class, BlockPos.class, java.util.List.class, slotClass()));
            } else {
                // The pre-26.3 constructor takes the face flag and exactly four line strings.
                return lookup.findConstructor(ServerboundSignUpdatePacket.class,
                        MethodType.methodType(void.class, BlockPos.class, boolean.class,
                                String.class, String.class, String.class, String.class));
            }
        } catch (ReflectiveOperationException e) {
            Buildprint.LOGGER.error("Buildprint: could not bind ServerboundSignUpdatePacket", e);
            return null;
        }
    }
}
