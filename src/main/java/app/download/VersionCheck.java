/*
 * Classifies version strings by prefix against three fixed releases, so "1.0.49-b" also matches;
 * both methods apply identical tests.
 */
package app.download;

public abstract class VersionCheck {

    public static boolean isLegacyVersion(String version) {
        return version.startsWith("1.0.31") || version.startsWith("1.0.32") || version.startsWith("1.0.49");
    }

    public static boolean isOldVersion(String version) {
        return version.startsWith("1.0.31") || version.startsWith("1.0.32") || version.startsWith("1.0.49");
    }
}
