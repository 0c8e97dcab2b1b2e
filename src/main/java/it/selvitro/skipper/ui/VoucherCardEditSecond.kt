/*
 * Behaves like VoucherCardEditFirst: calling it with a field transform forwards onForm, the form
 * and that transform to voucherCardEdit.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.OperatorVoucherFields

internal class VoucherCardEditSecond(
    private val onForm: (VoucherFormState) -> Unit,
    private val form: VoucherFormState,
) : (((OperatorVoucherFields) -> OperatorVoucherFields)) -> Unit {

    override fun invoke(transform: ((OperatorVoucherFields) -> OperatorVoucherFields)) {
        voucherCardEdit(onForm, form, transform)
    }
}
