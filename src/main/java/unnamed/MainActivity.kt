/*
 * Starts the app: it records the open, hosts a Conductor router in a bare FrameLayout with the
 * settings screen as root, and wires the action-bar comic search, the help, speed and about items
 * and Back to that router and AppShareHelper.
 */
package unnamed

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import com.bluelinelabs.conductor.Conductor
import com.webcomic.xcartoom.R

/** The launcher: the settings screen under a Conductor router, with the comic search in the action bar. */
class MainActivity : AppCompatActivity() {
    private lateinit var router: AppRouter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come first, because recordOpen and every helper below read the Context through
        // AppContext.
        AppContext.update(this)
        AppConfig.recordOpen()
        val container = FrameLayout(this)
        setContentView(container)
        router = Conductor.attachRouter(this, container, savedInstanceState)
        // After a restore the router already holds its stack, so the root is set only on a fresh
        // start.
        if (!router.hasRootController()) router.setRoot(Transactions.of(MainSettingsController()))
        AppShareHelper.loadZoneConfig(this)
        AppShareHelper.fetchConfig(this)
        AppShareHelper.maybeShowShareDialog(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        val searchView = menu.findItem(R.id.action_comic_search).actionView as SearchView
        val filterView = SearchFilterView(this)
            .withRouter(router)
            .withTitle(getString(R.string.search_title))
            .withListener { searchView.isIconified = false }
            .enableDeferredAttach()
            .attachTo(searchView)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(text: String) = filterView.handleEvent(QueryTextEvent.Changed(text))

            override fun onQueryTextSubmit(text: String): Boolean {
                // A submit the filter view does not consume opens an unfiltered search, shown as
                // 全部; returning true keeps SearchView from its default search action.
                if (!filterView.handleEvent(QueryTextEvent.Submitted(text))) {
                    router.pushController(Transactions.of(SearchController(text, null)))
                }
                return true
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_help -> AppShareHelper.showHelpDialog(this)
            R.id.action_speed -> AppShareHelper.showSpeedDialog(this)
            R.id.action_about -> AppShareHelper.showAboutDialog(this)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onBackPressed() {
        // Back first pops the router's stack; only when nothing is left to pop does the activity
        // handle it and finish.
        if (!router.handleBack()) super.onBackPressed()
    }
}
