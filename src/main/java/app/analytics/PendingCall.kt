package app.analytics

/** A Flutter call waiting for its reply: [plugin] posts the answer, [result] carries it. */
class PendingCall(val kind: Int, val plugin: Any, val result: Any)
