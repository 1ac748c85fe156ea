/*
 * parse reads a reply's top-level tags; the other parsers call it and the same helpers to read the
 * repeated Item and File blocks. tag, blocks and removeBlocks scan with indexOf, each taking the
 * first match after a position, and never build a tree. parseResult writes into CCKit's shared
 * DeviceConfig, and parseFileList reads StoragePaths to mark files already on the phone, so those
 * paths should be set first.
 */
package app.util;

import com.garvevel.cckit.CCKit;
import com.garvevel.cckit.DeviceConfig;
import com.garvevel.model.MediaFile;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.model.JsonResponse;
import app.storage.StoragePaths;
import model.OptionItem;

/**
 * Reads the camera's replies: "&lt;Function&gt;&lt;Cmd&gt;N&lt;/Cmd&gt;&lt;Status&gt;S&lt;/Status&gt;...&lt;/Function&gt;"
 * with the tags documented at the top of stubs/camera/CameraStandIn.java. Tags are looked up in
 * the text, so a fragment (the heartbeat hands over the text from "&lt;Cmd&gt;") reads as well as a
 * whole document. A reply that is broken or not the camera's gives a JsonResponse whose missing
 * members (status included) are null; only a null text gives null.
 */
public class ResponseParser {

    public static JsonResponse parse(String text) {
        if (text == null) {
            return null;
        }
        // Top-level tags only: the tags inside list entries are read by the list parsers.
        String top = removeBlocks(removeBlocks(text, "Item"), "File");
        JsonResponse response = new JsonResponse();
        response.cmd = tag(top, "Cmd");
        response.status = tag(top, "Status");
        response.value = tag(top, "Value");
        response.version = tag(top, "Version");
        response.sn = tag(top, "SN");
        response.macAddr = tag(top, "MacAddr");
        response.link = tag(top, "Link");
        response.wifiSsid = tag(top, "SSID");
        response.wifiPassword = tag(top, "Passphrase");
        response.filePath = tag(top, "FPath");
        // toUrl needs a path, so downloadUrl stays null without an FPath.
        if (response.filePath != null) {
            response.downloadUrl = toUrl(response.filePath);
        }
        return response;
    }

    /** parse(); a 3031 reply also fills CCKit's device config with its option lists. */
    public static JsonResponse parseResult(String text) {
        // The option lists come from the full text, since parse dropped the Item blocks.
        JsonResponse response = parse(text);
        if (response != null && "3031".equals(response.cmd)) {
            DeviceConfig config = CCKit.getInstance().getDeviceConfig();
            // Keys not tested below are ignored, and when a key appears twice the later entry
            // overwrites the earlier one.
            for (JsonResponse item : parseList(text)) {
                String key = item.getKey();
                List<OptionItem> options = toOptions(item.getValue());
                if ("2003".equals(key)) {
                    config.setMovieSectionOptions(options);
                } else if ("2011".equals(key)) {
                    config.setDrivingGsensorOptions(options);
                } else if ("8005".equals(key)) {
                    config.setParkingGsensorOptions(options);
                } else if ("8026".equals(key)) {
                    config.setDelayShutdownOptions(options);
                } else if ("8027".equals(key)) {
                    config.setVolumeOptions(options);
                } else if ("3032".equals(key)) {
                    // Only the exact value "1" counts as supported; any other text, or a missing
                    // Value, sets false.
                    config.hotspotSupported = "1".equals(item.getValue());
                }
            }
        }
        return response;
    }

    /** The &lt;Item&gt;&lt;Key&gt;..&lt;/Key&gt;&lt;Value&gt;..&lt;/Value&gt;&lt;/Item&gt; pairs (3014, 3031); empty if none. */
    public static List<JsonResponse> parseList(String text) {
        List<JsonResponse> list = new ArrayList<>();
        for (String block : blocks(text, "Item")) {
            JsonResponse item = new JsonResponse();
            item.key = tag(block, "Key");
            item.value = tag(block, "Value");
            list.add(item);
        }
        return list;
    }

