/*
 * Runs candidates on a FrameSource with one fixed SessionConfig: awaitReady starts the source only
 * while opened is null and then checks opened again, and capture forwards the candidate's range
 * and items.
 */
package app.camera

/** A FrameSource session that capture candidates run on, all with the same config. */
class CandidateSession(val source: FrameSource, val config: SessionConfig) {
    /** Opens the source if it is not open yet; true once it is. */
    suspend fun awaitReady(): Boolean {
        if (source.opened == null) source.start()
        return source.opened != null
    }

    /** Submits the candidate's items and returns how many results the source holds. */
    suspend fun capture(candidate: Candidate): Any? =
        source.processFrames(config, candidate.startIndex, candidate.endIndex, 0, candidate.items)
}
