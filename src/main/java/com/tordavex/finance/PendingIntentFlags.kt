/*
 * Supplies one shared PendingIntent flag combination.
 */
package com.tordavex.finance

import android.app.PendingIntent

internal object PendingIntentFlags {
    fun compat(): Int {
        // Matching existing intents get new extras; senders cannot modify them.
        return PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }
}
