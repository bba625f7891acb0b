package com.brivezo.compat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The running Minecraft version, for code that has to branch between 26.2 and 26.3+.
 */
public final class McVersion {

    /** 26.2 as 2602, 26.3 as 2603: {@code major * 100 + minor}, for ordered comparisons. */
    private static final int CODE = detect();

    /** True on 26.3 and later. */
    public static final boolean IS_26_3_PLUS = CODE >= 2603;

    private McVersion() {}

    /** The Minecraft version string as reported by Fabric Loader, or {@code "unknown"}. */
    public static String raw() {
        return FabricLoader.getInstance().getModContainer("minecraft")
                .map(m -> m.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    /**
     * Runs during static init, so CODE must stay declared above IS_26_3_PLUS or the flag would
     * read CODE as 0.
     */
    private static int detect() {
        // Prefer the version string; fall back to probing the classpath.
        String v = raw();
        // Only the leading major.minor counts, so "26.3.1" gives 2603. Strings such as "unknown"
        // fall through to the classpath probe.
        Matcher m = Pattern.compile("^(\\d+)\\.(\\d+)").matcher(v);
        if (m.find()) {
            // The ordering holds only while minor stays below 100.
            return Integer.parseInt(m.group(1)) * 100 + Integer.parseInt(m.group(2));
        }
        return detectFromClasspath();
    }

    // The RenderPipeline class is taken as the marker for 26.3.
    private static int detectFromClasspath() {
        try {
            // initialize=false only checks that the class is present; its static init does not
            // run.
            Class.forName("com.mojang.renderpearl.api.pipeline.RenderPipeline", false,
                    McVersion.class.getClassLoader());
            return 2603;
        } catch (ClassNotFoundException e) {
            return 2602;
        }
    }
}
