package app.update

/** An update is available. */
data class UpdateAvailable(val versionName: String, val versionCode: Int, val forced: Boolean) : UpdateState()
