package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.ClientRow
import it.selvitro.skipper.data.SkipperApi

/** Carica l'elenco dei clienti della schermata. */
suspend fun clientsLoadEffectOne(
    api: SkipperApi,
    items: MutableState<List<ClientRow>>,
    loadError: MutableState<String?>,
    migrationPending: MutableState<Boolean>,
    toast: MutableState<BkToastData?>,
) = clientsScreenLoad(api, items, loadError, migrationPending, toast)
