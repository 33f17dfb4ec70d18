package main

/** Partner stamp read from the APK signing block: a referral tag and an entry URL. */
data class ApkStamp(val ref: String?, val url: String?)
