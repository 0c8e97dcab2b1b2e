package it.selvitro.skipper.data

import it.selvitro.core.model.bkJson
import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization, every property with a default value is optional, so input needs
 * only id and status. Missing lists decode as empty, missing text fields as null, and a missing
 * canAnswer as false.
 */
@Serializable
data class SkipperRecap(
    val id: String,
    val serviceDate: String? = null,
    val status: String,
    val canAnswer: Boolean = false,
    val title: String? = null,
    val subtitle: String? = null,
    val footnote: String? = null,
    val statusLabel: String? = null,
    val sentAt: String? = null,
    val acknowledgedAt: String? = null,
    val problems: List<SkipperRecapProblem> = emptyList(),
    val supersededBy: String? = null,
    val services: List<SkipperRecapService> = emptyList(),
)

/*
 * Sends the operator's answer to a service recap. Acknowledging and reporting a problem both go
 * through one private POST, which encodes a RecapAnswerBody with bkJson and decodes the reply as
 * SkipperRecapAnswerResponse.
 */
@Throws(SkipperApiException.Offline::class, SkipperApiException.Unauthorized::class)
suspend fun SkipperApi.ackRecap(id: String): SkipperRecapAnswerResponse =
    answerRecap(id, RecapAnswerBody(action = "ack"))

/**
 * The note is sent unchanged here; trimming and the length limits live in SkipperRecapLogic.note.
 */
@Throws(SkipperApiException.Offline::class, SkipperApiException.Unauthorized::class)
suspend fun SkipperApi.reportRecapProblem(
    id: String,
    serviceId: String,
    note: String,
): SkipperRecapAnswerResponse =
    answerRecap(id, RecapAnswerBody(action = "problem", serviceId = serviceId, note = note))

/**
 * Both answers hit the same path keyed by recap id; only the body's action tells them apart.
 */
@Throws(SkipperApiException.Offline::class, SkipperApiException.Unauthorized::class)
private suspend fun SkipperApi.answerRecap(id: String, body: RecapAnswerBody): SkipperRecapAnswerResponse =
    operatorRequest(
        path = "api/skipper-app/service-recap/$id",
        serializer = SkipperRecapAnswerResponse.serializer(),
        method = "POST",
        body = bkJson.encodeToString(RecapAnswerBody.serializer(), body),
    )
