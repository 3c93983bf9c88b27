package app.player

/** An animation's frame size, rate and length, read from its file. */
class PlayerConfig(val w: Int, val h: Int, val fps: Int, val totalFrames: Int)
