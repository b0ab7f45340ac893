package app.playcore.split;

/**
 * Creates the SplitInstallService that SplitInstallDelegateRegistry registers.
 */
public interface SplitInstallServiceFactory {
    SplitInstallService create();
}
