/*
 * Each vertical pairs the JSON key read by DirectBookingSettings with Italian display phrases.
 */
package it.selvitro.skipper.data

enum class DirectVertical(val key: String, val title: String, val subject: String, val withArticle: String) {
    Boat("boat", "Barche", "le tue barche", "le barche"),
    Tour("tour", "Tour in barca", "i tuoi tour in barca", "i tour in barca"),
    ;
}
