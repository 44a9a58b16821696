/*
 * Drives the message inbox and push messages through the real dashboard under Robolectric. Each
 * test first places messages with NotificationService.send, and the objects it returns keep read
 * and archived flags that the tests check. The test then opens the inbox with inbox(), which loads
 * the list as it opens, so messages must be sent before it unless a refresh is what is being
 * tested. After that the test acts through the list's RecyclerView, the SwipeRefreshLayout
 * listener, the toolbar menu or PushMessagingService, and checks row counts, titles, shown texts
 * and the flags.
 */
package app.notification

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.R
import com.dorbedex.dorbedex.SplashScreen
import com.google.firebase.messaging.RemoteMessage
import com.notification.PushMessagingService
import com.quarevex.AppScreens
import com.utilities.pushnotification.NotificationDataPayloadModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.NotificationService

/**
 * Jobs 5.1-5.3, 11.1 and 11.3 for a signed-in user: the message inbox (opened from settings) lists the messages of
 * its category, opens one marked read, shows a linked page's preview and archives; a push message shows as a system
 * notification that opens it on the dashboard.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NotificationTest : AppScreens() {

    /** Android creates the manifest's content providers (Picasso's) as the app starts; Robolectric does so on first use. */
    @Before
    fun startProviders() {
        // The authority is the package name plus the suffix. The client is acquired only to bring
        // the provider up, so it is closed at once, and ?. lets setup go on when no provider
        // answers.
        app.contentResolver.acquireContentProviderClient("${app.packageName}.com.squareup.picasso")?.close()
    }

    /** The dashboard with the message inbox open, as its settings entry opens it. */
    private fun inbox(): DashboardNativeActivity {
        // signIn returns the dashboard that every later step acts on.
        val dashboard = signIn()
        openSettings(dashboard)
        // Settings must be laid out before its inbox entry can be tapped.
        idle()
        tap(dashboard, R.id.table_my_messages)
        // Thirty steps give the inbox time to fetch its first page.
        idle(30)
        return dashboard
    }

    /**
     * Titles in list order, read from each row's titleText through names.
     */
    private fun titles(dashboard: DashboardNativeActivity) = names(dashboard, R.id.notification_recycle_view, R.id.titleText)

    private fun open(dashboard: DashboardNativeActivity, title: String) {
        val list = dashboard.findViewById<RecyclerView>(R.id.notification_recycle_view)
        // Only rows that are laid out (childCount) are searched, so the title must be on screen.
        // first throws NoSuchElementException when no row matches.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<android.widget.TextView>(R.id.titleText).text == title }
        // The click goes to the row's itemContainer view.
        row.findViewById<View>(R.id.itemContainer).performClick()
        idle(30)
    }

    /** Asserts that the texts show within 4 s (a page's preview comes from the network). */
    private fun shows(dashboard: DashboardNativeActivity, vararg text: String) =
        assertTrue(texts(dashboard).toString(), (1..40).any { idle(1); texts(dashboard).containsAll(text.toList()) })

    @Test
    fun inboxListsItsCategoryNewestFirstAndOpensAMessageMarkedRead() {
        // The older message is kept so its read flag can be checked. Ages of 60 and 5 minutes set
        // the expected order, and the app-notification message is the one that must stay out of
        // this inbox.
        val older = NotificationService.send("US", email, "message-inbox", "Library hours", "The library opens at 8.", minutesAgo = 60)
        NotificationService.send("US", email, "message-inbox", "Exam week", "Exams start on Monday.", minutesAgo = 5)
        NotificationService.send("US", email, "app-notification", "New version", "A new version is out.")
        val dashboard = inbox()
        assertEquals(listOf("Exam week", "Library hours"), titles(dashboard))

        open(dashboard, "Library hours")
        // Opening the message must have marked it read where it was sent.
        assertTrue(older.read)
        shows(dashboard, "Library hours", "The library opens at 8.")
    }

    /** Messages "Message 1" (newest) to "Message n" in the inbox. */
    private fun messages(n: Int) = (1..n).map {
        // minutesAgo equals the number, so Message 1 is 1 minute old and newest, and Message n is
        // the oldest. The sent objects come back in that order.
        NotificationService.send("US", email, "message-inbox", "Message $it", "Text $it.", minutesAgo = it.toLong())
    }

    private fun list(dashboard: DashboardNativeActivity) = dashboard.findViewById<RecyclerView>(R.id.notification_recycle_view)

    /** The rows the inbox holds, on screen or below it. */
    private fun rows(dashboard: DashboardNativeActivity) = list(dashboard).adapter!!.itemCount

    /** The user's swipe up to the list's end; the app then runs for [then] steps (a next page comes in 30). */
    private fun scrollToEnd(dashboard: DashboardNativeActivity, then: Int = 30) {
        // 100_000 px is more than any list here holds, so the scroll ends on the last row, as a
        // user's swipe to the end would.
        list(dashboard).scrollBy(0, 100_000)
        idle(then)
    }

    private fun refresher(dashboard: DashboardNativeActivity) = dashboard.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)

    /** The user's pull at the list's top, as the layout reports it: its spinner shows and its listener is told. */
    private fun pullToRefresh(dashboard: DashboardNativeActivity) {
        // A real pull can only start at the top, so the list is scrolled back first.
        list(dashboard).scrollBy(0, -100_000)
        // Setting isRefreshing shows the spinner but does not call the listener, so the listener
        // is read from the private mListener field and called directly.
        refresher(dashboard).isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresher(dashboard)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun scrollingToTheEndAgainLoadsEachFurtherPage() {
        // Twenty-five messages give pages of 10, 10 and 5.
        messages(25)
        val dashboard = inbox()
        // Only the first page is loaded on open.
        assertEquals(10, rows(dashboard))
        scrollToEnd(dashboard)
        assertEquals(20, rows(dashboard))
        scrollToEnd(dashboard)
        // The third load adds only the 5 that remain.
        assertEquals(25, rows(dashboard))
    }

    @Test
    fun pullToRefreshAfterALoadedPageShowsANewMessage() {
        // Fifteen messages: the first page holds 10, and the end scroll brings in the last 5.
        messages(15)
        val dashboard = inbox()
        scrollToEnd(dashboard)
        assertEquals(15, rows(dashboard))
        // Sent with no age, this message is expected to sort above Message 1.
        NotificationService.send("US", email, "message-inbox", "Just in", "A new message.")
        pullToRefresh(dashboard)
        idle(30)
        assertEquals("Just in", titles(dashboard).first())
        // The spinner must be turned off once the refresh completes.
        assertFalse(refresher(dashboard).isRefreshing)
    }

    @Test
    fun aPullWhileTheNextPageLoadsKeepsTheRowsShownAndAddsThePage() {
        messages(15)
        val dashboard = inbox()
        // With then = 0 the page request is still open when the pull starts, so both loads
        // overlap.
        scrollToEnd(dashboard, then = 0) // the page is still on its way
        pullToRefresh(dashboard)
        idle(30)
        // All 15 rows are shown, with none lost and none doubled by the overlap.
        assertEquals(15, rows(dashboard))
        assertFalse(refresher(dashboard).isRefreshing)
    }

    @Test
    fun readAllAfterALoadedPageListsTheFirstPageOnce() {
        // The sent objects are kept so that every read flag can be checked after Read all.
        val sent = messages(15)
        val dashboard = inbox()
        scrollToEnd(dashboard)
        shadowOf(dashboard).clickMenuItem(R.id.read_all)
        idle(30)
        assertTrue(sent.all { it.read })
        // Read all reloads the list from its first page, so only 10 rows remain.
        assertEquals(10, rows(dashboard))
        list(dashboard).scrollBy(0, -100_000)
        idle()
        // The first six titles in order show that no rows from the earlier pages are left above
        // the reloaded page.
        assertEquals((1..6).map { "Message $it" }, titles(dashboard).take(6))
    }

    @Test
    fun archiveAllAndReadAllAreEnabledOnceTheFirstMessagesArrive() {
        messages(2)
        val dashboard = inbox()
        // The menu is read from the toolbar after the first page has arrived.
        val menu = dashboard.findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue(menu.findItem(R.id.archive_all).isEnabled)
        assertTrue(menu.findItem(R.id.read_all).isEnabled)
    }

    @Test
    fun aPageAskedForOfflineIsLoadedOnceTheDeviceIsOnlineAgain() {
        messages(15)
        val dashboard = inbox()
        // The current network is saved so it can be restored after the offline step.
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // A null active network makes the device count as offline while the next page is
        // requested.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        scrollToEnd(dashboard)
        shadowOf(connectivity).setActiveNetworkInfo(network)
        // Scrolling back up and then to the end again asks for the page a second time, now online.
        list(dashboard).scrollBy(0, -100_000)
        scrollToEnd(dashboard)
        // Fifteen rows mean the page was loaded exactly once.
        assertEquals(15, rows(dashboard))
    }

    @Test
    fun aPullAfterTheMessagesWereArchivedElsewhereShowsTheEmptyInbox() {
        // Archiving is set directly on the sent objects, so the inbox only learns of it on the
        // pull.
        val sent = messages(2)
        val dashboard = inbox()
        sent.forEach { it.archived = true } // on another of the account's devices
        pullToRefresh(dashboard)
        idle(30)
        assertEquals(0, rows(dashboard))
        // With no rows left, the inbox's empty view must be on screen.
        assertTrue(dashboard.findViewById<View>(R.id.linear_no_notification).isShown)
    }

    @Test
    fun aMessageWhoseIdHasNoDigitsOpensWhenTapped() {
        // more sets the message's id to one with no digits.
        val welcome = NotificationService.send("US", email, "message-inbox", "Welcome", "Glad to have you.", more = mapOf("id" to "welcome"))
        val dashboard = inbox()

        open(dashboard, "Welcome")
        assertTrue(welcome.read)
        shows(dashboard, "Welcome", "Glad to have you.")
    }

    @Test
    fun aMessageShowsItsLinkedPagesPreviewThatOpensThePageAndIsArchived() {
        val page = "https://us-web.example/news/open-day"
        // The page has an og:title and a relative og:image, which the preview must read and
        // resolve.
        NotificationService.publish(page, """<html><head><meta property="og:title" content="Open day on campus">
            <meta property="og:image" content="/img/open-day.jpg"></head></html>""")
        // The view-url-option "preview" asks for the linked page's preview, and redirect-url names
        // the page it links to.
        val sent = NotificationService.send("US", email, "message-inbox", "Open day", "Come and see us.",
            more = mapOf("view-url-option" to "preview", "redirect-url" to page, "read" to "true"))
        val dashboard = inbox()
        open(dashboard, "Open day")
        // The extra wait gives the preview time to be fetched from the published page.
        idle(30)
        shows(dashboard, "Open day", "Come and see us.", "Open day on campus", page)
        // Only a play button that is on screen is taken; the !! fails the test when none is shown.
        find(dashboard.window.decorView) { it.id == R.id.play_button && it.isShown }!!.performClick()
        idle(5)
        val opened = shadowOf(dashboard).nextStartedActivity
        // Comparing the pair checks both that a view intent was started and that it carries the
        // page as its data.
        assertEquals(Intent.ACTION_VIEW to page, opened.action to opened.dataString)

        shadowOf(dashboard).clickMenuItem(R.id.action_archive)
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog's positive button is found by its text and tapped to confirm the archive.
        find(dialog.window!!.decorView) { it is android.widget.TextView && it.text.toString() == dashboard.getString(R.string.dialog_positive) }!!.performClick()
        idle(30)
        assertTrue(sent.archived)
    }

    /** A push message as the host delivers it to the app's messaging service. */
    private fun push(data: Map<String, String>): android.app.Notification {
        // The service is built and created as Android would start it, and the message is handed to
        // onMessageReceived with only a data payload.
        Robolectric.buildService(PushMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("sender@fcm").setData(data).build())
        // The notification just posted is taken as the last one the shadow manager holds.
        return shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.last()
    }

    @Test
    fun aTappedPushMessageOpensOnTheDashboard() {
        // Sign-in comes first so the account exists and the pushed message can be opened on its
        // dashboard.
        signIn()
        // The message is sent first so that the push's notification_id names a real message.
        val sent = NotificationService.send("US", email, "message-inbox", "Fees due", "Please pay by Friday.")
        val notification = push(mapOf("notification_id" to sent.id, "title" to "Fees due", "body" to "Please pay by Friday.",
            "message_category" to "message_inbox"))
        assertEquals("Fees due", shadowOf(notification).contentTitle?.toString())
        assertEquals("Please pay by Friday.", shadowOf(notification).contentText?.toString())

        // The notification's content intent opens the splash screen.
        val splash = open(shadowOf(notification.contentIntent).savedIntent) as SplashScreen
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.negativeButton).performClick() // no app PIN, as on each start
        idle(30)
        // The splash screen then starts the dashboard, which must show the pushed message.
        val dashboard = open(shadowOf(splash).nextStartedActivity) as DashboardNativeActivity
        shows(dashboard, "Fees due", "Please pay by Friday.")
    }

    @Test
    fun aPushMessageWithoutABodyShowsItsTitleOnly() {
        // There is no body key and no sign-in, so only the title and id reach the service.
        val notification = push(mapOf("notification_id" to "msg-77", "title" to "Card renewed"))
        assertEquals("Card renewed", shadowOf(notification).contentTitle?.toString())
        assertNull(shadowOf(notification).contentText?.toString())
        // The payload that the tap would carry is read back from the content intent's
        // PUSH_NOTIFICATION_PAYLOAD extra.
        val payload = shadowOf(notification.contentIntent).savedIntent
            .getParcelableExtra<NotificationDataPayloadModel>("PUSH_NOTIFICATION_PAYLOAD")!!
        assertEquals("msg-77", payload.notificationId)
        // The missing body stays null in the payload.
        assertNull(payload.message)
    }
}
