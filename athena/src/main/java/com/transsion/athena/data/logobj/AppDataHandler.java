/*
 * Turns tracked events into stored records in two ways. saveToDB parses a track's JSON and sorts
 * each key into plain fixed data or merged "shifty" data on an AppData, then calls
 * updateEventPoint. saveToFile writes a head record and the event's raw JSON straight into a
 * LogBuilder on the fixed stream. convertDBToFile later finds the event files for the builder's
 * tid, writes each one as a head plus AppData record, and deletes that tag's files. One HeadData
 * object is shared by every call and refilled before each head is written.
 */
package com.transsion.athena.data.logobj;

import android.util.Log;

import com.transsion.athena.constant.Constants;
import com.transsion.athena.data.LogBuilder;
import com.transsion.athena.data.transfer.TransferLog;
import com.transsion.athena.entry.Track;
import com.transsion.athena.entry.data.AppData;
import com.transsion.athena.entry.data.HeadData;
import com.transsion.athena.upload.DataUtils;
import com.transsion.athena.utils.AthenaUtils;
import com.transsion.core.deviceinfo.DeviceInfo;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppDataHandler {

    /**
     * Reused across calls: fillHeadData overwrites its tid and GAID each time, so it only holds
     * the last values written.
     */
    private HeadData headData = new HeadData();

    public void saveToDB(Track track) {
        try {

            String tagName = track.getEventName();
            JSONObject json = new JSONObject(track.getJsonData());

            Iterator<String> keys = json.keys();

            AppData eventDO = new AppData(track, tagName);
            JSONObject fixedJson = new JSONObject();
            // Starts from the shifty data the new AppData already reports for this track and tag,
            // so add and append work on top of it.
            JSONObject shiftyJson = new JSONObject(eventDO.getShiftyData());

            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                // A one-element placeholder sends any value that is not a String (numbers,
                // booleans) to the plain fixed branch below.
                String[] split = new String[1];
                // String values are split on '&', e.g. "5&add" gives ["5","add"]; split drops
                // trailing empty parts, so "a&" gives just ["a"].
                if (value.getClass().getName().contains("String")) {
                    split = ((String) value).split("&");
                }
                // Nested objects are checked before the '&' rules and are always appended to a
                // JSON array under their key in the shifty data.
                if (value.getClass().getName().contains("JSONObject")) {
                    JSONArray array = new JSONArray();
                    if (shiftyJson.has(key)) {
                        array = shiftyJson.getJSONArray(key);
                    }
                    array.put(value);
                    shiftyJson.put(key, array);
                } else if (split.length > 2) {
                    throw new IllegalArgumentException("value &  > 2");
                } else if (split.length == 1) {
                    try {
                        fixedJson.put(key, value);
                    } catch (Exception e) {
                        AthenaUtils.LOG.e(Log.getStackTraceString(e));
                    }
                } else if (split.length == 2) {
                    if (shiftyJson.has(key)) {
                        // Example: the shifty value is 3 and the value is "5&add", so 8 is stored.
                        // A non-numeric existing value or prefix throws and aborts the track.
                        if (Constants.TYPE_ADD.equals(split[1])) {
                            long add = shiftyJson.getLong(key);
                            shiftyJson.put(key, add + Long.parseLong(split[0]));
                        } else if (Constants.TYPE_APPEND.equals(split[1])) {
                            String str = split[0];
                            JSONArray array = shiftyJson.getJSONArray(key);
                            array.put(str);
                            shiftyJson.put(key, array);
                        }
                    } else {
                        // For a new key, add stores the number and append starts a one-element
                        // array. Any other suffix drops the key from both payloads.
                        if (Constants.TYPE_ADD.equals(split[1])) {
                            shiftyJson.put(key, Long.parseLong(split[0]));
                        } else if (Constants.TYPE_APPEND.equals(split[1])) {
                            JSONArray array = new JSONArray();
                            array.put(split[0]);
                            shiftyJson.put(key, array);
                        }
                    }
                }
            }
            // Reached only if every key was handled without an exception; only then are both
            // payloads set and the event point updated.
            eventDO.setFixedData(fixedJson.toString());
            eventDO.setShiftyData(shiftyJson.toString());
            eventDO.updateEventPoint();
        } catch (Exception e) {
            AthenaUtils.LOG.e(Log.getStackTraceString(e));
        }
    }

    /**
     * Takes the tid from the builder and the GAID from DeviceInfo, then writes the head record.
     */
    private void fillHeadData(LogBuilder builder) {
        headData.setTid(builder.getTid());
        headData.setGaId(DeviceInfo.getGAId());
        builder.makeJson(headData);
    }

    public void saveToFile(LogBuilder builder, Track track) {
        // The head uses the builder's current tid. The next line replaces it with the track's tid,
        // so the two can differ.
        fillHeadData(builder);
        builder.setTid(track.getTid());
        // Forces the fixed stream, whatever flag the caller set before.
        builder.setStreamFlag(TransferLog.STREAM_FLAG_FIXED);
        if (null != track) {
            AppData eventDO = new AppData(track, track.getEventName());
            // Raw JSON becomes the fixed data unchanged and the shifty data is emptied; no '&'
            // handling happens on this path.
            eventDO.setFixedData(track.getJsonData());
            eventDO.setShiftyData("");
            builder.makeJson(eventDO);
        }
        builder.endJson();
    }

    /**
     * Moves stored event points into the builder, one record with its head per matching file.
     * endJson runs once more at the end, even if no file matched.
     */
    public void convertDBToFile(LogBuilder builder) {
        String filePath = AppData.getFilePath();
        List<File> list = DataUtils.listFileSortByModifyTime(filePath);
        // An empty or missing listing returns here, before the final endJson.
        if (list == null || list.size() == 0) return;
        String tagName = "";
        String tid = builder.getTid() + "";
        for (File file : list) {
            if (file.isFile()) {
                String name = file.getName();
                // Matches names such as "1234_login.event" for tid 1234.
                if (name.startsWith(tid + "_") && name.endsWith("event")) {
                    // Files of MAX_DB_SIZE (900 × 1024 bytes) or more are skipped and remain on disk.
                    if (file.length() < Constants.MAX_DB_SIZE) {
                        // Tag is the text between the first '_' and the first '.', e.g.
                        // "1234_login.event" gives "login".
                        tagName = name.substring(name.indexOf("_") + 1, name.indexOf("."));
                        fillHeadData(builder);
                        Track track = new Track();
                        // The placeholder track carries only the tid and the fixed flag; the
                        // record's content comes from the AppData built from this tid and tag.
                        track.setTid(builder.getTid());
                        track.setFlag(TransferLog.STREAM_FLAG_FIXED);
                        AppData eventDO = new AppData(track, tagName);
                        builder.makeJson(eventDO);
                        builder.endJson();
                        // Both files for this tid and tag are deleted right after endJson, and its
                        // result is not checked.
                        new File(AppData.getEventFileName(builder.getTid(), tagName)).delete();
                        new File(AppData.getShiftFileName(builder.getTid(), tagName)).delete();
                    }
                }
            }
        }
        builder.endJson();
    }
}
