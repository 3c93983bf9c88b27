package app.effects

/** The model shader families ExposureMeter builds its variants from (SwitchMaps). */
enum class LightingMode { LIT, SKIN, FALLBACK }
