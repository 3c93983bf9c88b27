package app.reader

/** Pack reader hook that the effects runtime installs (EffectsHooks.reader). */
interface ReaderFunction
