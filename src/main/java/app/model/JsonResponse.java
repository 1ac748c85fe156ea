/*
 * A plain holder that ResponseParser fills field by field. One class serves whole replies,
 * key/value and name/label list entries, and file-list results, so in any one instance most
 * members stay null. The getters return the fields unchanged, except getCardStatus, which converts
 * value.
 */
package app.model;

import com.garvevel.model.MediaFile;

import java.util.ArrayList;

/**
 * One reply of the camera, as ResponseParser reads it (the format is documented at the top of
 * stubs/camera/CameraStandIn.java). A member is null when its tag is missing from the reply.
 */
public class JsonResponse {

    /** The reply's &lt;Cmd&gt;. */
    public String cmd;
    /** The reply's &lt;Status&gt;: "0" is success. */
    public String status;
    /** &lt;Value&gt;: a number as text (bytes for 3017/8012, the card state for 3024, a 3014 value). */
    public String value;
    /** The HTTP URL of &lt;FPATH&gt; (the picture a 8025 push announces). */
    public String downloadUrl;
    public String version;
    public String sn;
    public String macAddr;
    public String link;
    public String filePath;
    public String key;
    public String name;
    public String label;
    public String wifiSsid;
    public String wifiPassword;
    /**
     * Filled only by ResponseParser.parseFileList. Each list is created on its first entry, stays
     * null when the reply held no file for it, and may end with a type -1 marker entry.
     */
    public ArrayList<MediaFile> videoList;
    public ArrayList<MediaFile> photoList;

    /** The firmware version of a 3012 reply. */
    public String getVersion() {
        return version;
    }

    public String getSn() {
        return sn;
    }

    public String getMacAddr() {
        return macAddr;
    }

    /** The live stream URL of a 2019 reply. */
    public String getLink() {
        return link;
    }

    /** The card state of a 3024 reply (1 ready), -1 when the reply has none. */
    public int getCardStatus() {
        // value is trimmed and parsed. A null value (NullPointerException) or non-numeric text
        // both fall into the catch and give -1: " 1 " gives 1, "ok" gives -1.
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    public ArrayList<MediaFile> getVideoList() {
        return videoList;
    }

    public ArrayList<MediaFile> getPhotoList() {
        return photoList;
    }

    /** The file's device path "A:\...", after 8011 its new one. */
    public String getFilePath() {
        return filePath;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getWifiSsid() {
        return wifiSsid;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    @Override
    public String toString() {
        return "JsonResponse{cmd=" + cmd + ", status=" + status + ", value=" + value + "}";
    }
}
