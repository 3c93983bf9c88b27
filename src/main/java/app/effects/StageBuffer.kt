package app.effects

/** Per-stage buffer holder (the tracker only creates it). */
class StageBuffer
