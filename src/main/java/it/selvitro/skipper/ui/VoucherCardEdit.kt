/*
 * Wraps onForm and form as a function value; invoking it with a field transform passes all three
 * on to voucherCardEdit.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.OperatorVoucherFields

internal class VoucherCardEdit(
    private val onForm: (VoucherFormState) -> Unit,
    private val form: VoucherFormState,
) : ((OperatorVoucherFields) -> OperatorVoucherFields) -> Unit {

    override fun invoke(transform: (OperatorVoucherFields) -> OperatorVoucherFields) {
        voucherCardEdit(onForm, form, transform)
    }
}
