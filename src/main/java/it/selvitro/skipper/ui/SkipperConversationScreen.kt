/*
 * One conversation: the SelviTro support thread, a booking's thread or a customer chat, as
 * SkipperChatTarget says. The screen loads the messages at once and every 8 s (ConversationPoller),
 * and on a pull (ConversationRefresh); each load merges the new messages into the list through
 * SkipperChatLogic. Rows are bubbles or, for a service recap, a ServiceRecapCard whose problem
 * sheet opens over the list. The composer is hidden when the chat is closed; a first support
 * message opens a thread, whose id the screen keeps for the next loads and sends.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkRadius
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.ChatLinks
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperChatLogic
import it.selvitro.skipper.data.SkipperChatMessage
import it.selvitro.skipper.data.SkipperChatTarget
import it.selvitro.skipper.data.SkipperRecap
import it.selvitro.skipper.data.ackRecap
import it.selvitro.skipper.data.adminChat
import it.selvitro.skipper.data.bookingChat
import it.selvitro.skipper.data.customerChat
import it.selvitro.skipper.data.sendAdminMessage
import it.selvitro.skipper.data.sendBookingMessage
import it.selvitro.skipper.data.sendCustomerMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** La conversazione di [target]; [onBack] torna indietro (alla casella o a chi l'ha aperta). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SkipperConversationScreen(
    api: SkipperApi,
    target: SkipperChatTarget,
    onBack: () -> Unit,
) {
    StatusBarIcons(dark = true)

    // The helpers take the state holders themselves, so each is a MutableState kept per target.
    val adminThreadId = remember(target) { mutableStateOf((target as? SkipperChatTarget.Admin)?.threadId) }
    val messages = remember(target) { mutableStateOf(emptyList<SkipperChatMessage>()) }
    val title = remember(target) { mutableStateOf<String?>(null) }
    val subtitle = remember(target) { mutableStateOf<String?>(null) }
    val closed = remember(target) { mutableStateOf(false) }
    val otherReadUpTo = remember(target) { mutableStateOf<String?>(null) }
    val errorMessage = remember(target) { mutableStateOf<String?>(null) }
    val loaded = remember(target) { mutableStateOf(false) }
    val refreshing = remember(target) { mutableStateOf(false) }
    val recapAnswered = remember(target) { mutableStateOf(emptyMap<String, SkipperRecap>()) }
    val recapSending = remember(target) { mutableStateOf<String?>(null) }
    val recapErrors = remember(target) { mutableStateOf(emptyMap<String, String>()) }
    val recapProblem = remember(target) { mutableStateOf<SkipperRecap?>(null) }
    var draft by remember(target) { mutableStateOf("") }
    var sending by remember(target) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The poller's first round is the initial load.
    LaunchedEffect(target) {
        ConversationPoller(target, api, adminThreadId, messages, title, subtitle, closed, otherReadUpTo, errorMessage, loaded).run()
    }

    val items = messages.value
    val listState = rememberLazyListState()
    // New messages bring the list to the newest one.
    LaunchedEffect(items.size) {
        if (items.isNotEmpty()) listState.scrollToItem(items.size - 1)
    }

    // The text goes out as SkipperChatLogic.outgoing gives it (trimmed, cut to its limit); after a
    // send the conversation is loaded again, so the message shows as the server stored it.
    fun send() {
        val text = SkipperChatLogic.outgoing(draft) ?: return
        if (sending) return
        scope.launch {
            sending = true
            try {
                when (target) {
                    // Without a thread the message opens one; its id is kept for what follows.
                    is SkipperChatTarget.Admin ->
                        api.sendAdminMessage(adminThreadId.value, text).threadId?.let { adminThreadId.value = it }
                    is SkipperChatTarget.Booking -> api.sendBookingMessage(target.threadId, text)
                    is SkipperChatTarget.Customer -> api.sendCustomerMessage(target.conversationId, text)
                }
                draft = ""
                reloadConversation(target, api, adminThreadId, messages, title, subtitle, closed, otherReadUpTo, errorMessage, loaded)
            } catch (e: Exception) {
                errorMessage.value = e.message ?: "Messaggio non inviato. Riprova."
            }
            sending = false
        }
    }

    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    Column(Modifier.fillMaxSize().background(BkColor.screen).padding(top = statusTop).imePadding()) {
        BkAppBar(title.value.orEmpty(), onBack, Modifier.padding(start = 18.dp, end = 18.dp, top = 10.dp, bottom = if (subtitle.value == null) 10.dp else 2.dp))
        subtitle.value?.let {
            Text(
                it,
                style = TextStyle(color = BkColor.muted, fontSize = 13.sp),
                modifier = Modifier.padding(start = 64.dp, end = 18.dp, bottom = 10.dp),
            )
        }
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)
        errorMessage.value?.let {
            Text(
                it,
                style = TextStyle(color = BkColor.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                modifier = Modifier.fillMaxWidth().background(BkColor.dangerBg).padding(horizontal = 18.dp, vertical = 8.dp).testTag("chat-error"),
            )
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (!loaded.value) {
                CircularProgressIndicator(color = BkColor.azure, modifier = Modifier.align(Alignment.Center))
            } else {
                PullToRefreshBox(
                    isRefreshing = refreshing.value,
                    onRefresh = {
                        scope.launch {
                            ConversationRefresh(refreshing, target, api, adminThreadId, messages, title, subtitle, closed, otherReadUpTo, errorMessage, loaded).run()
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    val content = SkipperConversationScreenItemContent(
                        items, scope, api, target,
                        readId = SkipperChatLogic.lastReadId(items, otherReadUpTo.value),
                        isBooking = target is SkipperChatTarget.Booking,
                        recapAnswered, recapSending, recapErrors,
                        adminThreadId, messages, title, subtitle, closed, otherReadUpTo, errorMessage, loaded,
                        recapProblem,
                    )
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize().testTag("chat-list"),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        if (items.isEmpty()) {
                            item {
                                BkEmptyState(
                                    Icons.Filled.Forum,
                                    "Nessun messaggio",
                                    message = if (target is SkipperChatTarget.Admin) "Scrivi a SelviTro: ti rispondiamo qui" else null,
                                )
                            }
                        }
                        items(
                            items.size,
                            key = SkipperConversationScreenItemKey({ (it as SkipperChatMessage).id }, items),
                            contentType = SkipperConversationScreenItemContentType(SkipperConversationScreenNullContentType, items),
                        ) { index -> content(this, index) }
                    }
                }
            }
        }
        if (closed.value) {
            Row(
                Modifier.fillMaxWidth().background(BkColor.card2).padding(horizontal = 18.dp, vertical = 14.dp).padding(bottom = navBottom),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Lock, contentDescription = null, tint = BkColor.muted, modifier = Modifier.size(16.dp))
                Text(SkipperChatLogic.BOOKING_CLOSED_NOTICE, style = TextStyle(color = BkColor.muted, fontSize = 13.sp))
            }
        } else {
            Composer(draft, { draft = it }, sending, ::send, Modifier.padding(bottom = navBottom))
        }
    }

    // A sent report or a recap that is gone both end with a fresh load; the answered copy and the
    // error text stay under the recap's id, where its card reads them.
    recapProblem.value?.let { recap ->
        ServiceRecapProblemSheet(
            api = api,
            recap = recap,
            onSent = { updated ->
                recapAnswered.value = recapAnswered.value + (updated.id to updated)
                recapProblem.value = null
                scope.launch { reloadConversation(target, api, adminThreadId, messages, title, subtitle, closed, otherReadUpTo, errorMessage, loaded) }
            },
            onGone = { message ->
                recapErrors.value = recapErrors.value + (recap.id to message)
                recapProblem.value = null
                scope.launch { reloadConversation(target, api, adminThreadId, messages, title, subtitle, closed, otherReadUpTo, errorMessage, loaded) }
            },
            onDismiss = { recapProblem.value = null },
        )
    }
}

/**
 * Loads [target]'s conversation and merges its messages into [messages]. The support chat without
 * a thread has nothing to load yet. A failure leaves the list as it was and sets [errorMessage];
 * a success clears it. [loaded] turns true after the first attempt either way.
 */
