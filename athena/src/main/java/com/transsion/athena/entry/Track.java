/*
 * A plain holder. AthenaAnalytics.track fills the tid, name and JSON text, then hands the Track to
 * the worker's save; flag is not set there.
 */
package com.transsion.athena.entry;

/**
 * One tracked event: its tid, name, JSON fields and the flag that tells how it was stored.
 */
public class Track {

    private int tid;
    private String eventName;
    private String jsonData;
    private int flag;

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
