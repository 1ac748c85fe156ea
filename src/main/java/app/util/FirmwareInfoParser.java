package app.util;

import model.FirmwareInfo;

/**
 * Reads the OTA server's answer: one "key=value" a line, keys version, url and allowVersion
 * (a comma list); other lines are skipped. A missing key reads as null; a body with none of the
 * three keys gives null.
 */
public class FirmwareInfoParser {

    public static FirmwareInfo parse(String text) {
        if (text == null) {
            return null;
        }
        String version = null;
        String url = null;
        String allowVersion = null;
        for (String line : text.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq == -1) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if ("version".equals(key)) {
                version = value;
            } else if ("url".equals(key)) {
                url = value;
            } else if ("allowVersion".equals(key)) {
                allowVersion = value;
            }
        }
        if (version == null && url == null && allowVersion == null) {
            return null;
        }
        return new FirmwareInfo(version, url, allowVersion);
    }
}