internal suspend fun skipperConversationScreenReload(
    target: SkipperChatTarget,
    api: SkipperApi,
    adminThreadId: MutableState<String?>,
    messages: MutableState<List<SkipperChatMessage>>,
    title: MutableState<String?>,
    subtitle: MutableState<String?>,
    closed: MutableState<Boolean>,
    otherReadUpTo: MutableState<String?>,
    errorMessage: MutableState<String?>,
    loaded: MutableState<Boolean>,
) {
    try {
        when (target) {
            is SkipperChatTarget.Admin -> {
                subtitle.value = SkipperChatLogic.ADMIN_SUBTITLE
                val threadId = adminThreadId.value
                val res = threadId?.let { api.adminChat(it) }
                title.value = res?.title?.takeIf { it.isNotBlank() } ?: SkipperChatLogic.ADMIN_TITLE
                if (res != null) messages.value = SkipperChatLogic.merge(messages.value, SkipperChatLogic.fromAdmin(res.messages))
            }
            is SkipperChatTarget.Booking -> {
                val res = api.bookingChat(target.threadId)
                title.value = SkipperChatLogic.bookingTitle(res)
                subtitle.value = SkipperChatLogic.bookingDetail(res.booking)
                closed.value = res.closed
                otherReadUpTo.value = res.otherReadUpTo
                messages.value = SkipperChatLogic.merge(messages.value, SkipperChatLogic.fromBooking(res.messages, res.booking?.customerName))
            }
            is SkipperChatTarget.Customer -> {
                val res = api.customerChat(target.conversationId)
                title.value = res.customerName?.takeIf { it.isNotBlank() } ?: SkipperChatLogic.CUSTOMER_LABEL
                subtitle.value = res.boatName
                messages.value = SkipperChatLogic.merge(messages.value, SkipperChatLogic.fromCustomer(res.messages, res.customerName))
            }
        }
        errorMessage.value = null
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "Impossibile caricare la conversazione."
    }
    loaded.value = true
}

