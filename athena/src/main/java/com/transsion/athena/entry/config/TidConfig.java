/*
 * Push and sampling settings of one tid, read from and written to app.config through Tson by the
 * annotated fields. As ConfigPullTest shows, the pull converts the server's short keys: cv minutes
 * become pushDuration, ur becomes urHash, iw becomes netWorkFlag, ct becomes streamFlag, enmin and
 * enmax become unMin and unMax, num becomes maxCachedItems and s becomes sessionExpired.
 */
package com.transsion.athena.entry.config;

import com.transsion.json.annotations.TserializedName;

/**
 * Push settings of one tid. dataFlag -1 means nothing waits for upload; the gmin..gmax bucket
 * range 0..100 takes every device.
 */
public class TidConfig {

    /**
     * UploadTest expects this to be at or after the moment a window's upload ran.
     */
    @TserializedName
    private long pushTime;
    /**
     * In milliseconds: cv 5 gives 300000.
     */
    @TserializedName
    private long pushDuration;
    /**
     * TrackTest shows ur -1 storing nothing for the tid, while ur 100 stores every event.
     */
    @TserializedName
    private int urHash;
    /**
     * The bucket bounds are compared with the 0..99 bucket from AthenaUtils.getHashCode; the
     * defaults hold when the server sends no gmin or gmax.
     */
    @TserializedName
    private int gmin = 0;
    @TserializedName
    private int gmax = 100;
    @TserializedName
    private int unMin;
    @TserializedName
    private int unMax;
    /**
     * UploadTest with num 2: two events wait locally, and the third makes the upload run before
     * the window ends.
     */
    @TserializedName
    private int maxCachedItems;
    /**
     * Raised one at a time by addOneCachedItem or set directly.
     */
    @TserializedName
    private int cachedItems;
    /**
     * In milliseconds: s 6 gives 360000.
     */
    @TserializedName
    private long sessionExpired;
    @TserializedName
    private int streamFlag;
    /**
     * With iw 1 (netWorkFlag 1) the files are held while the active network is not Wi-Fi.
     */
    @TserializedName
    private int netWorkFlag;
    /**
     * Both a fresh pull and a finished upload leave this at -1.
     */
    @TserializedName
    private int dataFlag = -1;

    public long getPushTime() {
        return pushTime;
    }

    public void setPushTime(long pushTime) {
        this.pushTime = pushTime;
    }

    public long getPushDuration() {
        return pushDuration;
    }

    public void setPushDuration(long pushDuration) {
        this.pushDuration = pushDuration;
    }

    public int getUrHash() {
        return urHash;
    }

    public void setUrHash(int urHash) {
        this.urHash = urHash;
    }

    public int getGmin() {
        return gmin;
    }

    public void setGmin(int gmin) {
        this.gmin = gmin;
    }

    public int getGmax() {
        return gmax;
    }

    public void setGmax(int gmax) {
        this.gmax = gmax;
    }

    public int getUnMin() {
        return unMin;
    }

    public void setUnMin(int unMin) {
        this.unMin = unMin;
    }

    public int getUnMax() {
        return unMax;
    }

    public void setUnMax(int unMax) {
        this.unMax = unMax;
    }

    public int getMaxCachedItems() {
        return maxCachedItems;
    }

    public void setMaxCachedItems(int maxCachedItems) {
        this.maxCachedItems = maxCachedItems;
    }

    public int getCachedItems() {
        return cachedItems;
    }

    public void setCachedItems(int cachedItems) {
        this.cachedItems = cachedItems;
    }

    /**
     * There is no bound check here.
     */
    public void addOneCachedItem() {
        cachedItems++;
    }

    public long getSessionExpired() {
        return sessionExpired;
    }

    public void setSessionExpired(long sessionExpired) {
        this.sessionExpired = sessionExpired;
    }

    public int getStreamFlag() {
        return streamFlag;
    }

    public void setStreamFlag(int streamFlag) {
        this.streamFlag = streamFlag;
    }

    public int getNetWorkFlag() {
        return netWorkFlag;
    }

    public void setNetWorkFlag(int netWorkFlag) {
        this.netWorkFlag = netWorkFlag;
    }

    public int getDataFlag() {
        return dataFlag;
    }

    public void setDataFlag(int dataFlag) {
        this.dataFlag = dataFlag;
    }

    @Override
    public String toString() {
        return "TidConfig{pushTime=" + pushTime + ", pushDuration=" + pushDuration + ", urHash=" + urHash
                + ", gmin=" + gmin + ", gmax=" + gmax + ", unMin=" + unMin + ", unMax=" + unMax
                + ", maxCachedItems=" + maxCachedItems + ", cachedItems=" + cachedItems
                + ", sessionExpired=" + sessionExpired + ", streamFlag=" + streamFlag
                + ", netWorkFlag=" + netWorkFlag + ", dataFlag=" + dataFlag + '}';
    }
}
