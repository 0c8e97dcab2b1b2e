/*
 * The inbox: the SelviTro support row, the booking chats and the customer chats, each with its
 * preview, time and unread badge, under a line with the unread total. It loads at once and every
 * 30 s (MessagesScreenPoller) and on a pull (MessagesScreenRefresh); after a failed first load
 * "Riprova" loads once more (MessagesScreenLoadOnce). A row with a target opens its conversation
 * through onOpenChat.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.EventNote
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkRadius
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperChatLogic
import it.selvitro.skipper.data.SkipperChatTarget
import it.selvitro.skipper.data.SkipperInboxItem
import it.selvitro.skipper.data.SkipperInboxResponse
import it.selvitro.skipper.data.messagesInbox

import kotlinx.coroutines.launch

/** Casella dei messaggi; [onOpenChat] apre la conversazione di una riga. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessagesScreen(
    api: SkipperApi,
    onBack: () -> Unit,
    onOpenChat: (SkipperChatTarget) -> Unit,
) {
    // Dark status-bar icons are requested because the column below paints BkColor.screen behind
    // the status bar too; its top padding only moves the content down.
    StatusBarIcons(dark = true)

    // Null means no inbox has arrived yet. loadMessages writes it only on success, so once set it
    // stays non-null and a later failed reload keeps the last list on screen.
    val inbox = remember { mutableStateOf<SkipperInboxResponse?>(null) }
    // A failure message since the last success; loadMessages clears it back to null on each
    // successful load.
    val loadError = remember { mutableStateOf<String?>(null) }
    // Drives the pull indicator. Only MessagesScreenRefresh is handed this state, so that path is
    // the one that can turn it on and off.
    val refreshing = remember { mutableStateOf(false) }
    // Retry and pull loads run in this composition-bound scope, so they are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    // The poller's first round is the initial load.
    LaunchedEffect(Unit) { MessagesScreenPoller(api, inbox, loadError).run() }

    // The status-bar height is applied as padding after the background, so the content starts
    // below the bar while the colour still fills the area behind it.
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Added to the list's bottom padding so the last row can scroll clear of the navigation bar.
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    Column(Modifier.fillMaxSize().background(BkColor.screen).padding(top = statusTop)) {
        BkAppBar("Messaggi", onBack, Modifier.padding(start = 18.dp, end = 18.dp, top = 10.dp, bottom = 2.dp))
        Text(
            SkipperChatLogic.todoLine(inbox.value?.unreadTotal),
            style = TextStyle(color = BkColor.muted, fontSize = 13.sp),
            modifier = Modifier.padding(start = 64.dp, end = 18.dp, bottom = 10.dp).testTag("inbox-todo"),
        )
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)

        // Read into a local val so the else branch can use it as non-null.
        val data = inbox.value
        // Three cases are checked in order. No inbox and no error shows the spinner. No inbox with
        // an error shows the retry view. Any loaded inbox shows the list, even if loadError is set
        // by a later failed reload; that error is not displayed here.
        when {
            data == null && loadError.value == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = BkColor.azure)
            }
            // Reached only when data is null and loadError is non-null, because the first branch
            // took the both-null case.
            data == null -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BkEmptyState(Icons.Filled.Forum, "Impossibile caricare i messaggi", message = loadError.value)
                // Each tap launches a separate load; nothing here stops a second tap while one is
                // running.
                BkGhostButton("Riprova", { scope.launch { MessagesScreenLoadOnce(api, inbox, loadError).run() } }, Modifier.padding(horizontal = 48.dp))
            }
            else -> PullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = { scope.launch { MessagesScreenRefresh(refreshing, api, inbox, loadError).run() } },
                modifier = Modifier.fillMaxSize(),
            ) {
                // The column scrolls itself so the PullToRefreshBox around it receives the drag.
                // The bottom padding is 24 dp plus the navigation-bar inset.
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp).padding(top = 14.dp, bottom = 24.dp + navBottom),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The amber notice sits above the rows; the items in data.items are still
                    // listed beneath it.
                    if (data.customersUnavailable) {
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(BkColor.amberBg).padding(horizontal = 12.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Icon(Icons.Filled.Info, contentDescription = null, tint = BkColor.amber, modifier = Modifier.size(16.dp))
                            Text(
                                "Le chat con i clienti non sono disponibili in questo momento.",
                                style = TextStyle(color = BkColor.ink, fontSize = 13.sp),
                                modifier = Modifier.testTag("inbox-customers-unavailable"),
                            )
                        }
                    }
                    // Rows are drawn in the order the server sent them.
                    for (item in data.items) {
                        // For a row with a target, the let builds a click lambda that captures it.
                        // A null target yields a null onClick, so that row is not clickable at
                        // all.
                        InboxRow(item, item.target?.let { target -> { onOpenChat(target) } })
                    }
                }
            }
        }
    }
}

/** One inbox load into [inbox]; a failure keeps the last inbox and sets [loadError]. */
internal suspend fun loadMessages(
    api: SkipperApi,
    inbox: MutableState<SkipperInboxResponse?>,
    loadError: MutableState<String?>,
) {
    try {
        // The inbox is assigned only after the call returns, so a throwing call leaves the
        // previous inbox untouched.
        inbox.value = api.messagesInbox()
        // Clearing the error after a success moves the screen out of the error branch and back to
        // the list.
        loadError.value = null
    } catch (e: Exception) {
        // An exception without a message still produces readable text for BkEmptyState.
        loadError.value = e.message ?: "Impossibile caricare i messaggi."
    }
}

