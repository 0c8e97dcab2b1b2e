/*
 * A confirmed booking inside a closure range. No field is read yet, so the backend's keys are
 * skipped when decoding.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
class ClosureConfirmed
