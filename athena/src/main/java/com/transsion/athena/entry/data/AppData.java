/*
 * Keeps one tracked event's id, its name and two JSON-object strings (fixed points and shifting
 * points). It saves them as a ".event" and a ".shift" file under an "event" folder in the app's
 * files directory. buildJson merges both strings into an outgoing JSON object. The constructor
 * runs init, which sets the static eventDir shared by every instance, so the static path helpers
 * give usable paths only after some AppData has been built.
 */
package com.transsion.athena.entry.data;

import android.text.TextUtils;
import android.util.Log;

import com.transsion.athena.entry.Track;
import com.transsion.athena.upload.DataUtils;
import com.transsion.athena.utils.AthenaUtils;
import com.transsion.core.CoreUtil;
import com.transsion.json.annotations.TserializedName;

import java.io.File;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class AppData implements BaseData {
    private int tid;
    private @TserializedName(include = false)
    static String eventDir;
    private String eventName;
    /**
     * Starts as an empty JSON object, so buildJson parses cleanly when nothing was loaded or set.
     */
    private String points = "{}";
    private String eventPoints = "{}";

    public AppData(Track track, String event) {
        this.tid = track.getTid();
        this.eventName = event;
        init();
        // a flag of 1 restores previously saved points from disk
        if (track.getFlag() == 1) {
            loadPoints(tid, eventName);
        }

    }

    /**
     * Recomputes the shared eventDir on every construction and creates the folder when it is
     * missing.
     */
    public void init(){
        eventDir = CoreUtil.getContext().getFilesDir() + File.separator + "event" + File.separator;
        File dir = new File(eventDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static String getFilePath(){
        return eventDir;
    }

    /**
     * For example, tid 12 and event "click" give eventDir + "12_click.event". Locale.ENGLISH keeps
     * the digits ASCII whatever the device locale is.
     */
    public static String getEventFileName(int tid, String eventName) {
        return eventDir + String.format(Locale.ENGLISH,"%d_%s.event",tid,eventName);
    }
    public static String getShiftFileName(int tid, String eventName) {
        return eventDir + String.format(Locale.ENGLISH,"%d_%s.shift",tid,eventName);
    }

    /**
     * Writes points to the .event file and eventPoints to the .shift file for this tid and event
     * name.
     */
    public void insertEventPoint() {
        DataUtils.bufferSave(getEventFileName(tid, eventName), points);
        DataUtils.bufferSave(getShiftFileName(tid, eventName), eventPoints);

    }

    /**
     * TextUtils.isEmpty also treats null as empty, so a read that yields nothing falls back to
     * "{}" for each string on its own.
     */
    private  void loadPoints(int tid, String eventName) {
        points = DataUtils.readFile(new File(getEventFileName(tid, eventName)));
        if (TextUtils.isEmpty(points)) {
            points = "{}";
        }
        eventPoints = DataUtils.readFile(new File(getShiftFileName(tid, eventName)));
        if (TextUtils.isEmpty(eventPoints)) {
            eventPoints = "{}";
        }
    }


    public void updateEventPoint() {
        insertEventPoint();
    }


    @Override
    public String toString() {
        return "AppData{" +
                "" +
                ", eventName='" + eventName + '\'' +
                ", fixedData='" + points + '\'' +
                ", shiftyData='" + eventPoints + '\'' +
                '}';
    }

    @Override
    public void buildJson(JSONObject json) {
        // Keys from points are copied first and keys from eventPoints second, so on a shared key
        // the shifting value wins: {"a":1} and {"a":2} leave a=2. A key equal to HeadData.EVENT
        // would replace the event name. If either string is not valid JSON, the error is logged
        // and any keys already copied stay in json.
        try {
            json.put(HeadData.EVENT, eventName);

            if (points != null && !TextUtils.isEmpty(points)) {
                JSONObject item = new JSONObject(points);
                Iterator<String> it = item.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    json.put(key, item.get(key));
                }
            }
            if (eventPoints != null && !TextUtils.isEmpty(eventPoints)) {
                JSONObject item = new JSONObject(eventPoints);
                Iterator<String> it = item.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    json.put(key, item.get(key));
                }
            }

        } catch (Exception e) {
            AthenaUtils.LOG.e("buildJson error:" + e.getMessage());
            AthenaUtils.LOG.e(Log.getStackTraceString(e));
        }

    }

    /**
     * Widens the int id to long.
     */
    public long getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public void setFixedData(String points) {
        this.points = points;
    }

    public String getShiftyData() {
        return eventPoints;
    }

    public void setShiftyData(String eventPoints) {
        this.eventPoints = eventPoints;
    }
}
