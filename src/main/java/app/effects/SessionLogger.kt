package app.effects

import android.content.Context
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Session manifest CSV logging and timestamp formatting. */
object SessionLogger {

    /**
     * Appends one SAME_TICK_EVIDENCE_DUMP row to the session manifest CSV, creating it
     * with a header if needed. Synchronized on this object.
     *
     * Args:
     *   context: Context for external app dir.
     *   timestamp: value of the row's timestamp column.
     */
    @Throws(IOException::class)
    fun appendSessionRow(
        context: Context,
        timestamp: String,
        files: List<String>,
        predictionEnabled: Boolean?,
        horizonScalePercent: Int?,
        cropLeft: Float?,
        uncroppedSensorW: Float?,
    ) {
        // The lock covers the exists check, the header write and the append, so concurrent callers
        // in this process neither write the header twice nor interleave rows.
        synchronized(this) {
            // getExternalFilesDir returns null when external storage is unavailable, and the !!
            // then throws NullPointerException.
            val dir = context.getExternalFilesDir(null)!!
            val manifest = File(dir, "session_manifest.csv")
            if (!manifest.exists()) {
                manifest.writeText(
                    "tool,timestamp,files,frameW,frameH,frameCount," +
                        "predictionEnabled,horizonScalePercent,cropLeft,uncroppedSensorW\n"
                )
            }
            // Files are joined with ';' because ',' separates columns. Values are not quoted, so a
            // comma inside any value adds a column.
            val filesCol = files.joinToString(";")
            // Ten cells match the ten header columns. frameW, frameH and frameCount stay empty,
            // and null arguments become empty cells.
            val row = listOf(
                "SAME_TICK_EVIDENCE_DUMP", timestamp, filesCol, "", "", "",
                predictionEnabled?.toString().orEmpty(),
                horizonScalePercent?.toString().orEmpty(),
                cropLeft?.toString().orEmpty(),
                uncroppedSensorW?.toString().orEmpty(),
            ).joinToString(",") + "\n"
            manifest.appendText(row)
        }
    }

    /** Current time formatted as "yyyyMMdd_HHmmss". */
    fun timestamp(): String {
        // SimpleDateFormat is not thread-safe, so each call builds its own. Locale.US keeps the
        // digits ASCII.
        val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        return sdf.format(Date())
    }
}
