package app.update

/** Base of the results [ApkInstaller] returns. Abstract, not sealed, so Java classes can extend it. */
abstract class InstallResult
