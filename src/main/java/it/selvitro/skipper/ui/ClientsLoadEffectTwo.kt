package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.ClientRow
import it.selvitro.skipper.data.SkipperApi

/** Carica di nuovo l'elenco dei clienti della schermata. */
suspend fun clientsLoadEffectTwo(
    api: SkipperApi,
    items: MutableState<List<ClientRow>>,
    loadError: MutableState<String?>,
    migrationPending: MutableState<Boolean>,
    toast: MutableState<BkToastData?>,
) = clientsScreenLoad(api, items, loadError, migrationPending, toast)
