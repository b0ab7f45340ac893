package app.playcore.split;

import android.content.Context;

import app.playcore.internal.TaggedLogger;

/**
 * Holds the application context and package name, and classifies split names.
 */
public final class SplitInstallInfoProvider {

    private final String packageName;
    private final Context context;

    private static final TaggedLogger logger =
            new TaggedLogger("SplitInstallInfoProvider");

    SplitInstallInfoProvider(Context context) {
        this.context = context;
        this.packageName = context.getPackageName();
    }

    /**
     * Returns the base-module name for a module name. For "base.config.en" returns "base"; for
     * "config.en" returns "" (no base module resolvable); for "feature.config.fr" returns
     * "feature". Returns the whole string when there is no ".config." substring and the name does
     * not start with "config.".
     */
    public static String baseModuleName(String name) {
        // Checked first because the split below would return "config.en" unchanged, as it has no
        // leading dot.
        if (name.startsWith("config.")) {
            return "";
        }
        // The regex needs escaped dots, and limit 2 splits only at the first match.
        // "a.config.b.config.c" gives "a".
        return name.split("\\.config\\.", 2)[0];
    }

    /**
     * Returns whether the given split name is a config split ("config." prefix).
     */
    public static boolean hasConfigPrefix(String name) {
        return name.startsWith("config.");
    }

    /**
     * Returns whether the given split name is a config split (starts with "config." or contains
     * ".config.").
     */
    public static boolean isConfigSplit(String name) {
        // Broader than hasConfigPrefix: "feature.config.fr" passes here but not in hasConfigPrefix.
        return name.startsWith("config.") || name.contains(".config.");
    }
}
