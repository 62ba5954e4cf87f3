/*
 * Callback fired on account changes. The default implementation ignores the passed accountId and
 * has the access coordinator, telemetry and collection registration runtimes, each obtained from
 * the context, react to the change.
 */
package com.selterio.anyfield

import android.content.Context

import com.selterio.anyfield.access.ClientAccessCoordinator
import com.selterio.anyfield.mapgocollection.CollectionRegistrationRuntime
import com.selterio.anyfield.telemetry.TelemetryRuntime

fun interface AccountSessionEvents {
    fun changed(context: Context, accountId: String?)

    companion object {
        // 账号切换后依次通知权限、遥测与采集注册。
        val Default = AccountSessionEvents { context, _ ->
            ClientAccessCoordinator.get(context).sessionChanged()
            TelemetryRuntime.get(context).accountChanged()
            CollectionRegistrationRuntime.get(context).wake()
        }
    }
}
