/*
 * Formats an amount in euro the Italian way; shared by the departure, gare and voucher texts.
 */
package it.selvitro.skipper.ui

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Whole amounts drop their decimals because value % 1.0 is then 0.0: 120.0 prints with no fraction
 * digits, while 120.5 allows up to two. A new formatter is built on every call.
 */
fun euro(value: Double): String = NumberFormat.getCurrencyInstance(Locale.ITALY)
    .apply { currency = Currency.getInstance("EUR"); maximumFractionDigits = if (value % 1.0 == 0.0) 0 else 2 }
    .format(value)
