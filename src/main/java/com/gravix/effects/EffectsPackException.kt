package com.gravix.effects

/** The effects pack a tracker path needs is not installed; the message names the pack. */
class EffectsPackException(message: String) : Exception(message)
