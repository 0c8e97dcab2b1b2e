/*
 * Picks a haptic constant from the success flag and the platform level, then plays it on the given
 * view; nothing is kept between calls.
 */
package it.selvitro.skipper.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

// Feedback aptico: conferma se ok, rifiuto/pressione lunga altrimenti.
// Da API 30 usa le costanti dedicate CONFIRM/REJECT.

fun bkHaptic(view: View, ok: Boolean) {
    val feedback = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        (if (ok) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.REJECT)
    else
        (if (ok) HapticFeedbackConstants.VIRTUAL_KEY else HapticFeedbackConstants.LONG_PRESS)
    // The Boolean that performHapticFeedback returns is dropped, so callers cannot tell whether
    // the device played anything.
    view.performHapticFeedback(feedback)
}
