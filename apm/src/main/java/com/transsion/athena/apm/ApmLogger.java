/*
 * Holds one shared log helper tagged "TransApm", with log heads on and borders off, for the
 * package's debug and error output.
 */
package com.transsion.athena.apm;

import com.transsion.core.log.ObjectLogUtils;

public class ApmLogger {
    public static ObjectLogUtils logger = new ObjectLogUtils.Builder()
            .setGlobalTag("TransApm")
            .setLogHeadSwitch(true)
            .setBorderSwitch(false)
            .create();
}
