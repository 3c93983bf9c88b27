package app.analytics

/** Body of a reported player event; [kind] 6 tells listeners the audio renderer was disabled. */
class ReportCallback(val kind: Int)
