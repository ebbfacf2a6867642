/*
 * Contract for record types that write their fields into a JSONObject.
 */
package com.transsion.athena.entry.data;

import org.json.JSONObject;

public interface BaseData{
    void buildJson(JSONObject json);
}
