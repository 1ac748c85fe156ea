/*
 * Immutable value object filled once by its constructor and only read afterwards.
 */
package model;

/**
 * What the OTA server offers: the firmware version, its download URL and the allowVersion text
 * (UpgradeActivity reads the build number after its last '.').
 */
public class FirmwareInfo {

    private final String version;
    private final String url;
    private final String allowVersion;

    /**
     * Values are stored as given with no checks, so any of them may be null if the caller passes
     * null.
     */
    public FirmwareInfo(String version, String url, String allowVersion) {
        this.version = version;
        this.url = url;
        this.allowVersion = allowVersion;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returned exactly as passed in; any splitting at '.' is left to the reader.
     */
    public String getAllowVersion() {
        return allowVersion;
    }
}
