/*
 * Supplies the SplitInstallService that split install work is handed to.
 */
package app.playcore.split;

public interface SplitInstallDelegateProvider {
    SplitInstallService getDelegate();
}
