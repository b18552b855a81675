/*
 * Drives MainActivity under Robolectric with a paused main looper, so tests call idle to run
 * posted work and advance the fake clock. Helpers find views depth-first from the content root,
 * read RecyclerView rows by their first TextView, and read the newest dialog and started activity.
 * Flags held in Kotlin objects can outlive a test, so tests that depend on them reset those flags
 * by reflection first.
 */
package unnamed

import android.content.DialogInterface.*
import android.content.Intent
import android.os.Looper
import android.view.*
import android.widget.TextView
import androidx.appcompat.app.*
import androidx.appcompat.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.sun.net.httpserver.HttpServer
import com.webcomic.xcartoom.R
import com.webcomic.xcartoon.ui.more.FrameActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Locale
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class AppTest {
    // The titles of the main settings screen, in display order.
    private val entries = listOf("一般", "外觀", "書架", "閱讀器", "下載", "備份與還原", "安全", "進階")
    private lateinit var act: AppCompatActivity

    // setup runs create through resume; pending main-looper work then runs.
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { act = it; idle() }

    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    // Returns the first view of the type in depth-first order, or null.
    private fun <T : View> find(type: Class<T>, v: View = act.findViewById(android.R.id.content)!!): T? = if (type.isInstance(v)) type.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(type, g.getChildAt(it)) } }

    private fun text() = find(TextView::class.java)!!.text.toString()

    private fun item(id: Int) = act.findViewById<Toolbar>(R.id.action_bar)!!.menu.findItem(id)

    // Only laid-out rows are children of the RecyclerView; the tall h1200dp screen lets all eight
    // entries be laid out.
    private fun rows() = find(RecyclerView::class.java)!!.let { l -> (0 until l.childCount).map { l.getChildAt(it) } }

    private fun titles() = rows().map { find(TextView::class.java, it)!!.text.toString() }

    // Throws if no row has the title, since indexOf then gives -1.
    private fun tap(title: String) = rows()[titles().indexOf(title)].performClick().also { idle() }

    private fun back() = act.onBackPressed().also { idle() }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun click(which: Int) = dialog().getButton(which).performClick().also { idle() }

    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    // Reads the text from the chooser intent that share started.
    private fun shared() = shadowOf(act).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)

    private fun content() = ShareKit.ContentBuilder(act).setup().prepare().build()

    private fun title() = act.supportActionBar!!.title

    private fun store() = KeyValueStore.defaultStore().edit()

    private fun items(menu: Menu) = (0 until menu.size()).map { menu.getItem(it) }

    // Object properties compile to static fields, hence the null receiver.
    private fun unset(obj: Any, field: String) = obj.javaClass.getDeclaredField(field).run { isAccessible = true; setBoolean(null, false) }

    @Test
    fun startShowsMenuAndSettingsEntriesThatOpenTheirScreens() {
        start()
        for (id in listOf(R.id.action_comic_search, R.id.action_help, R.id.action_speed, R.id.action_about)) assertNotNull(item(id))
        assertEquals(entries, titles())
        // Each entry opens a screen titled with it, and Back returns to the root titled 設定.
        for (title in entries) {
            tap(title)
            assertEquals(title, title())
            back()
            assertEquals("設定", title())
        }
    }

    @Test
    fun settingsSearchListsMatches() {
        start()
        val query = SettingsPreferences.settingsSearchQuery()
        query.set("old")
        item(R.id.action_search).expandActionView()
        idle()
        // Opening the settings search clears the query stored before.
        assertEquals("", query.get())
        // 漫畫 matches no entry title; 閱讀 matches only 閱讀器.
        for ((typed, found) in listOf("漫畫" to listOf(), "閱讀" to listOf("閱讀器"))) {
            (item(R.id.action_search).actionView as SearchView).setQuery(typed, false)
            idle()
            assertEquals(typed, query.get())
            assertEquals(found, titles())
        }
        tap("閱讀器")
        assertEquals("閱讀器", title())
    }

    private fun search() = item(R.id.action_comic_search).actionView as SearchView

    private fun pick(label: String) {
        // Opens the chip's popup and fires its listener with the item labelled as given, as a real
        // tap would.
        find(Chip::class.java, search())!!.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(items(popup.menu).first { it.title == label })
        idle()
    }

    @Test
    fun filterChipListsFiltersAndGroups() {
        start()
        val chip = find(Chip::class.java, search().getChildAt(0))!!
        assertEquals("搜尋漫畫名稱▼", chip.text.toString())
        // After two seconds of fake time the chip keeps only the arrow, and the search hint takes
        // over its text.
        idle(2)
        assertEquals("▼", chip.text.toString())
        assertEquals("搜尋漫畫名稱", search().queryHint)
        store().putStringSet("groups", setOf("追更", "收藏")).commit()
        chip.performClick()
        // Id 1 is the name search, 101 to 103 follow the filter array, and the groups follow
        // sorted, 收藏 before 追更.
        assertEquals(listOf(1 to "漫畫名稱", 101 to "作者", 102 to "標籤", 103 to "漢化組", 104 to "收藏", 105 to "追更"),
            items(ShadowPopupMenu.getLatestPopupMenu().menu).map { it.itemId to it.title })
        pick("作者")
        assertEquals("搜尋作者▼", chip.text.toString())
        assertFalse(search().isIconified)
    }

    @Test
    fun filteredSearch() {
        start()
        pick("作者")
        search().setQuery("海賊", true)
        assertEquals("搜尋：海賊\n篩選：作者", text())
        back()
        search().setQuery("火影", false)
        pick("標籤")
        assertEquals("搜尋：火影\n篩選：標籤", text())
        back()
        // A new filter view with no filter chosen does not consume the submit.
        assertFalse(SearchFilterView(act).handleEvent(QueryTextEvent.Submitted("海賊")))
        pick("漫畫名稱")
        search().setQuery("海賊", true)
        assertEquals("搜尋：海賊\n篩選：全部", text())
    }

    @Test
    fun shareText() {
        start()
        val url = AppConfig.downloadUrl()
        assertEquals("《海賊王》http://a/c\n來自X漫畫，下載：$url", AppShareHelper.buildShareText(1, "海賊王", "http://a/c#p2"))
        assertEquals("我在X漫畫看《海賊王》，快來下載：$url", AppShareHelper.buildShareText(2, "海賊王", "x#y"))
        assertEquals("", AppShareHelper.buildShareText(3, "海賊王", "x"))
    }

    @Test
    fun shareDialogConvertsAndShares() {
        start()
        // An empty shxmsg makes the dialog pick its text from main_share_msgs.
        RemoteConfig.getInstance(act).load("""{"shxmsg":""}""")
        AppShareHelper.showShareDialog(act)
        val msg = message()
        assertTrue(act.resources.getStringArray(R.array.main_share_msgs).contains(msg))
        click(BUTTON_POSITIVE)
        assertEquals(content(), shared())
        // The logged value is the first character of the message shown.
        assertEquals("1 share_action ${msg[0]}", ShadowLog.getLogsForTag("EventLog").last().msg)
        RemoteConfig.getInstance(act).load("""{"shxmsg":"看漫畫"}""")
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
        // Under zh-CN the remote text is converted to simplified script; the finally restores the
        // locale for later tests.
        try { AppShareHelper.showShareDialog(act) } finally { Locale.setDefault(locale) }
        assertEquals("看漫画", message())
    }

    // Asks a hundred times, lets three seconds of fake time pass and counts every dialog with the
    // title shown so far in the test, so the count grows only with new prompts.
    private fun prompts(title: String = act.getString(R.string.xmi_share_tips)): Int {
        repeat(100) { AppShareHelper.maybeShowShareDialog(act) }
        idle(3)
        return ShadowDialog.getShownDialogs().count { it.findViewById<TextView>(R.id.alertTitle)?.text == title }
    }

    @Test
    fun sharePromptNeedsTwentyOpensWithinSevenDays() {
        unset(PromptScheduler, "shown")
        start()
        // start recorded one open, so this makes 19, one short of the twenty needed.
        repeat(18) { AppConfig.recordOpen() }
        assertEquals(0, prompts())
        // The announcement shows exactly once however often it is asked for.
        assertEquals(1, prompts("公告"))
        AppConfig.recordOpen()
        val shown = prompts()
        assertTrue(shown > 0)
        // 8 × 86400000 ms puts the first open eight days back, past the seven-day window, so no
        // further prompt shows.
        store().putLong("first_open_time", System.currentTimeMillis() - 8 * 86400000L).commit()
        assertEquals(shown, prompts())
    }

    @Test
    fun helpOpensFrameActivity() {
        start()
        shadowOf(act).clickMenuItem(R.id.action_help)
        val content = content()
        // Starts FrameActivity from the intent MainActivity sent, to read the title and text it
        // shows.
        act = Robolectric.buildActivity(FrameActivity::class.java, shadowOf(act).nextStartedActivity).setup().get()
        assertEquals("幫助", title())
        assertEquals(content, text())
    }

    @Test
    fun speedDialogOpensSpeedUrl() {
        start()
        shadowOf(act).clickMenuItem(R.id.action_speed)
        click(BUTTON_POSITIVE)
        val view = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(act.getString(R.string.xmi_action_speedurl), view.dataString)
    }

    @Test
    fun aboutDialogSharesApp() {
        start()
        shadowOf(act).clickMenuItem(R.id.action_about)
        assertEquals(act.getString(R.string.main_notice_content) + "\n\n版本號: 1.2.0 - 23021410", message())
        // The about dialog's negative button shares the app.
        click(BUTTON_NEGATIVE)
        assertEquals(content(), shared())
    }

    @Test
    fun fetchConfigAtStartKeepsConfigOnFailure() {
        val requests = LinkedBlockingQueue<String>()
        // Port 0 lets the system pick a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/config") { x ->
            requests.add(x.requestMethod + x.requestBody.readBytes().decodeToString())
            val out = """{"shxmsg":"遠端"}""".toByteArray()
            x.sendResponseHeaders(200, out.size.toLong())
            x.responseBody.use { it.write(out) }
        }
        server.start()
        // store() reads AppContext, which must be set before the activity starts.
        AppContext.update(RuntimeEnvironment.getApplication())
        store().putString("api_base_url", "http://127.0.0.1:${server.address.port}").commit()
        start()
        // The start-up fetch posts an empty JSON object.
        assertEquals("POST{}", requests.poll(5, TimeUnit.SECONDS))
        // Waits up to about two seconds for the reply, idling so the main-thread callback can run.
        repeat(100) { if (AppConfig.getString("shxmsg") != "遠端") Thread.sleep(20).also { idle() } }
        AppShareHelper.showShareDialog(act)
        assertEquals("遠端", message())
        server.stop(0)
        // With the server stopped the fetch fails and the earlier value stays.
        AppShareHelper.fetchConfig(act)
        Thread.sleep(500)
        idle()
        assertEquals("遠端", AppConfig.getString("shxmsg"))
    }

    @Test
    fun zoneConfigPrefersZoneStoreLoadsOnceAndRetries() {
        unset(AppShareHelper, "configLoaded")
        start()
        val key = "etms_" + AppConfig.zoneKey()
        assertNull(AppConfig.getString("zk"))
        store().putString(key, """{"zk":"default"}""").commit()
        AppShareHelper.loadZoneConfig(act)
        assertEquals("default", AppConfig.getString("zk"))
        KeyValueStore.named("zone").edit().putString(key, """{"zk":"zone"}""").commit()
        AppShareHelper.loadZoneConfig(act)
        // Config loads once per process, so the zone store's value is not picked up yet.
        assertEquals("default", AppConfig.getString("zk"))
        unset(AppShareHelper, "configLoaded")
        start()
        // After a reset and restart the zone store wins over the default one.
        assertEquals("zone", AppConfig.getString("zk"))
    }
}
