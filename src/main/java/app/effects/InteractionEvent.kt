package app.effects

// Interactions

class InteractionEvent(val event: String, val action: String, val initial: String, val value: Double)
