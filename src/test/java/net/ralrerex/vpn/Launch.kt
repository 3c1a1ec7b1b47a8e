/*
 * Each line of output is one visible view: its class, its resource entry name when it has one, and
 * its text, or its hint when the text is empty. Children are indented two more spaces per level.
 */
package net.ralrerex.vpn

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app in its host here, Robolectric: the account-server stand-in, then the launcher
 * activity that the manifest names, and prints what its screen shows. A start, not a test.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun start() {
        // Port 0 lets the OS pick a free port; url reads back the port that was chosen.
        val server = AccountServer(0, mapOf("demo" to "demo123"))
        Consts.api = server.url
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start and resume, so onCreate's refresh has
        // already chosen which box shows.
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        println("${cls.simpleName} (account server ${server.url}, user demo / demo123):")
        show(activity.findViewById<View>(android.R.id.content)!!, "  ")
        server.stop()
    }

    private fun show(v: View, indent: String) {
        // A view that is gone or invisible is skipped along with its whole subtree.
        if (v.visibility != View.VISIBLE) return
        // Ids of 0 or below have no entry name. A failed lookup, as for an id with no resource
        // entry, also prints no name.
        val name = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        val text = (v as? TextView)?.let { " \"${it.text.ifEmpty { it.hint ?: "" }}\"" } ?: ""
        println("$indent${v.javaClass.simpleName} $name$text")
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i), "$indent  ")
    }
}
