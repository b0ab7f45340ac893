/*
 * Value object holding one snapshot of a split install session in nine final fields. The fields
 * are set once in the constructor and read back through the accessors; the three list accessors
 * are package-private. equals, hashCode and toString cover all nine fields and treat null lists or
 * intents as ordinary values. Two snapshots built separately with the same contents therefore
 * compare equal and hash alike.
 */
package app.playcore.split;

import android.app.PendingIntent;

import java.util.List;

final class SplitInstallSessionStateImpl extends SplitInstallSessionState {

    private final int sessionId;
    private final int status;
    private final int errorCode;
    private final long bytesDownloaded;
    private final long totalBytesToDownload;
    private final List moduleNames;
    private final List languages;
    private final PendingIntent resolutionIntent;
    private final List splitFileIntents;

    /**
     * No field is checked, so any list or the intent may be null. The lists are kept as the
     * references passed in.
     */
    SplitInstallSessionStateImpl(
            int sessionId,
            int status,
            int errorCode,
            long bytesDownloaded,
            long totalBytesToDownload,
            List moduleNames,
            List languages,
            PendingIntent resolutionIntent,
            List splitFileIntents) {
        this.sessionId = sessionId;
        this.status = status;
        this.errorCode = errorCode;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
        this.moduleNames = moduleNames;
        this.languages = languages;
        this.resolutionIntent = resolutionIntent;
        this.splitFileIntents = splitFileIntents;
    }

    @Override
    public final long bytesDownloaded() {
        return bytesDownloaded;
    }

    @Override
    public final int errorCode() {
        return errorCode;
    }

    @Override
    @Deprecated
    public final PendingIntent resolutionIntent() {
        return resolutionIntent;
    }

    @Override
    public final int sessionId() {
        return sessionId;
    }

    @Override
    public final int status() {
        return status;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any SplitInstallSessionState, not just this class, and reads the other side
        // through its accessor methods.
        if (o instanceof SplitInstallSessionState) {
            SplitInstallSessionState splitInstallSessionState = (SplitInstallSessionState) o;
            return sessionId == splitInstallSessionState.sessionId()
                    && status == splitInstallSessionState.status()
                    && errorCode == splitInstallSessionState.errorCode()
                    && bytesDownloaded == splitInstallSessionState.bytesDownloaded()
                    && totalBytesToDownload == splitInstallSessionState.totalBytesToDownload()
                    && (moduleNames == null
                    ? splitInstallSessionState.moduleNames() == null
                    : moduleNames.equals(splitInstallSessionState.moduleNames()))
                    && (languages == null
                    ? splitInstallSessionState.languages() == null
                    : languages.equals(splitInstallSessionState.languages()))
                    && (resolutionIntent == null
                    ? splitInstallSessionState.resolutionIntent() == null
                    : resolutionIntent.equals(splitInstallSessionState.resolutionIntent()))
                    && (splitFileIntents == null
                    ? splitInstallSessionState.splitFileIntents() == null
                    : splitFileIntents.equals(splitInstallSessionState.splitFileIntents()));
        }
        return false;
    }

    @Override
    public final long totalBytesToDownload() {
        return totalBytesToDownload;
    }

    @Override
    final List languages() {
        return languages;
    }

    @Override
    final List moduleNames() {
        return moduleNames;
    }

    /**
     * Multiplies by 1000003 and XORs in each field in turn. Each long is folded by XORing its high
     * half into its low half. For example, bytesDownloaded = 2^32 + 5 gives 1 ^ (2^32 + 5) = 2^32
     * + 4, which becomes 4 after the int cast.
     */
    @Override
    public final int hashCode() {
        return ((((((((sessionId ^ 1000003) * 1000003 ^ status) * 1000003 ^ errorCode) * 1000003
                ^ (int) (bytesDownloaded >>> 32 ^ bytesDownloaded)) * 1000003
                ^ (int) (totalBytesToDownload >>> 32 ^ totalBytesToDownload)) * 1000003
                ^ (moduleNames == null ? 0 : moduleNames.hashCode())) * 1000003
                ^ (languages == null ? 0 : languages.hashCode())) * 1000003
                ^ (resolutionIntent == null ? 0 : resolutionIntent.hashCode())) * 1000003
                ^ (splitFileIntents == null ? 0 : splitFileIntents.hashCode());
    }

    @Override
    final List splitFileIntents() {
        return splitFileIntents;
    }

    @Override
    public final String toString() {
        // String.valueOf turns null fields into "null", so toString never throws on them.
        String moduleNamesText = String.valueOf(moduleNames);
        String languagesText = String.valueOf(languages);
        String resolutionIntentText = String.valueOf(resolutionIntent);
        String splitFileIntentsText = String.valueOf(splitFileIntents);
        // The capacity of 251 plus the four text lengths is only a size hint: the numbers are not
        // counted, and the builder grows if the hint falls short.
        return new StringBuilder(251 + moduleNamesText.length() + languagesText.length() + resolutionIntentText.length() + splitFileIntentsText.length()).append("SplitInstallSessionState{sessionId=").append(sessionId).append(", status=").append(status).append(", errorCode=").append(errorCode).append(", bytesDownloaded=").append(bytesDownloaded).append(", totalBytesToDownload=").append(totalBytesToDownload).append(", moduleNamesNullable=").append(moduleNamesText).append(", languagesNullable=").append(languagesText).append(", resolutionIntent=").append(resolutionIntentText).append(", splitFileIntents=").append(splitFileIntentsText).append("}").toString();
    }
}
