package app.effects

/** Per-tracker frame clock holder (the tracker only creates it). */
class FrameClock
