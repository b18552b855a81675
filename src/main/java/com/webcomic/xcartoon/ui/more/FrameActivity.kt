/*
 * Shows a screen of plain text whose action bar title and body come from extras of the starting
 * intent; Builder fills those extras and starts the activity.
 */
package com.webcomic.xcartoon.ui.more

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class FrameActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title extra holds a string resource id, as put by Builder.setTitle.
        setTitle(intent.getIntExtra("title", 0))
        setContentView(TextView(this).apply { text = intent.getStringExtra("content") })
    }

    class Builder(private val ctx: Context) {
        private val intent = Intent(ctx, FrameActivity::class.java)

        fun setTitle(res: Int) = apply { intent.putExtra("title", res) }

        fun setContent(text: String) = apply { intent.putExtra("content", text) }

        fun show() = ctx.startActivity(intent)
    }
}
