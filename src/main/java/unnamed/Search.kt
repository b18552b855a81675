/*
 * Supports the comic search: filter names and saved groups feed the filter choice, QueryTextEvent
 * carries typed or submitted text to it, and SearchController shows a query with its filter.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.webcomic.xcartoom.R

typealias AppRouter = Router

class SearchFilter(val id: Int = 0, val name: String = "") {
    override fun toString() = name

    companion object {
        /**
         * Ids start at 101 in array order, so the third label gets 103.
         */
        fun getNames(): List<Array<Any>> =
            AppContext.get().resources.getStringArray(R.array.search_filters).mapIndexed { i, label -> arrayOf<Any>(101 + i, label) }
    }
}

sealed class QueryTextEvent(private val text: CharSequence) {
    fun text() = text

    class Changed(text: CharSequence) : QueryTextEvent(text)
    class Submitted(text: CharSequence) : QueryTextEvent(text)
}

object GroupStore {
    fun getGroupList(sorted: Boolean): List<String> {
        val groups = KeyValueStore.defaultStore().getStringSet("groups", emptySet())!!.toList()
        // Unsorted order is whatever the stored set yields; sorted, 收藏 comes before 追更 by code
        // point.
        return if (sorted) groups.sorted() else groups
    }
}

/** Shows the search for the query within the filter (null: no filter). */
class SearchController(args: Bundle) : Controller(args) {

    /**
     * The query and filter go into the args Bundle so Conductor can rebuild the controller from
     * saved state.
     */
    constructor(query: String, filter: String?) : this(Bundle().apply {
        putString("query", query)
        putString("filter", filter)
    })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View =
        TextView(container.context).apply {
            text = "搜尋：${args.getString("query")}\n篩選：${args.getString("filter") ?: "全部"}"
            setPadding(48, 48, 48, 48)
        }
}
