/*
 * Keeps the local edit state of a voucher form as three field snapshots plus the set of editable
 * keys. The changed indicator compares the current fields with the baseline, while the patch
 * compares them with the loaded values. A field can therefore show as changed and still be left
 * out of the patch. The patch is built from OperatorVoucherFields.KEYS, limited to editable keys,
 * and patchJson wraps it together with a version number. The companion builds the form from a
 * fetched VoucherState, with fields starting equal to loaded.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.OperatorVoucherFields
import it.selvitro.skipper.data.VoucherState

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Local form state: a snapshot of the fetched voucher fields ([loaded]),
 * the reference values for the changed indicator ([baseline]), the values
 * being edited now ([fields]), plus the field names declared editable.
 */
data class VoucherFormState(
    val loaded: OperatorVoucherFields,
    val baseline: OperatorVoucherFields,
    val editable: Set<String>,
    val fields: OperatorVoucherFields = loaded,
) {
    /** Field differs from the baseline value (changed indicator). */
    fun isChanged(key: String): Boolean = !fields.same(key, baseline)

    /** Field is shown enabled. */
    fun canEdit(key: String): Boolean = key in editable

    /** Only editable fields that differ from the loaded values go into the patch. */
    fun patch(): Map<String, Any?> = OperatorVoucherFields.KEYS
        .filter { canEdit(it) && !fields.same(it, loaded) }
        .associateWith { fields.jsonValue(it) }

    /**
     * Recomputes the whole patch on every read; it is true only when at least one editable field
     * differs from its loaded value.
     */
    val hasEdits: Boolean get() = patch().isNotEmpty()

    /**
     * Restores loaded, not baseline, so the changed indicator can still mark fields after a reset.
     */
    fun reset(): VoucherFormState = copy(fields = loaded)

    /**
     * Wraps the edited fields together with [baseVersion] into a JSON body
     * of the form `{"fields": {...}, "baseVersion": n}`.
     */
    fun patchJson(baseVersion: Int): String {
        val fieldsJson = buildJsonObject {
            patch().forEach { (key, value) ->
                put(key, when (value) {
                    // Null becomes JSON null and booleans and numbers keep their JSON type; any
                    // other value is sent as its toString text.
                    null -> JsonNull
                    is Boolean -> JsonPrimitive(value)
                    is Number -> JsonPrimitive(value)
                    else -> JsonPrimitive(value.toString())
                })
            }
        }
        return buildJsonObject {
            put("fields", fieldsJson)
            put("baseVersion", JsonPrimitive(baseVersion))
        }.toString()
    }

    companion object {
        /** Builds the form from a fetched voucher, starting the edit from its loaded fields. */
        fun from(state: VoucherState) = VoucherFormState(
            loaded = state.voucher.fields,
            baseline = state.voucher.baseline,
            editable = state.voucher.editable.toSet(),
        )
    }
}
