/*
 * Builds the settings screens as Conductor controllers, each showing a PreferenceScreen in a
 * RecyclerView. A subclass fills the screen in setupPreferenceScreen, and showScreen rebuilds it
 * from scratch, so calling showScreen again reflects changed input. Category controllers only set
 * a title; the search controller keeps its query in the default preferences and drops entries
 * whose title lacks it.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.*
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.preference.*
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.*
import com.webcomic.xcartoom.R

/** Shows the PreferenceScreen that its subclass builds, with the screen's title in the action bar. */
abstract class BaseSettingsController : Controller() {

    init {
        // Without this, Conductor never calls onCreateOptionsMenu, which the search controller
        // relies on.
        setHasOptionsMenu(true)
    }

    abstract fun setupPreferenceScreen(screen: PreferenceScreen): PreferenceScreen

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View =
        RecyclerView(container.context).also {
            it.layoutManager = LinearLayoutManager(it.context)
            // The list is passed in because view is still null while onCreateView runs.
            showScreen(it)
        }

    /**
     * The default argument casts view, so calls without an argument are valid only once the view
     * exists.
     */
    fun showScreen(list: RecyclerView = view as RecyclerView) {
        val screen = setupPreferenceScreen(PreferenceManager(list.context).createPreferenceScreen(list.context))
        (hostActivity() as? AppCompatActivity)?.supportActionBar?.title = screen.title
        list.adapter = PreferenceGroupAdapter(screen)
    }

    fun hostActivity(): Activity? = activity

    fun router(): Router = router

    fun preferences() = SettingsPreferences
}

object SettingsPreferences {
    fun settingsSearchQuery() = StringSetting("settings_search_query")
}

class StringSetting(private val key: String) {
    fun get(): String = KeyValueStore.defaultStore().getString(key, "")!!

    fun set(value: String) = KeyValueStore.defaultStore().edit().putString(key, value).apply()
}

object Transactions {
    fun of(controller: Controller): RouterTransaction = RouterTransaction.with(controller)
}

object PreferenceDsl {
    fun setTitleRes(preference: Preference, res: Int) = preference.setTitle(res)

    fun setIconRes(preference: Preference, res: Int) = preference.setIcon(res)

    fun setIconTint(preference: Preference, color: Int) {
        // mutate gives the icon its own drawable state, so the tint does not spread to other uses
        // of the same resource; a preference without an icon is left alone.
        preference.icon?.mutate()?.setTint(color)
    }
}

object ThemeUtils {
    fun getResourceColor(ctx: Context, attr: Int): Int {
        val values = ctx.obtainStyledAttributes(intArrayOf(attr))
        // An attribute the theme does not resolve gives 0, and the array must be recycled after
        // reading.
        val color = values.getColor(0, 0)
        values.recycle()
        return color
    }
}

open class SettingsCategoryController(private val titleRes: Int) : BaseSettingsController() {
    override fun setupPreferenceScreen(screen: PreferenceScreen) = screen.apply { PreferenceDsl.setTitleRes(this, titleRes) }
}

class SettingsGeneralController : SettingsCategoryController(R.string.pref_category_general)
class SettingsAppearanceController : SettingsCategoryController(R.string.pref_category_appearance)
class SettingsLibraryController : SettingsCategoryController(R.string.pref_category_library)
class SettingsReaderController : SettingsCategoryController(R.string.pref_category_reader)
class SettingsDownloadController : SettingsCategoryController(R.string.pref_category_downloads)
class SettingsBackupController : SettingsCategoryController(R.string.label_backup)
class SettingsSecurityController : SettingsCategoryController(R.string.pref_category_security)
class SettingsAdvancedController : SettingsCategoryController(R.string.pref_category_advanced)

/** Lists the settings entries whose titles contain the stored query; typing stores the query. */
class SettingsSearchController : MainSettingsController() {

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val query = preferences().settingsSearchQuery()
        // The themed context makes the SearchView match the action bar.
        val searchView = SearchView((hostActivity() as AppCompatActivity).supportActionBar!!.themedContext)
        searchView.setIconifiedByDefault(false)
        searchView.setQuery(query.get(), false)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(text: String) = true

            override fun onQueryTextChange(text: String): Boolean {
                // Each keystroke stores the query and rebuilds the list, so the filter in
                // setupPreferenceScreen sees it.
                query.set(text)
                showScreen()
                return true
            }
        })
        menu.add(0, R.id.action_search, 0, R.string.action_search_settings).setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun setupPreferenceScreen(screen: PreferenceScreen): PreferenceScreen {
        super.setupPreferenceScreen(screen)
        val query = preferences().settingsSearchQuery().get()
        // Walking backwards keeps removals from shifting entries not yet checked. With the query
        // 閱讀, of the eight main entries only 閱讀器 stays; an empty query keeps all, and an entry
        // without a title is always removed.
        for (i in screen.preferenceCount - 1 downTo 0) {
            val entry = screen.getPreference(i)
            if (entry.title?.contains(query, true) != true) screen.removePreference(entry)
        }
        return screen
    }
}