/** The recap card's "Ricevuto", run through [ConversationRecapAck]: acknowledges [live], then reloads. */
internal fun ackRecap(
    scope: CoroutineScope,
    recapSending: MutableState<String?>,
    api: SkipperApi,
    recapErrors: MutableState<Map<String, String>>,
    recapAnswered: MutableState<Map<String, SkipperRecap>>,
    target: SkipperChatTarget,
    adminThreadId: MutableState<String?>,
    messages: MutableState<List<SkipperChatMessage>>,
    title: MutableState<String?>,
    subtitle: MutableState<String?>,
    closed: MutableState<Boolean>,
    otherReadUpTo: MutableState<String?>,
    errorMessage: MutableState<String?>,
    loaded: MutableState<Boolean>,
    live: SkipperRecap,
) {
    scope.launch {
      // recapSending holds a single id, so the card with this id shows as sending until
      // the request ends either way.
      recapSending.value = live.id
      recapErrors.value = recapErrors.value - live.id
      // The answer carries the recap's new state; without one the recap sent is kept.
      val result = runCatching { api.ackRecap(live.id).parsed ?: live }
      if (result.isSuccess) {
        // Storing the answer under the recap id lets freshest see it on later
        // compositions, before the reload brings a new message list.
        recapAnswered.value = recapAnswered.value + (live.id to result.getOrThrow())
        skipperConversationScreenReload(
          target,
          api,
          adminThreadId,
          messages,
          title,
          subtitle,
          closed,
          otherReadUpTo,
          errorMessage,
          loaded
        )
      } else {
        // A failure with no exception message is stored as the literal "Errore".
        recapErrors.value = recapErrors.value + (live.id to (result.exceptionOrNull()?.message ?: "Errore"))
      }
      recapSending.value = null
    }
}

