/*
 * Lists the tracker's fallback stages, lightest direct model first and failure last, each carrying
 * its status label.
 */
package app.effects

/**
 * Tracker fallback stages; the label starts the status text. The ordinals matter:
 * onStageFailure reads 1 as "switch to FULL", 2 as "switch to TASKS", others as failed.
 */
enum class PipelineStage(val label: String) {
    DIRECT_LIGHT("direct-light"),
    DIRECT_FULL("direct-full"),
    TASKS("tasks"),
    VIDEO("video"),
    FAILED("failed"),
}
