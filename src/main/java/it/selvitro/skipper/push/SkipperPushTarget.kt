/*
 * A closed set of destinations that SkipperPushRoute produces from push data or app links, so a
 * when over these targets can be exhaustive.
 */
package it.selvitro.skipper.push

import it.selvitro.skipper.data.SkipperChatTarget

/** Destinazione di un deep-link push. */
sealed interface SkipperPushTarget {
    data object Requests : SkipperPushTarget

    data object Messages : SkipperPushTarget

    data object Calendar : SkipperPushTarget

    data class Gara(val jobId: String) : SkipperPushTarget

    data class Chat(val target: SkipperChatTarget) : SkipperPushTarget

    data object Fleet : SkipperPushTarget

    /**
     * Holds the date as the yyyy-MM-dd text that passed dayRegex, not as a parsed date.
     */
    data class Day(val date: String) : SkipperPushTarget

    data class BoatEdit(val boatId: String) : SkipperPushTarget
}
