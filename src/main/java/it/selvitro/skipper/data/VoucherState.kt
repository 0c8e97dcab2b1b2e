/*
 * Serializable data model for a voucher snapshot: VoucherState wraps one Voucher with its send
 * records, version records and an optional PDF URL, and every nested type uses
 * kotlinx.serialization, so the whole tree decodes in one pass. Properties with defaults may be
 * absent from the input, but Voucher's fields and baseline, and the undefaulted properties of
 * Send, Version and the option classes, must be present or decoding fails.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class VoucherState(
  val voucher: Voucher,
  val sends: List<Send> = emptyList(),
  val versions: List<Version> = emptyList(),
  val pdfUrl: String? = null,
) {
  @Serializable
  data class Voucher(
    val id: String? = null,
    val version: Int = 0,
    val vertical: String = "skipper",
    val issuer: String = "operator",
    val refCode: String? = null,
    val title: String = "",
    val editable: List<String> = emptyList(),
    val readonlyReason: Map<String, String> = emptyMap(),
    val fields: OperatorVoucherFields,
    val baseline: OperatorVoucherFields,
    val labels: Labels = Labels(),
    val options: Options = Options(),
    val client: Client = Client(),
    val amounts: Amounts = Amounts(),
  )

  @Serializable
  data class Labels(
    val driverName: String? = null,
    val vehicleLabel: String? = null,
  )

  @Serializable
  data class Options(
    val drivers: List<DriverOption> = emptyList(),
    val vehicles: List<VehicleOption> = emptyList(),
  )

  @Serializable
  data class DriverOption(val id: String, val name: String)

  @Serializable
  data class VehicleOption(val id: String, val label: String)

  @Serializable
  data class Client(
    val name: String? = null,
    val phone: String? = null,
    val email: String? = null,
  )

  /**
   * With the defaults, a payload that lacks this object decodes to zero amounts with show false.
   */
  @Serializable
  data class Amounts(
    val show: Boolean = false,
    val total: Double = 0.0,
    val paid: Double = 0.0,
    val dueOnBoard: Double = 0.0,
  )

  /**
   * Timestamps are kept as raw strings, and nothing here parses them or links this version number
   * to Voucher.version.
   */
  @Serializable
  data class Send(
    val version: Int,
    val channel: String,
    val to: String? = null,
    val sentAt: String,
    val openedAt: String? = null,
    val error: String? = null,
  )

  @Serializable
  data class Version(
    val version: Int,
    val createdAt: String,
    val changed: List<String> = emptyList(),
  )
}
