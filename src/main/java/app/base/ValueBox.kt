package app.base

/** Mutable slot. */
class ValueBox(@JvmField var value: Any?)