/** A row: kind icon, title, subtitle, preview, time and badge; no [onClick] when it cannot open. */
@Composable
private fun InboxRow(item: SkipperInboxItem, onClick: (() -> Unit)?) {
    // The same shape is passed to clip and to border, so the outline follows the rounded corners.
    val shape = RoundedCornerShape(BkRadius.card)
    // A null badge means no pill is drawn at the end of the preview row.
    val badge = SkipperChatLogic.badge(item.unread)
    // Modifier order matters here. clip comes before background so the fill is rounded. clickable
    // is added only for a non-null onClick, so rows that cannot open get no ripple or click
    // semantics. Padding comes after clickable so the whole card is the touch target.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(BkColor.card)
            .border(1.dp, BkColor.line, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .testTag("inbox-row-${item.key}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(40.dp).background(BkColor.ghostBg, CircleShape), contentAlignment = Alignment.Center) {
            // An admin item gets the support icon even if it is also a booking. Otherwise a
            // booking gets the note icon, and every other item gets the person icon.
            Icon(
                when {
                    item.isAdmin -> Icons.Filled.SupportAgent
                    item.isBooking -> Icons.AutoMirrored.Filled.EventNote
                    else -> Icons.Filled.Person
                },
                contentDescription = null,
                tint = BkColor.azure,
                modifier = Modifier.size(20.dp),
            )
        }
        // weight(1f) gives the text column all the width left after the 40 dp avatar and the
        // spacing.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The weighted, single-line title ellipsizes, so the time on its right always
                // stays visible. Unread rows use ExtraBold instead of Bold.
                Text(
                    item.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(color = BkColor.ink, fontSize = 15.5.sp, fontWeight = if (item.unread > 0) FontWeight.ExtraBold else FontWeight.Bold),
                    modifier = Modifier.weight(1f),
                )
                // When shortTime returns null for lastMessageAt, no time is shown.
                SkipperChatLogic.shortTime(item.lastMessageAt)?.let {
                    Text(it, style = TextStyle(color = BkColor.faint, fontSize = 12.sp))
                }
            }
            // The subtitle line is skipped when it is null, empty or whitespace only.
            item.subtitle?.takeIf { it.isNotBlank() }?.let {
                Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis, style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp))
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The preview may take two lines and turns ink-coloured when the row has unread
                // messages.
                Text(
                    SkipperChatLogic.preview(item),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(color = if (item.unread > 0) BkColor.ink else BkColor.muted, fontSize = 13.5.sp),
                    modifier = Modifier.weight(1f),
                )
                // A closed chat shows "Chiusa" between the preview and the badge.
                if (item.closed) Text("Chiusa", style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.Bold))
                // The badge text sits in an azure pill, tagged per item key for tests.
                badge?.let {
                    Text(
                        it,
                        style = TextStyle(color = BkColor.card, fontSize = 12.sp, fontWeight = FontWeight.Bold),
                        modifier = Modifier.background(BkColor.azure, CircleShape).padding(horizontal = 8.dp, vertical = 2.dp).testTag("inbox-badge-${item.key}"),
                    )
                }
            }
        }
    }
}
