package stream

/** What a capture callback runner is posted for: a session's callback wrapper. */
interface Session
