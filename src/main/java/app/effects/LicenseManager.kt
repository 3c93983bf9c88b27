/*
 * Status lives only in memory and starts as UNLICENSED in each process; setLicense persists the
 * token, but nothing in this object reads it back.
 */
package app.effects

import android.content.Context

/**
 * Keeps the licence token the app hands over and reports its status. Validation needs the
 * vendor's licence service, which this build does not have, so a stored token stays INVALID and
 * looks keep their watermark.
 */
object LicenseManager {
    enum class Status { UNLICENSED, INVALID }

    private const val PREFS = "gravix_license"

    /**
     * Volatile so currentStatus on another thread sees the latest value setLicense wrote.
     */
    @Volatile private var status = Status.UNLICENSED

    /** Stores [token] (null or empty clears it) and returns the resulting status. */
    fun setLicense(context: Context, token: String?): Status {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        if (token.isNullOrEmpty()) prefs.remove("token") else prefs.putString("token", token)
        // apply() writes the preferences asynchronously; the status below changes at once either
        // way.
        prefs.apply()
        status = if (token.isNullOrEmpty()) Status.UNLICENSED else Status.INVALID
        return status
    }

    fun currentStatus(): Status = status
}
