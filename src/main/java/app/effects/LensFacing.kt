package app.effects

/** Which camera the session uses. */
enum class LensFacing { FRONT, BACK }
