/*
 * Four static helpers each make one Android platform call: building a WebMessage, a TracingConfig
 * builder or a JobInfo content trigger, or setting a window's display cutout mode; three other
 * methods do nothing.
 */
package androidx.work.impl.utils

import android.app.job.JobInfo
import android.net.Uri
import android.view.WindowManager
import android.webkit.TracingConfig
import android.webkit.WebMessage
import android.webkit.WebMessagePort

object `NetworkApi23$$ExternalSyntheticApiModelOutline0` {
    // Empty outlines with no body.
    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun noOpAlt() {
    }

    @JvmStatic
    fun noOpExtra() {
    }

    @JvmStatic
    fun m(str: String?, webMessagePortArr: Array<WebMessagePort>?): WebMessage {
        return WebMessage(str, webMessagePortArr)
    }

    /**
     * The int is assigned unchecked.
     */
    @JvmStatic
    fun m(layoutParams: WindowManager.LayoutParams, i: Int) {
        layoutParams.layoutInDisplayCutoutMode = i
    }

    @JvmStatic
    fun m(): TracingConfig.Builder {
        return TracingConfig.Builder()
    }

    /**
     * The int holds the trigger's flags.
     */
    @JvmStatic
    fun m(uri: Uri?, i: Int): JobInfo.TriggerContentUri {
        return JobInfo.TriggerContentUri(uri, i)
    }
}
