// Stand-in for the loader applying the mods' mixins, the plain way: stood-in target methods call
// fire(...) at HEAD / TAIL / RETURN, which runs the mods' @Inject handlers for that method (honouring
// cancel), and create(...) makes target instances that implement the mods' @Accessor interfaces.
package net.fabricmc.loader.impl;

import static java.lang.constant.ConstantDescs.CD_Object;
import static java.lang.constant.ConstantDescs.CD_String;
import static java.lang.constant.ConstantDescs.CD_void;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.classfile.Annotation;
import java.lang.classfile.AnnotationValue;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassModel;
import java.lang.classfile.TypeKind;
import java.lang.constant.ClassDesc;
import java.lang.constant.MethodTypeDesc;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class Mixins {
    /**
     * Handlers are called on the one mixin object made at load, so inside a handler this is that
     * object and not the target, unlike real Mixin, which merges handler code into the target
     * class.
     */
    private record Handler(Object mixin, Method method) {}

    /** Handlers by "target class name#method@AT". */
    private static final Map<String, List<Handler>> HANDLERS = new ConcurrentHashMap<>();
    /** Accessor interfaces by target class name. */
    private static final Map<String, List<Class<?>>> ACCESSORS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Class<?>> WITH_ACCESSORS = new ConcurrentHashMap<>();
    private static volatile boolean loaded;

    private Mixins() {}

    /** Runs the handlers injected at {@code at} of {@code method}; true when one cancelled. */
    public static boolean fire(Object target, String method, String at, Object... args) {
        // Callbacks are always made cancellable here, whatever the @Inject's cancellable flag
        // says; real Mixin throws when cancel() is called on an injection not marked cancellable.
        CallbackInfo ci = new CallbackInfo(method, true);
        for (Handler h : handlers(target.getClass(), method, at)) {
            call(h, args, ci);
            if (ci.isCancelled()) return true;
        }
        return false;
    }

    /** As {@link #fire}, for a method returning {@code value}; the handlers may replace it or cancel. */
    public static <R> CallbackInfoReturnable<R> fireReturnable(Object target, String method, String at, R value,
            Object... args) {
        CallbackInfoReturnable<R> ci = new CallbackInfoReturnable<>(method, true, value);
        for (Handler h : handlers(target.getClass(), method, at)) {
            call(h, args, ci);
            if (ci.isCancelled()) break;
        }
        return ci;
    }

    /** A new {@code type} made with {@code args}, implementing the mods' accessor interfaces for it. */
    public static <T> T create(Class<T> type, Object... args) {
        load();
        try {
            // Instances are of a generated subclass, so only objects made by create implement the
            // accessors and getClass() gives the subclass; real Mixin adds the interfaces to the
            // target class itself.
            Class<?> cls = WITH_ACCESSORS.computeIfAbsent(type, Mixins::withAccessors);
            for (Constructor<?> c : cls.getDeclaredConstructors()) {
                if (c.getParameterCount() == args.length && fits(c.getParameterTypes(), args)) {
                    c.setAccessible(true);
                    return type.cast(c.newInstance(args));
                }
            }
            throw new IllegalArgumentException("No constructor of " + type.getName() + " takes these arguments");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Called by generated accessor methods: the named field of the target. */
    public static Object field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("No field " + name + " in " + target.getClass().getName());
    }

    private static List<Handler> handlers(Class<?> type, String method, String at) {
        load();
        List<Handler> out = new ArrayList<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            out.addAll(HANDLERS.getOrDefault(c.getName() + "#" + method + "@" + at, List.of()));
        }
        return out;
    }

    private static void call(Handler h, Object[] args, CallbackInfo ci) {
        Object[] all = new Object[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = ci;
        try {
            h.method().invoke(h.mixin(), all);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) return false;
        }
        return true;
    }

    /** Reads every mixin config named by a fabric.mod.json on the classpath, once. */
    private static synchronized void load() {
        if (loaded) return;
        ClassLoader loader = Mixins.class.getClassLoader();
        try {
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                JsonObject mod = read(url.openStream());
                if (!mod.has("mixins")) continue;
                // Each entry is read as a plain string; the object form with config and
                // environment keys that fabric.mod.json also accepts is not handled here.
                for (JsonElement name : mod.getAsJsonArray("mixins")) {
                    JsonObject config = read(loader.getResourceAsStream(name.getAsString()));
                    String pkg = config.get("package").getAsString();
                    for (String side : new String[] {"mixins", "client"}) {
                        if (!config.has(side)) continue;
                        for (JsonElement cls : config.getAsJsonArray(side)) register(pkg + "." + cls.getAsString());
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot apply mixins", e);
        }
        loaded = true;
    }

    private static JsonObject read(InputStream in) throws Exception {
        try (var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static void register(String name) throws Exception {
        Class<?> cls = Class.forName(name);
        List<String> targets = targets(cls);
        if (cls.isInterface()) {
            for (String t : targets) ACCESSORS.computeIfAbsent(t, k -> new ArrayList<>()).add(cls);
            return;
        }
        Object mixin = instance(cls);
        for (Method m : cls.getDeclaredMethods()) {
            // Only @Inject is applied here; other mixin annotations such as @Redirect,
            // @ModifyVariable or @Overwrite have no effect in this stub, unlike real Mixin.
            Inject inject = m.getAnnotation(Inject.class);
            if (inject == null) continue;
            m.setAccessible(true);
            for (String method : inject.method()) {
                // The descriptor after the parenthesis is dropped, so every overload of the name
                // shares these handlers; real Mixin matches only the given descriptor.
                int paren = method.indexOf('(');
                String simple = paren < 0 ? method : method.substring(0, paren);
                for (At at : inject.at()) {
                    for (String t : targets) {
                        HANDLERS.computeIfAbsent(t + "#" + simple + "@" + at.value(), k -> new ArrayList<>())
                                .add(new Handler(mixin, m));
                    }
                }
            }
        }
    }

    /** The @Mixin targets, read from the class file (the annotation is not kept at run time). */
    private static List<String> targets(Class<?> cls) throws Exception {
        List<String> out = new ArrayList<>();
        try (InputStream in = cls.getResourceAsStream(cls.getSimpleName() + ".class")) {
            ClassModel model = ClassFile.of().parse(in.readAllBytes());
            for (var attr : model.findAttributes(java.lang.classfile.Attributes.runtimeInvisibleAnnotations())) {
                for (Annotation a : attr.annotations()) {
                    if (!a.classSymbol().descriptorString().equals("Lorg/spongepowered/asm/mixin/Mixin;")) continue;
                    for (var e : a.elements()) {
                        if (!(e.value() instanceof AnnotationValue.OfArray array)) continue;
                        for (AnnotationValue v : array.values()) {
                            if (v instanceof AnnotationValue.OfString name) out.add(name.stringValue()); // targets
                            if (!(v instanceof AnnotationValue.OfClass c)) continue; // value
                            String desc = c.className().stringValue();
                            out.add(desc.substring(1, desc.length() - 1).replace('/', '.'));
                        }
                    }
                }
            }
        }
        return out;
    }

    /** An instance to call handlers on; an abstract mixin gets a plain generated subclass. */
    private static Object instance(Class<?> cls) throws Exception {
        Class<?> concrete = cls;
        if (Modifier.isAbstract(cls.getModifiers())) {
            ClassDesc self = ClassDesc.of(cls.getName() + "$Applied");
            ClassDesc sup = ClassDesc.of(cls.getName());
            byte[] bytes = ClassFile.of().build(self, cb -> cb.withSuperclass(sup)
                    .withMethodBody("<init>", MethodTypeDesc.of(CD_void), ClassFile.ACC_PUBLIC,
                            code -> code.aload(0).invokespecial(sup, "<init>", MethodTypeDesc.of(CD_void)).return_()));
            concrete = MethodHandles.privateLookupIn(cls, MethodHandles.lookup()).defineClass(bytes);
        }
        Constructor<?> c = concrete.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    /** A subclass of {@code type} with its constructors, implementing the accessors for it. */
    private static Class<?> withAccessors(Class<?> type) {
        List<Class<?>> accessors = ACCESSORS.getOrDefault(type.getName(), List.of());
        if (accessors.isEmpty()) return type;
        ClassDesc self = ClassDesc.of(type.getName() + "$Accessed");
        ClassDesc sup = ClassDesc.of(type.getName());
        byte[] bytes = ClassFile.of().build(self, cb -> {
            cb.withSuperclass(sup).withInterfaceSymbols(accessors.stream().map(a -> ClassDesc.of(a.getName())).toList());
            for (Constructor<?> c : type.getDeclaredConstructors()) {
                if (Modifier.isPrivate(c.getModifiers())) continue;
                MethodTypeDesc desc = MethodTypeDesc.of(CD_void,
                        java.util.Arrays.stream(c.getParameterTypes()).map(Mixins::desc).toArray(ClassDesc[]::new));
                cb.withMethodBody("<init>", desc, ClassFile.ACC_PUBLIC, code -> {
                    code.aload(0);
                    int slot = 1;
                    for (Class<?> p : c.getParameterTypes()) {
                        TypeKind kind = TypeKind.from(desc(p));
                        code.loadLocal(kind, slot);
                        slot += kind.slotSize();
                    }
                    code.invokespecial(sup, "<init>", desc).return_();
                });
            }
            for (Class<?> a : accessors) {
                for (Method m : a.getDeclaredMethods()) {
                    Accessor acc = m.getAnnotation(Accessor.class);
                    if (acc == null) continue;
                    ClassDesc ret = desc(m.getReturnType());
                    // The field name is always acc.value() and only getters are made; real Mixin
                    // also infers the name from a get, is or set method name and generates
                    // setters.
                    cb.withMethodBody(m.getName(), MethodTypeDesc.of(ret), ClassFile.ACC_PUBLIC, code -> code
                            .aload(0).ldc(acc.value())
                            .invokestatic(ClassDesc.of(Mixins.class.getName()), "field",
                                    MethodTypeDesc.of(CD_Object, CD_Object, CD_String))
                            .checkcast(ret).areturn());
                }
            }
        });
        try {
            return MethodHandles.privateLookupIn(type, MethodHandles.lookup()).defineClass(bytes);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ClassDesc desc(Class<?> c) {
        return c.describeConstable().orElseThrow();
    }
}