    /** The &lt;Item&gt;&lt;Name&gt;..&lt;/Name&gt;&lt;Label&gt;..&lt;/Label&gt;&lt;/Item&gt; entries (3030); empty if none. */
    public static List<JsonResponse> parseItemList(String text) {
        List<JsonResponse> list = new ArrayList<>();
        for (String block : blocks(text, "Item")) {
            JsonResponse item = new JsonResponse();
            item.name = tag(block, "Name");
            item.label = tag(block, "Label");
            list.add(item);
        }
        return list;
    }

    /**
     * A file list (3015, 8013 and the paged queries): each &lt;File&gt; becomes a MediaFile in the video
     * or the photo list (JPG/JPEG names are photos). A list is null when the reply has no entry for
     * it. The last page of a paged query (&lt;More&gt;0&lt;/More&gt;) adds a type -1 entry to its list.
     */
    public static JsonResponse parseFileList(String text) {
        JsonResponse response = parse(text);
        if (response == null) {
            return null;
        }
        DecimalFormat dec = new DecimalFormat("0.00");
        // ids run consecutively over the entries kept, across both lists, so a skipped block uses
        // no id.
        int id = 0;
        for (String block : blocks(text, "File")) {
            MediaFile mf = new MediaFile();
            mf.path = tag(block, "FPath");
            mf.name = tag(block, "Name");
            if (mf.name == null && mf.path != null) {
                // Without a Name, the name is the text after the last backslash of the path, so
                // A:\CARDV\PHOTO\X.JPG gives X.JPG.
                mf.name = mf.path.substring(mf.path.lastIndexOf('\\') + 1);
            }
            // Entries with no path are dropped, since the URL is built from the path.
            if (mf.name == null || mf.path == null) {
                continue;
            }
            mf.localName = mf.name;
            mf.fileName = mf.name;
            mf.url = toUrl(mf.path);
            String time = tag(block, "Time");
            // Time is split at its first space into date and time; without a space both are empty
            // strings.
            int space = time == null ? -1 : time.indexOf(' ');
            mf.date = space == -1 ? "" : time.substring(0, space);
            mf.time = space == -1 ? "" : time.substring(space + 1).trim();
            long bytes = 0;
            try {
                // A missing or non-numeric Size makes parseLong throw and leaves 0, shown as a
                // size of zero.
                bytes = Long.parseLong(tag(block, "Size"));
            } catch (Exception e) {
                AppLog.w("ResponseParser", "no size for " + mf.name);
            }
            // 1572864 bytes is 1.5 MB, formatted as "1.50 MB".
            mf.sizeMb = bytes / 1024f / 1024f;
            mf.size = dec.format(mf.sizeMb) + " MB";
            mf.locked = mf.path.contains("RO");
            mf.id = id++;
            String upper = mf.name.toUpperCase();
            // The suffix test ignores case. A photo counts as downloaded when it is in the photo
            // folder or the parking-photo folder; a video only when it is in the video folder.
            if (upper.endsWith(".JPG") || upper.endsWith(".JPEG")) {
                mf.type = 1;
                mf.downloaded = exists(StoragePaths.localPhotoDir, mf.name)
                        || exists(StoragePaths.localParkingPhotoDir, mf.name);
                response.photoList = add(response.photoList, mf);
            } else {
                mf.type = 0;
                mf.downloaded = exists(StoragePaths.localVideoDir, mf.localName);
                response.videoList = add(response.videoList, mf);
            }
        }
        // The end marker goes into the list that matches Cmd (8031 videos, 8032 photos); for other
        // commands More is ignored. The marker has no name, path or url set here.
        if ("0".equals(tag(text, "More"))) {
            MediaFile end = new MediaFile();
            end.type = -1;
            if (String.valueOf(RequestSender.CMD_QUERY_VIDEOS).equals(response.cmd)) {
                response.videoList = add(response.videoList, end);
            } else if (String.valueOf(RequestSender.CMD_QUERY_PHOTOS).equals(response.cmd)) {
                response.photoList = add(response.photoList, end);
            }
        }
        return response;
    }

