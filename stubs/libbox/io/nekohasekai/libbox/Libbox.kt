/*
 * Stand-in for the libbox (sing-box) core's setup calls. The core is no served package and a whole
 * engine; this stand-in keeps the project's calls running (see README, "Stand-ins").
 */
package io.nekohasekai.libbox

import java.io.File

object Libbox {
    var options: SetupOptions? = null
        private set
    var locale = ""
        private set
    private var stderr: File? = null

    fun setup(options: SetupOptions) { this.options = options }

    /** Creates the file; the stand-in writes its own errors there. */
    fun redirectStderr(path: String) { stderr = File(path).apply { createNewFile() } }

    fun setLocale(locale: String) { this.locale = locale }

    internal fun log(message: String) { runCatching { stderr?.appendText(message + "\n") } }
}

class SetupOptions {
    var basePath = ""
    var workingPath = ""
    var tempPath = ""
    var commandServerListenPort = 0
    var commandServerSecret = ""
    var logMaxLines = 0
    var debug = false
}

class OverrideOptions
