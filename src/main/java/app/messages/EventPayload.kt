package app.messages

/** An event for Dart: its name and arguments. */
class EventPayload(val name: String, val args: List<Any>)
