package app.effects

/** The face game's sections, in the order the look format lists them (SwitchMaps). */
enum class Section { BALANCE, MOUTH_CATCH, DODGE }
