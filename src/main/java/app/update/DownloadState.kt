package app.update

/** Base of the events [ApkDownloader] emits. Abstract, not sealed, so Java classes can extend it. */
abstract class DownloadState
