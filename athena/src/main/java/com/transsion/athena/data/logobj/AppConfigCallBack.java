/*
 * Abstract callback that receives one tid configuration bean per call.
 */
package com.transsion.athena.data.logobj;

import com.transsion.athena.entry.config.TidConfigBean;

public abstract class AppConfigCallBack {
    public abstract void call(TidConfigBean tidBean);
}
