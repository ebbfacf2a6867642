package com.transsion.core.log;

import android.util.Log;

/**
 * Stand-in for the maker's log library: writes through android.util.Log under the global tag. The
 * head is the calling thread and frame; the border frames an entry with lines.
 */
public class ObjectLogUtils {

    private static final String BORDER = "────────────────────────────────────────";

    private String globalTag = "";
    private boolean logHead;
    private boolean border;

    public void d(Object... contents) {
        log(Log.DEBUG, contents);
    }

    public void i(Object... contents) {
        log(Log.INFO, contents);
    }

    public void w(Object... contents) {
        log(Log.WARN, contents);
    }

    public void e(Object... contents) {
        log(Log.ERROR, contents);
    }

    public void json(String json) {
        log(Log.DEBUG, json == null ? "null" : json);
    }

    private void log(int priority, Object... contents) {
        StringBuilder msg = new StringBuilder();
        if (logHead) {
            // frame 0 is getStackTrace, 1 this method, 2 the level method, 3 its caller
            StackTraceElement[] frames = Thread.currentThread().getStackTrace();
            msg.append(Thread.currentThread().getName()).append(", ")
                    .append(frames.length > 3 ? frames[3] : "").append('\n');
        }
        for (Object content : contents) {
            msg.append(content instanceof Throwable ? Log.getStackTraceString((Throwable) content) : content).append(' ');
        }
        String text = msg.toString().trim();
        Log.println(priority, globalTag, border ? BORDER + '\n' + text + '\n' + BORDER : text);
    }

    public static class Builder {

        private final ObjectLogUtils log = new ObjectLogUtils();

        public Builder setGlobalTag(String tag) {
            log.globalTag = tag;
            return this;
        }

        public Builder setLogHeadSwitch(boolean on) {
            log.logHead = on;
            return this;
        }

        public Builder setBorderSwitch(boolean on) {
            log.border = on;
            return this;
        }

        public ObjectLogUtils create() {
            return log;
        }
    }
}
