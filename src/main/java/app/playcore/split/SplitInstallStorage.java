package app.playcore.split;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Persists the {@code modules_to_uninstall_if_emulated} StringSet in the
 * {@code playcore_split_install_internal} preferences. Access is synchronized on the class.
 */
public final class SplitInstallStorage {

    private final Context context;

    public SplitInstallStorage(Context context) {
        this.context = context;
    }

    private SharedPreferences preferences() {
        // Private mode, so only this app reads the file.
        return context.getSharedPreferences("playcore_split_install_internal", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored set of module names to uninstall if emulated. Never returns
     * {@code null}; returns an empty set on error.
     */
    public Set getModulesToUninstallIfEmulated() {
        synchronized (SplitInstallStorage.class) {
            try {
                Set set = preferences().getStringSet(
                        "modules_to_uninstall_if_emulated", new HashSet());
                // The default is returned when the key is absent. The null check still keeps the
                // never-null contract.
                return set == null ? new HashSet() : set;
            } catch (Exception e) {
                // A value of another type under this key throws here, and any such failure becomes
                // an empty set.
                return new HashSet();
            }
        }
    }

    /**
     * Clears the uninstall-if-emulated set (empty set persisted).
     */
    public void clearModulesToUninstallIfEmulated() {
        synchronized (SplitInstallStorage.class) {
            preferences().edit()
                    .putStringSet("modules_to_uninstall_if_emulated", new HashSet())
                    .apply();
        }
    }
}
