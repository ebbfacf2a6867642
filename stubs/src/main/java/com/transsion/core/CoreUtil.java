package com.transsion.core;

import android.content.Context;

/**
 * Stand-in for the maker's core library, which no registry serves: it holds the application
 * context that the SDK reads everywhere.
 */
public class CoreUtil {

    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
