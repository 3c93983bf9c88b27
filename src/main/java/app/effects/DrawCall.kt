package app.effects

/** One glDrawArrays range of the overlay (zone) mesh. */
class DrawCall(val mode: Int, val name: String, val regionKey: String, val first: Int, val count: Int)
