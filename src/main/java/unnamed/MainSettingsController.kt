/*
 * Builds the top-level settings screen and its options menu. `setupPreferenceScreen` adds eight
 * entries in a fixed order: general, appearance, library, reader, downloads, backup, security and
 * advanced. Each entry shares one accent tint and pushes a freshly built sub-controller through
 * `openController` when tapped. The options menu adds a search item. Expanding that item does not
 * search in place. Instead it clears the stored settings search query and pushes a
 * SettingsSearchController through the same router.
 */
package unnamed

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.webcomic.xcartoom.R

open class MainSettingsController : BaseSettingsController() {

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.settings_main, menu)
        val searchMenuItem = menu.findItem(R.id.action_search)
        val searchView = searchMenuItem.getActionView() as SearchView
        // Removes the default width cap so the expanded search field can span the whole toolbar.
        searchView.setMaxWidth(Int.MAX_VALUE)
        val context = hostActivity()
        // `hostActivity()` may be null, in which case the hint is set to null.
        searchView.setQueryHint(context?.getString(R.string.action_search_settings))
        searchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                // The stored query is cleared before pushing, so the search screen always opens
                // blank rather than showing the last query.
                preferences().settingsSearchQuery().set("")
                router().pushController(Transactions.of(SettingsSearchController()))
                // Returning true lets the expansion go ahead; the actual search UI is the pushed
                // controller.
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                return true
            }
        })
    }

    override fun setupPreferenceScreen(screen: PreferenceScreen): PreferenceScreen {
        PreferenceDsl.setTitleRes(screen, R.string.label_settings)

        val ctx = screen.context
        // Resolved once from the theme's colorAccent attribute and reused for every icon, so all
        // eight entries share one tint.
        val tintColor = ThemeUtils.getResourceColor(ctx, R.attr.colorAccent)

        // Each entry below follows the same pattern. It gets an icon, a tint and a title, and
        // titles may wrap over several lines because single-line titles are turned off.
        val general = Preference(screen.context).apply {
            PreferenceDsl.setIconRes(this, R.drawable.ic_tune_24dp)
            PreferenceDsl.setIconTint(this, tintColor)
            PreferenceDsl.setTitleRes(this, R.string.pref_category_general)
            setIconSpaceReserved(false)
            setSingleLineTitle(false)
            // The listener returns true to mark the click as handled, after building a new
            // controller instance on every tap.
            setOnPreferenceClickListener(Preference.OnPreferenceClickListener {
                openController(SettingsGeneralController())
                true
            })
        }
        // Display order is the order of `addPreference` calls, so reordering these blocks reorders
        // the screen.
        screen.addPreference(general)

        val appearance = Preference(screen.context).apply {
            PreferenceDsl.setIconRes(this, R.drawable.ic_palette_24dp)
            PreferenceDsl.setIconTint(this, tintColor)
            PreferenceDsl.setTitleRes(this, R.string.pref_category_appearance)
            setIconSpaceReserved(false)
            setSingleLineTitle(false)
            setOnPreferenceClickListener(Preference.OnPreferenceClickListener {
                openController(SettingsAppearanceController())
                true
            })
        }
        screen.addPreference(appearance)

        val library = Preference(screen.context).apply {
            PreferenceDsl.setIconRes(this, R.drawable.ic_library_outline_24dp)
            PreferenceDsl.setIconTint(this, tintColor)
            PreferenceDsl.setTitleRes(this, R.string.pref_category_library)
            setIconSpaceReserved(false)
            setSingleLineTitle(false)
            setOnPreferenceClickListener(Preference.OnPreferenceClickListener {
                openController(SettingsLibraryController())
                true
            })
        }
        screen.addPreference(library)

        val reader = Preference(screen.context).apply {
            PreferenceDsl.setIconRes(this, R.drawable.ic_chrome_reader_mode_24dp)
            PreferenceDsl.setIconTint(this, tintColor)
            PreferenceDsl.setTitleRes(this, R.string.pref_category_reader)
            setIconSpaceReserved(false)
            setSingleLineTitle(false)
            setOnPreferenceClickListener(Preference.OnPreferenceClickListener {
                openController(SettingsReaderController())
                true
            })
        }
        screen.addPreference(reader)

        val downloads = Preference(screen.context).apply {
            PreferenceDsl.setIconRes(this, R.drawable.ic_get_app_24dp)
            PreferenceDsl.setIconTint(this, tintColor)
            PreferenceDsl.setTitleRes(this, R.string.pref_category_downloads)
            setIconSpaceReserved(false)
            setSingleLineTitle(false)
            setOnPreferenceClickListener(Preference.OnPreferenceClickListener {
                openController(SettingsDownloadController())
                true
            })
        }
        screen.addPreference(downloads)

        val backup = Preference(screen.context).apply {
            PreferenceDsl.setIconRes(this, R.drawable.ic_settings_backup_restore_24dp)
            PreferenceDsl.setIconTint(this, tintColor)
            // Unlike the other entries, this title comes from a label string rather than a
            // pref_category string.
            PreferenceDsl.setTitleRes(this, R.string.label_backup)
            setIconSpaceReserved(false)
            setSingleLineTitle(false)
            setOnPreferenceClickListener(Preference.OnPreferenceClickListener {
                openController(SettingsBackupController())
                true
            })
        }
        screen.addPreference(backup)

        val security = Preference(screen.context).apply {
            PreferenceDsl.setIconRes(this, R.drawable.ic_security_24dp)
            PreferenceDsl.setIconTint(this, tintColor)
            PreferenceDsl.setTitleRes(this, R.string.pref_category_security)
            setIconSpaceReserved(false)
            setSingleLineTitle(false)
            setOnPreferenceClickListener(Preference.OnPreferenceClickListener {
                openController(SettingsSecurityController())
                true
            })
        }
        screen.addPreference(security)

        val advanced = Preference(screen.context).apply {
            PreferenceDsl.setIconRes(this, R.drawable.ic_code_24dp)
            PreferenceDsl.setIconTint(this, tintColor)
            PreferenceDsl.setTitleRes(this, R.string.pref_category_advanced)
            setIconSpaceReserved(false)
            setSingleLineTitle(false)
            setOnPreferenceClickListener(Preference.OnPreferenceClickListener {
                openController(SettingsAdvancedController())
                true
            })
        }
        // Added last, so it appears at the bottom of the list.
        screen.addPreference(advanced)

        // The same screen object that was passed in is returned, now populated.
        return screen
    }

    private fun openController(controller: BaseSettingsController) {
        // All eight entries navigate through this single push.
        router().pushController(Transactions.of(controller))
    }
}
