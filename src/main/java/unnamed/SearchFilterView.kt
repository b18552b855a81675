/*
 * Attaches a filter chip to a SearchView, lets the user choose a filter or group from a popup
 * menu, and opens a SearchController for the current query and filter. Configuration is
 * builder-style and order matters. `enableDeferredAttach` must come before `attachTo`, or the chip
 * is never inserted into the SearchView. `withTitle` shows a label right away that reverts after 2
 * seconds. The query is updated through `handleEvent`. The selection is kept in `currentFilter`
 * and used by `applyFilter`.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import com.google.android.material.chip.Chip
import com.webcomic.xcartoom.R

class SearchFilterView(private val context: Context) {
    private var searchView: SearchView? = null
    private var router: AppRouter? = null
    private var onSelected: ((SearchFilterView) -> Unit)? = null
    private var title: String = ""
    /**
     * One-shot flag: `attachTo` clears it after inserting the chip, so a second `attachTo` does
     * not add the chip again.
     */
    private var deferAttach: Boolean = false
    private var chip: Chip? = null

    private val arrowText: String = "▼"

    var query: String = ""
        private set
    var currentFilter: SearchFilter = SearchFilter()
        private set

    fun withRouter(router: AppRouter): SearchFilterView {
        this.router = router
        return this
    }

    fun withListener(listener: (SearchFilterView) -> Unit): SearchFilterView {
        onSelected = listener
        return this
    }

    fun withTitle(title: String): SearchFilterView {
        this.title = title
        if (this.title.isNotEmpty()) {
            showLabel(this.title, 2)
        }
        return this
    }

    fun enableDeferredAttach(): SearchFilterView {
        deferAttach = true
        return this
    }

    fun attachTo(searchView: SearchView): SearchFilterView {
        this.searchView = searchView
        if (deferAttach) {
            deferAttach = false
            // Assumes the SearchView's first child is a LinearLayout; the cast throws otherwise.
            val v = searchView.getChildAt(0) as LinearLayout
            (getChip().parent as? ViewGroup)?.removeView(getChip())
            v.setVerticalGravity(Gravity.CENTER_VERTICAL)
            v.addView(getChip())
            // Appends a blank 4×1 pixel spacer after the chip.
            v.addView(View(context), 4, 1)
        }
        return this
    }

    /**
     * Creates the chip lazily, also after `setChip(null)` has cleared it.
     */
    fun getChip(): Chip {
        if (chip == null) {
            setChip(Chip(context))
        }
        return chip!!
    }

    fun handleEvent(event: QueryTextEvent): Boolean {
        query = event.text().toString()
        if (event is QueryTextEvent.Submitted) {
            // Only a submit with a filter id above 100 searches and consumes the event. A submit
            // with id 1 returns false, so the caller's own handling proceeds.
            if (currentFilter.id > 100) {
                applyFilter()
                return true
            }
        }
        return false
    }

    fun applyFilter() {
        if (query.isEmpty()) return
        val filterStr = currentFilter.toString()
        // An empty filter string is passed as null.
        router?.pushController(Transactions.of(SearchController(query, filterStr.ifEmpty { null })))
        (context as? Activity)?.invalidateOptionsMenu()
    }

    fun showFilterMenu() {
        val popupMenu = PopupMenu(context, getChip())
        val menu = popupMenu.menu
        if (title.isNotEmpty()) {
            menu.add(0, 1, 0, title)
        }
        // Starts at 1000, so if there are no filter names the groups get ids from 1001.
        var id = 1000
        for (pair in SearchFilter.getNames()) {
            id = pair[0] as Int
            val labelStr = pair[1] as String
            menu.add(0, id, 0, labelStr)
        }
        // group entries get ids following the last filter id
        val groups = loadGroupNames()
        // Example: if the last filter id is 105, two groups get ids 106 and 107.
        for (gr in groups) {
            id++
            menu.add(0, id, 0, gr)
        }
        popupMenu.setOnMenuItemClickListener { item ->
            for (i in 0 until menu.size()) {
                menu.getItem(i).setCheckable(false)
            }
            currentFilter = SearchFilter(item.itemId, item.title.toString())
            // The title entry (id 1) never searches; it only relabels the chip and notifies the
            // listener.
            if (query.isNotEmpty() && currentFilter.id > 1) {
                applyFilter()
                return@setOnMenuItemClickListener true
            }
            showLabel(item.title.toString(), 1)
            onSelected?.invoke(this)
            true
        }
        popupMenu.show()
    }

    fun showLabel(title: String, autoHide: Int) {
        val text = context.getString(R.string.xmi_label_search_filter, title)
        getChip().setText(text + arrowText)
        // `autoHide` is in seconds and a value of 0 keeps the label. Otherwise the chip drops back
        // to the arrow after the delay, and the label moves into the query hint.
        if (autoHide > 0) {
            Handler().postDelayed({
                getChip().setText(arrowText)
                searchView?.setQueryHint(text)
            }, autoHide * 1000L)
        }
    }

    fun setChip(field: Chip?) {
        // Passing null clears the chip, so the next `getChip` builds a fresh one.
        if (field != null) {
            field.text = arrowText
            field.setOnClickListener {
                showFilterMenu()
            }
        }
        chip = field
    }

    companion object {
        /**
         * Cached in the companion, so every instance shares one list for the process.
         */
        private var groupNames: List<String> = emptyList()

        fun loadGroupNames(): List<String> {
            // Refetched only while the cached list is empty, so an empty result is retried on the
            // next call.
            if (groupNames.isEmpty()) {
                groupNames = GroupStore.getGroupList(true)
            }
            return groupNames
        }
    }
}
