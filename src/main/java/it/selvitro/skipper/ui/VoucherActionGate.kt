/*
 * Allows one voucher action at a time, holding the running one in Compose state so the UI
 * recomposes when it changes.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * *Solo una* azione voucher alla volta: una richiesta di avvio mentre
 * un'altra è in corso viene scartata all'ingresso.
 */
@Stable
class VoucherActionGate {

    /** L'azione in corso. */
    var running by mutableStateOf<Action?>(null)
        private set

    val isBusy: Boolean get() = running != null

    /** Prova a prendere il gate. `false` = un'azione è già in corso. */
    fun begin(action: Action): Boolean {
        if (running != null) return false
        running = action
        return true
    }

    /**
     * This must follow every successful begin, failures included, or the gate stays taken and
     * every later begin returns false.
     */
    fun end() { running = null }

    enum class Action { Save, Send, Preview }
}