/**
 * One message. Mine on the right in azure, the other side's on the left with the sender's name;
 * system notes centred, proposals outlined in amber. Links in the text open through
 * [ChatLinks.openInApp]. [isRead] adds "Letto" under the last message of mine the other side has
 * read; in a booking chat a customer's change or cancellation request gets its label.
 */
@Composable
internal fun Bubble(m: SkipperChatMessage, isRead: Boolean, isBooking: Boolean) {
    val time = SkipperChatLogic.bubbleTime(m.createdAt)
    if (m.style == SkipperChatMessage.Style.Note) {
        Text(
            m.body,
            style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp, fontStyle = FontStyle.Italic, textAlign = TextAlign.Center),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
        )
        return
    }
    val shape = RoundedCornerShape(BkRadius.card)
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        m.senderName?.let { Text(it, style = TextStyle(color = BkColor.muted, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)) }
        if (isBooking && !m.mine) {
            SkipperChatLogic.customerRequest(m.body)?.let { BkChip(it, tone = BkChipTone.Amber) }
        }
        val linkStyle = TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline))
        val text = buildAnnotatedString {
            var at = 0
            for (link in ChatLinks.find(m.body)) {
                append(m.body.substring(at, link.start))
                withLink(LinkAnnotation.Clickable(link.url, linkStyle) { ChatLinks.openInApp?.invoke(link.url) }) {
                    append(m.body.substring(link.start, link.end))
                }
                at = link.end
            }
            append(m.body.substring(at))
        }
        Text(
            text,
            style = TextStyle(color = if (m.mine) BkColor.card else BkColor.ink, fontSize = 15.sp),
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(shape)
                .background(if (m.mine) BkColor.azure else BkColor.card)
                .then(
                    if (m.style == SkipperChatMessage.Style.Proposal) Modifier.border(1.5.dp, BkColor.amber, shape)
                    else if (m.mine) Modifier else Modifier.border(1.dp, BkColor.line, shape),
                )
                .padding(horizontal = 13.dp, vertical = 9.dp),
        )
        Text(
            if (isRead) "$time · Letto" else time,
            style = TextStyle(color = BkColor.faint, fontSize = 11.sp),
        )
    }
}

/** Campo del messaggio e tasto di invio, attivo quando c'è un testo da inviare. */
@Composable
private fun Composer(draft: String, onDraft: (String) -> Unit, sending: Boolean, onSend: () -> Unit, modifier: Modifier = Modifier) {
    val canSend = SkipperChatLogic.outgoing(draft) != null && !sending
    Row(
        modifier.fillMaxWidth().background(BkColor.card).padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val shape = RoundedCornerShape(BkRadius.field)
        Box(
            Modifier.weight(1f).clip(shape).background(BkColor.fieldBg).border(1.dp, BkColor.line, shape).padding(horizontal = 14.dp, vertical = 11.dp),
        ) {
            if (draft.isEmpty()) Text("Scrivi un messaggio…", style = TextStyle(color = BkColor.faint, fontSize = 15.sp))
            BasicTextField(
                value = draft,
                onValueChange = onDraft,
                textStyle = TextStyle(color = BkColor.ink, fontSize = 15.sp),
                maxLines = 5,
                cursorBrush = SolidColor(BkColor.azure),
                modifier = Modifier.fillMaxWidth().testTag("chat-input"),
            )
        }
        Box(
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(if (canSend) BkColor.azure else BkColor.line)
                .clickable(enabled = canSend, role = Role.Button, onClick = onSend)
                .testTag("chat-send"),
            contentAlignment = Alignment.Center,
        ) {
            if (sending) {
                CircularProgressIndicator(Modifier.size(18.dp), color = BkColor.card, strokeWidth = 2.dp)
            } else {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Invia", tint = BkColor.card, modifier = Modifier.size(20.dp))
            }
        }
    }
}
