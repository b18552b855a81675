/*
 * Holds the app-wide helpers the screens share. AppContext keeps the last Context passed to
 * update, which the stores, AppConfig, link opening and the announcement all read, so update must
 * run before any of them. AppConfig counts app opens in the default preferences and reads strings
 * from RemoteConfig, an in-memory map that load fills from JSON. ApiRequest posts a body on a
 * background thread and hands the reply back on the main thread. The rest wraps AlertDialog, share
 * intents and locale-based Chinese script conversion.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.icu.text.Transliterator
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.webcomic.xcartoom.R
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

object AppContext {
    private var context: Context? = null

    /**
     * Throws NullPointerException until update has been called.
     */
    fun get(): Context = context!!

    fun update(ctx: Context) {
        context = ctx
    }
}

object KeyValueStore {
    fun named(name: String): SharedPreferences = AppContext.get().getSharedPreferences(name, Context.MODE_PRIVATE)

    fun defaultStore(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContext.get())
}

object AppConfig {
    private fun string(res: Int) = AppContext.get().getString(res)

    fun appName() = string(R.string.app_name)

    fun downloadUrl() = string(R.string.download_url)

    fun shareMessage() = string(R.string.share_message)

    fun getString(key: String): String? = RemoteConfig.getInstance(AppContext.get()).get(key)

    fun openCount() = KeyValueStore.defaultStore().getInt("open_count", 0)

    fun firstOpenTime() = KeyValueStore.defaultStore().getLong("first_open_time", 0L)

    fun recordOpen() {
        val edit = KeyValueStore.defaultStore().edit().putInt("open_count", openCount() + 1)
        // Only the first recorded open stamps first_open_time; later opens just raise open_count,
        // so after three calls the count is 3 and the time is that of the first.
        if (firstOpenTime() <= 0L) edit.putLong("first_open_time", System.currentTimeMillis())
        edit.apply()
    }

    /**
     * A URL saved under api_base_url in the default preferences wins over the built-in string.
     */
    fun apiBaseUrl() = KeyValueStore.defaultStore().getString("api_base_url", null) ?: string(R.string.api_base_url)

    fun zoneKey(): String = Locale.getDefault().country
}

object RemoteConfig {
    private val values = HashMap<String, String>()

    fun getInstance(ctx: Context) = this

    fun load(json: String) {
        // Text that is not a JSON object leaves the map as it was; otherwise its keys are merged
        // in, overwriting equal keys and keeping the others.
        val obj = try { JSONObject(json) } catch (e: Exception) { return }
        for (key in obj.keys()) values[key] = obj.getString(key)
    }

    fun get(key: String) = values[key]
}

/** A POST whose reply's bytes, or null when it fails, reach the callback on the main thread. */
class ApiRequest(private val url: String) {
    private var body = ""

    fun setBody(json: String) {
        body = json
    }

    fun enqueue(callback: (Any?) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            // Any failure, including an error status that makes inputStream throw, turns into a
            // null reply.
            val reply = try {
                (URL(url).openConnection() as HttpURLConnection).run {
                    requestMethod = "POST"
                    doOutput = true
                    outputStream.use { it.write(body.toByteArray()) }
                    inputStream.use { it.readBytes() }
                }
            } catch (e: Exception) { null }
            // Posting through the main-looper Handler lets the callback touch views.
            main.post { callback(reply) }
        }.start()
    }
}

object EventLog {
    fun log(type: Int, name: String, value: Any?) {
        Log.i("EventLog", "$type $name $value")
    }
}

object LinkOpener {
    fun open(type: Int, url: String) {
        // NEW_TASK is needed because AppContext may hold a non-Activity context, such as the
        // application.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        AppContext.get().startActivity(intent)
    }
}

object TextConverter {
    fun auto(text: String): String {
        val locale = Locale.getDefault()
        if (locale.language != "zh") return text
        // Without an explicit script the country picks one: zh-CN gives Hans, so the id becomes
        // Hant-Hans and 漫畫 turns into 漫画; a country outside both lists leaves the text unchanged.
        val script = locale.script.ifEmpty {
            when (locale.country) {
                "CN", "SG" -> "Hans"
                "TW", "HK", "MO" -> "Hant"
                else -> ""
            }
        }
        val id = when (script) {
            "Hans" -> "Hant-Hans"
            "Hant" -> "Hans-Hant"
            else -> return text
        }
        return Transliterator.getInstance(id).transliterate(text)
    }
}

object PromptScheduler {
    private var shown = false

    fun tryShow() {
        // Only the first call in a process shows the announcement; later calls return at once.
        if (shown) return
        shown = true
        AppDialog(AppContext.get(), true)
            .setTitle("公告")
            .setMessageRes(R.string.main_notice_content)
            .setPositiveButton("OK") {}
            .show()
    }
}

class AppDialog(ctx: Context, cancelable: Boolean) {
    private val builder = AlertDialog.Builder(ctx).setCancelable(cancelable)

    fun setTitle(title: String) = apply { builder.setTitle(title) }

    fun setTitleRes(res: Int) = apply { builder.setTitle(res) }

    fun setMessage(message: String) = apply { builder.setMessage(message) }

    fun setMessageRes(res: Int) = apply { builder.setMessage(res) }

    fun setPositiveButton(label: String, action: () -> Unit) = apply { builder.setPositiveButton(label) { _, _ -> action() } }

    fun setNegativeButton(label: String, action: () -> Unit) = apply { builder.setNegativeButton(label) { _, _ -> action() } }

    fun show(): AlertDialog = builder.show()
}

class AboutShareListener(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        ShareKit.share(ctx, AppConfig.downloadUrl(), ShareKit.ContentBuilder(ctx).setup().prepare().build())
    }
}

object ShareKit {
    fun share(ctx: Context, url: String, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // A chooser with no title; the text intent travels inside it as EXTRA_INTENT.
        ctx.startActivity(Intent.createChooser(send, null))
    }

    class ContentBuilder(private val ctx: Context) {
        private val content = StringBuilder()

        /**
         * The builder appends in call order, so setup().prepare().build() gives the share message,
         * a blank line, the download label and the download URL; each further call appends again.
         */
        fun setup() = apply { content.append(ctx.getString(R.string.share_message)) }

        fun prepare() = apply { content.append("\n\n下載地址：") }

        fun build() = content.append(ctx.getString(R.string.download_url)).toString()
    }
}
