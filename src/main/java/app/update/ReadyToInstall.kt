package app.update

import java.io.File

/** APK downloaded and ready to install. */
data class ReadyToInstall(val apkFile: File, val versionName: String, val forced: Boolean) : UpdateState()
