/*
 * The three members go to FirmwareInfo in the order version, url, allowVersion. Any parse failure
 * is logged as a warning and turned into null, so callers check for null before use.
 */
package app.util;

import org.json.JSONObject;

import model.FirmwareInfo;

/**
 * Reads the OTA server's answer, a JSON object (see the header of stubs/camera/CameraStandIn.java):
 * {"version":"1.0.30.230","url":"http://.../DVR_1.0.30.230.bin","allowVersion":"1.0.30.200"}.
 * A missing member reads as null; a body that is not a JSON object gives null.
 */
public class FirmwareInfoParser {

    public static FirmwareInfo parse(String text) {
        try {
            JSONObject json = new JSONObject(text);
            return new FirmwareInfo(json.optString("version", null), json.optString("url", null),
                    json.optString("allowVersion", null));
        } catch (Exception e) {
            AppLog.w("FirmwareInfoParser", "not an OTA answer: " + e);
            return null;
        }
    }
}
