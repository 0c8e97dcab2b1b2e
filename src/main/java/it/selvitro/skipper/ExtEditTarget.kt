package it.selvitro.skipper

import it.selvitro.skipper.data.ExtService
import it.selvitro.skipper.ui.ExtPrefill

/** Bersaglio attivo del modal Ext: nuovo (con eventuale prefill) o edit di un servizio esistente. */
internal data class ExtEditTarget(val prefill: ExtPrefill? = null, val existing: ExtService? = null)
