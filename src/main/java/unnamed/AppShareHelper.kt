/*
 * Builds share texts and shows the app's share, help, speed, about and config dialogs, and loads
 * remote configuration into RemoteConfig from two sources. The share prompt is gated in
 * `maybeShowShareDialog` and then shown after a delay through `showShareDialog`. Configuration
 * comes either from a network response (`fetchConfig` then `saveConfigResponse`) or from key-value
 * stores (`loadZoneConfig`). `configLoaded` is shared state that only `loadZoneConfig` reads or
 * sets.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.text.TextUtils
import com.webcomic.xcartoom.R
import com.webcomic.xcartoon.ui.more.FrameActivity
import java.util.Random

object AppShareHelper {

    /**
     * Returns an empty string for any `act` other than 1 or 2; only act 1 uses `text`.
     */
    fun buildShareText(act: Int, title: String, text: String): String {
        return when (act) {
            1 -> {
                // only the part before the first '#' is shared
                val link = if (text.contains("#")) text.split("#")[0] else text
                AppContext.get().getString(R.string.xmi_share_act1, title, link, AppConfig.appName(), AppConfig.downloadUrl())
            }
            2 -> {
                AppContext.get().getString(R.string.xmi_share_act2, AppConfig.appName(), title, AppConfig.downloadUrl())
            }
            else -> ""
        }
    }

    fun showShareDialog(act: Activity) {
        if (act.isFinishing) return
        // Any exception while building or showing the dialog is swallowed, so the prompt is
        // silently skipped.
        try {
            var msg = AppConfig.getString("shxmsg") ?: ""
            // A configured "shxmsg" message wins; otherwise one entry is picked at random from the
            // resource array.
            if (TextUtils.isEmpty(msg)) {
                val msgs = act.resources.getStringArray(R.array.main_share_msgs)
                msg = msgs[Random().nextInt(msgs.size)]
            }
            msg = TextConverter.auto(msg)
            val sharetext = act.getString(R.string.xmi_share_tips)
            AppDialog(act, false)
                .setTitle(sharetext)
                .setMessage(msg)
                .setNegativeButton("取消") {}
                .setPositiveButton("推薦給朋友") {
                    val first = msg[0]
                    // The shared text comes from AppConfig, not from the message shown in the
                    // dialog.
                    val text = AppConfig.shareMessage() + "\n\n下載地址：" + AppConfig.downloadUrl()
                    ShareKit.share(act, AppConfig.downloadUrl(), text)
                    EventLog.log(1, "share_action", first)
                }
                .show()
        } catch (_: Exception) {}
    }

    fun maybeShowShareDialog(act: Activity) {
        // the share prompt is considered on roughly one call in eight
        val n = Random().nextInt(SHARE_ODDS)
        // On the other seven outcomes the call goes to PromptScheduler instead, so each call leads
        // to at most one of the two paths.
        if (SHARE_ODDS - 1 != n) {
            PromptScheduler.tryShow()
            return
        }
        AppConfig.let { prefs ->
            if (20 > prefs.openCount()) return
            val expire = prefs.firstOpenTime()
            if (expire > 0L && System.currentTimeMillis() > expire + 604800000L) return
            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // Looper thread such as the main thread.
            Handler().postDelayed({ showShareDialog(act) }, 3000L)
        }
    }

    fun showHelpDialog(ctx: Context) {
        val help = ShareKit.ContentBuilder(ctx).setup().prepare().build()
        FrameActivity.Builder(ctx)
            .setTitle(R.string.xmi_action_help)
            .setContent(help)
            .show()
    }

    fun showSpeedDialog(ctx: Context) {
        AppContext.update(ctx)
        AppDialog(ctx, false)
            .setTitleRes(R.string.xmi_action_speed)
            .setMessageRes(R.string.xmi_action_speeddownload)
            .setPositiveButton(ctx.getString(R.string.xmi_label_download), {
                LinkOpener.open(2, ctx.getString(R.string.xmi_action_speedurl))
            })
            .setNegativeButton(ctx.getString(R.string.xmi_label_cancel)) {}
            .show()
    }

    fun showAboutDialog(ctx: Context) {
        val version = "1.2.0 - 23021410"
        val msg = ctx.getString(R.string.main_notice_content) + "\n\n版本號: " + version
        AppDialog(ctx, false)
            .setTitle("關於我們")
            .setMessage(msg)
            .setPositiveButton("OK") {}
            .setNegativeButton("分享", AboutShareListener(ctx))
            .show()
    }

    private const val SHARE_ODDS = 8
    private var configLoaded = false

    /**
     * Does not check or set `configLoaded`, so a network load can happen even after
     * `loadZoneConfig` succeeded.
     */
    fun fetchConfig(ctx: Context) {
        val url = AppConfig.apiBaseUrl() + "/config"
        val request = ApiRequest(url)
        request.setBody("{}")
        request.enqueue { obj ->
            saveConfigResponse(ctx, obj)
        }
    }

    fun loadZoneConfig(ctx: Context) {
        if (configLoaded) return
        // The key depends on the current zone, so each zone reads its own stored configuration.
        val key = "etms_" + AppConfig.zoneKey()
        val ds = KeyValueStore
        var value = ds.named("zone").getString(key, "")
        // fall back to the default store when the zone store has no value
        if (value.isNullOrEmpty()) {
            value = ds.defaultStore().getString(key, "")
        }
        // `configLoaded` is set only once a value is found, so later calls keep retrying until one
        // exists and return early after that.
        if (value.isNullOrEmpty()) return
        configLoaded = true
        RemoteConfig.getInstance(ctx).load(value)
    }

    private fun saveConfigResponse(ctx: Context, obj: Any?) {
        // Responses that are not a ByteArray are ignored; bytes are decoded as UTF-8 before
        // loading.
        val bytes = obj as? ByteArray ?: return
        val value = String(bytes, Charsets.UTF_8)
        RemoteConfig.getInstance(ctx).load(value)
    }
}
