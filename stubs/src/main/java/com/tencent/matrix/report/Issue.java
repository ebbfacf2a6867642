package com.tencent.matrix.report;

import org.json.JSONObject;

/**
 * Stand-in for Tencent Matrix: what a plugin reports, a tag and its JSON content.
 */
public class Issue {

    private final String tag;
    private final JSONObject content;

    public Issue(String tag, JSONObject content) {
        this.tag = tag;
        this.content = content;
    }

    public String getTag() {
        return tag;
    }

    public JSONObject getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "Issue{tag=" + tag + ", content=" + content + '}';
    }
}
