/*
 * Pairs a tid with its TidConfig, and Tson serializes both inside AppConfig's list. The
 * no-argument constructor starts with a fresh TidConfig, so setServerData can fill it in place.
 */
package com.transsion.athena.entry.config;

import com.transsion.json.annotations.TserializedName;

public class TidConfigBean {

    @TserializedName
    private int tid;

    @TserializedName
    private TidConfig tidConfig = new TidConfig();

    public TidConfigBean() {
    }

    public TidConfigBean(int tid, TidConfig tidConfig) {
        this.tid = tid;
        this.tidConfig = tidConfig;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public int getTid() {
        return tid;
    }

    public void setTidConfig(TidConfig tidConfig) {
        this.tidConfig = tidConfig;
    }

    public TidConfig getTidConfig() {
        return tidConfig;
    }
}
