/*
 * The client-language picker shared by the client form and the external-service form, in a file
 * of its own so that either form can use it.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import it.selvitro.core.design.BkPickerField
import it.selvitro.core.design.BkPickerOption

/** Picker lingua cliente. `locale == null` = "Non indicata". */
@Composable
internal fun SkLocalePicker(label: String, locale: String?, onChange: (String?) -> Unit, modifier: Modifier = Modifier) {
    BkPickerField(
        label,
        value = locale?.let { ClientVoucherText.localeLabel(it) } ?: "Non indicata",
        options = buildList {
            // The "Non indicata" option is offered only while locale is null, so once a code is
            // chosen the list holds only the codes from ClientVoucherText.locales.
            if (locale == null) add(BkPickerOption("Non indicata", selected = true) { onChange(null) })
            ClientVoucherText.locales.forEach { code ->
                add(BkPickerOption(ClientVoucherText.localeLabel(code), selected = code == locale) { onChange(code) })
            }
        },
        modifier = modifier.testTag("locale-picker"),
    )
}