    /** Compares dotted versions part by part as numbers: "1.0.31.145" &gt; "1.0.31.99". */
    public static int compareVersion(String a, String b) {
        if (a == null || b == null) {
            // Null sorts before any text and two nulls are equal, so compare(null, "1") is -1.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? number(pa[i]) : 0;
            long y = i < pb.length ? number(pb[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    /** "A:\CARDV\PHOTO\X.JPG" as the URL the camera serves it under. */
    private static String toUrl(String devicePath) {
        // A:\CARDV\PHOTO\X.JPG becomes baseUrl() followed by /CARDV/PHOTO/X.JPG.
        return devicePath.replace("A:", RequestSender.baseUrl()).replace("\\", "/");
    }

    /**
     * Only a part's leading digits are read: "31b" is 31, "rc1" is 0. At most the first 18 digits
     * are parsed, so the value always fits a long.
     */
    private static long number(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, Math.min(end, 18)));
    }

    /** The list with the file added, a new list when there was none yet. */
    private static ArrayList<MediaFile> add(ArrayList<MediaFile> list, MediaFile file) {
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(file);
        return list;
    }

    private static boolean exists(String dir, String name) {
        return dir != null && name != null && new File(dir, name).exists();
    }

    /**
     * Splits a comma list, trimming items and dropping blank ones: " 1,, 3 " gives options 1 and
     * 3; a null value gives an empty list.
     */
    private static List<OptionItem> toOptions(String value) {
        List<OptionItem> options = new ArrayList<>();
        if (value != null) {
            for (String option : value.split(",")) {
                if (option.trim().length() > 0) {
                    options.add(new OptionItem(option.trim()));
                }
            }
        }
        return options;
    }

    /** The text of the first &lt;name&gt;..&lt;/name&gt;, unescaped and trimmed, or null. */
    private static String tag(String text, String name) {
        int start = text.indexOf("<" + name + ">");
        if (start == -1) {
            return null;
        }
        // The start moves past the opening tag, whose length is the name plus its two angle
        // brackets.
        start += name.length() + 2;
        // The close is searched only after the open, so the first <name> pairs with the next
        // </name>; an unclosed tag gives null.
        int end = text.indexOf("</" + name + ">", start);
        if (end == -1) {
            return null;
        }
        return unescape(text.substring(start, end).trim());
    }

    private static List<String> blocks(String text, String name) {
        List<String> list = new ArrayList<>();
        if (text == null) {
            return list;
        }
        String open = "<" + name + ">";
        String close = "</" + name + ">";
        int start = text.indexOf(open);
        while (start != -1) {
            // Blocks come back in order and never overlap, because the next search starts at the
            // close just found; an open with no close ends the scan.
            int end = text.indexOf(close, start);
            if (end == -1) {
                break;
            }
            list.add(text.substring(start + open.length(), end));
            start = text.indexOf(open, end);
        }
        return list;
    }

    /**
     * Copies the text outside each complete block. An unclosed open ends the loop, and everything
     * from the last copied position on, that open included, is kept.
     */
    private static String removeBlocks(String text, String name) {
        String open = "<" + name + ">";
        String close = "</" + name + ">";
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int start = text.indexOf(open);
        while (start != -1) {
            int end = text.indexOf(close, start);
            if (end == -1) {
                break;
            }
            sb.append(text, from, start);
            from = end + close.length();
            start = text.indexOf(open, from);
        }
        return sb.append(text.substring(from)).toString();
    }

    private static String unescape(String s) {
        // &amp; is replaced last, so "&amp;lt;" becomes the text "&lt;" rather than "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
