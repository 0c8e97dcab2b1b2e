/*
 * Shows a full-screen splash image with the app's name and icon fading in over it, then calls
 * onFinished once it has been shown for a fixed time. SkipperSplash owns the overall timer, and
 * SkipperBrandOverlay runs its own shorter delay. Both timers start when the composable enters
 * composition and are cancelled if it leaves, so onFinished never fires for a splash that was
 * removed early.
 */
package it.selvitro.skipper.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.skipper.R
import kotlinx.coroutines.delay

@Composable
fun SkipperSplash(onFinished: () -> Unit) {
    // Guard flag kept across recompositions, so onFinished runs at most once while this composable
    // stays in composition.
    var didFinish by remember { mutableStateOf(false) }
    // Solid fill drawn beneath the cropped full-screen image.
    Box(Modifier.fillMaxSize().background(Color(0xFF0B1F3B))) {
        Image(
            painter = painterResource(id = R.drawable.splash_key_visual),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        SkipperBrandOverlay()
    }
    // Keyed on Unit, so the 2200 ms wait starts once on entry and is not restarted by
    // recomposition.
    LaunchedEffect(Unit) { delay(2200); if (!didFinish) { didFinish = true; onFinished() } }
}

@Composable
private fun SkipperBrandOverlay() {
    var shown by remember { mutableStateOf(false) }
    // The brand starts animating 300 ms in and, with the 650 ms animation below, is fully shown by
    // about 950 ms, well before the 2200 ms callback.
    LaunchedEffect(Unit) { delay(300); shown = true }
    Column(Modifier.fillMaxSize()) {
        // Leftover height is split 13:87 with the spacer at the end, placing the brand row near
        // the top.
        Spacer(Modifier.weight(.13f))
        // Fade and scale run together, with the row growing from 94% to full size.
        AnimatedVisibility(
            visible = shown,
            modifier = Modifier.fillMaxWidth(),
            enter = fadeIn(tween(650)) + scaleIn(tween(650), initialScale = 0.94f)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Spacer(Modifier.fillMaxWidth(0.08f))
                Image(
                    painter = painterResource(id = R.mipmap.ic_launcher_foreground),
                    contentDescription = "Skipper",
                    modifier = Modifier.size(66.dp)
                )
                Text(
                    text = "Skipper",
                    color = Color.White,
                    fontSize = 42.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-1.2).sp
                )
            }
        }
        Spacer(Modifier.weight(0.87f))
    }
}
