/*
 * Wraps client and voucher endpoints as extension functions on SkipperApi, each delegating to
 * operatorRequest with a path, an optional query map, an HTTP method and a JSON body encoded with
 * bkJson. The response is decoded with the serializer passed alongside. Calls that pass no method
 * rely on operatorRequest's default. Creating and editing a client send the same ClientUpsertBody.
 * Voucher calls address a service by id in the path.
 */
package it.selvitro.skipper.data

import it.selvitro.core.model.OkResponse
import it.selvitro.core.model.bkJson
import it.selvitro.skipper.ui.VoucherFormState

// --- Clients ---

@Throws(SkipperApiException.Offline::class, SkipperApiException.Unauthorized::class)
suspend fun SkipperApi.clients() =
  operatorRequest("api/skipper-app/clients", ClientsResponse.serializer(), query = mapOf("all" to "1"))

/**
 * Unlike updateClient, the create call decodes an OkIdResponse rather than an OkResponse.
 */
@Throws(SkipperApiException.Offline::class, SkipperApiException.Unauthorized::class)
suspend fun SkipperApi.createClient(body: ClientUpsertBody) =
  operatorRequest(
    "api/skipper-app/clients", OkIdResponse.serializer(), "POST",
    body = bkJson.encodeToString(ClientUpsertBody.serializer(), body),
  )

/**
 * The id is interpolated into the path as given. Every field of the body is sent, including
 * defaults such as archived = false.
 */
@Throws(SkipperApiException.Offline::class, SkipperApiException.Unauthorized::class)
suspend fun SkipperApi.updateClient(id: String, body: ClientUpsertBody) =
  operatorRequest(
    "api/skipper-app/clients/$id", OkResponse.serializer(), "PATCH",
    body = bkJson.encodeToString(ClientUpsertBody.serializer(), body),
  )

@Throws(SkipperApiException.Offline::class, SkipperApiException.Unauthorized::class)
suspend fun SkipperApi.clientSheet(phone: String?, email: String?): ClientSheet {
  // The query holds only the contacts that are present, so null and empty values are treated
  // alike. With both missing, the request carries an empty query.
  val q = mutableMapOf<String, String>()
  if (!phone.isNullOrEmpty()) q["phone"] = phone
  if (!email.isNullOrEmpty()) q["email"] = email
  return operatorRequest("api/skipper-app/clients/by-contact", ClientSheet.serializer(), query = q)
}

@Throws(SkipperApiException.Offline::class, SkipperApiException.Unauthorized::class)
suspend fun SkipperApi.logContact(
  phone: String?,
  email: String?,
  channel: String,
  serviceId: String?,
) {
  // The ContactLogResponse is decoded but not returned, so callers get Unit.
  operatorRequest(
    "api/skipper-app/contact-log", ContactLogResponse.serializer(), "POST",
    body = bkJson.encodeToString(
      ContactLogBody.serializer(),
      ContactLogBody(phone, email, channel, serviceId),
    ),
  )
}

// --- Voucher ---

@Throws(SkipperApiException.Offline::class, SkipperApiException.Unauthorized::class)
suspend fun SkipperApi.voucher(serviceId: String) =
  operatorRequest("api/skipper-app/services/$serviceId/voucher", VoucherState.serializer())

/** PATCH del voucher; la versione base viaggia nel corpo generato da [VoucherFormState.patchJson]. */
@Throws(SkipperApiException.Offline::class, SkipperApiException.Unauthorized::class)
suspend fun SkipperApi.saveVoucher(serviceId: String, form: VoucherFormState, baseVersion: Int) =
  operatorRequest(
    "api/skipper-app/services/$serviceId/voucher", VoucherState.serializer(), "PATCH",
    body = form.patchJson(baseVersion),
  )

/**
 * The channels list and the email are sent together in one VoucherSendBody.
 */
@Throws(SkipperApiException.Offline::class, SkipperApiException.Unauthorized::class)
suspend fun SkipperApi.sendVoucher(
  serviceId: String,
  channels: List<String>,
  email: String,
) =
  operatorRequest(
    "api/skipper-app/services/$serviceId/voucher/send", VoucherSendResponse.serializer(), "POST",
    body = bkJson.encodeToString(VoucherSendBody.serializer(), VoucherSendBody(channels, email)),
  )
