/*
 * Compose pieces for the screen listing race offers: a boat thumbnail, a segmented-switch option,
 * an uppercase section label and the row for an offer already sent. The offer row asks GareLogic
 * for the offer's origin and for a status label with a tone. It then turns that tone into a chip
 * tone and an icon. offerRowContent draws the row inside a BkCard.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.MyGaraOffer
import it.selvitro.skipper.ui.components.bkNoRippleClickable

/** Boat photo 64×48; without a url it shows a boat icon instead. */
@Composable
private fun GaraBoatPhoto(url: String?) {
    val shape = RoundedCornerShape(10.dp)
    // Image and fallback Box share this one modifier, so both keep the same 64×48 size, rounded
    // clip and background; the clip comes before the background so the fill gets the rounded
    // corners.
    val modifier = Modifier
        .size(width = 64.dp, height = 48.dp)
        .clip(shape)
        .background(BkColor.fieldBg, shape)
    if (url != null) {
        // The boat icon serves as both the loading placeholder and the error image, so a url that
        // fails looks the same as having no url; Crop fills the whole 64×48 box and trims any
        // overflow.
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = modifier,
            placeholder = rememberVectorPainter(Icons.Filled.DirectionsBoat),
            error = rememberVectorPainter(Icons.Filled.DirectionsBoat),
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center,
        ) {
            // With no url there is no loading, so the 18dp icon is simply centered on the field
            // background.
            Icon(Icons.Filled.DirectionsBoat, null, Modifier.size(18.dp), BkColor.faint)
        }
    }
}

/** Segmented-switch option. */
@Composable
private fun SegOption(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Selected gives an Azure fill with white text, unselected a transparent fill with Muted text;
    // padding comes after the clickable, so the padded area also takes taps.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) BkColor.azure else Color.Transparent)
            .bkNoRippleClickable(onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            maxLines = 1,
            style = TextStyle(
                color = if (selected) Color.White else BkColor.muted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
    }
}

/**
 * Header text for a section, uppercased before display, e.g. "sent" shows as "SENT".
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text.uppercase(),
        style = TextStyle(
            color = BkColor.faint,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.6.sp,
        ),
    )
}

/** Row of an offer already sent. */
@Composable
fun MyGaraOfferRow(offer: MyGaraOffer) {
    val origin = GareLogic.from(offer)
    // True only for the Partner origin.
    val partner = origin == GareLogic.Origin.Partner
    val (status, tone) = GareLogic.statusLabel(offer.status, origin)
    // The when is an expression with no else branch, so it must cover every Tone; adding a Tone
    // means adding its chip tone and icon here.
    val (chipTone, icon) = when (tone) {
        GareLogic.Tone.Waiting -> BkChipTone.Amber to Icons.Filled.HourglassTop
        GareLogic.Tone.Sent -> BkChipTone.Azure to Icons.Filled.Send
        GareLogic.Tone.Won -> BkChipTone.Ok to Icons.Filled.Check
        GareLogic.Tone.Lost -> BkChipTone.Muted to Icons.Filled.Close
    }
    // offerRowContent gets the mapped chip tone and icon and also the raw tone.
    BkCard(modifier = Modifier.fillMaxWidth(), corner = 14.dp) {
        offerRowContent(offer, origin, partner, status, chipTone, icon, tone)
    }
}
