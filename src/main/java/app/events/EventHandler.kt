/*
 * Single-method receiver for event payloads headed to Dart.
 */
package app.events

import app.messages.EventPayload

/** Takes events sent toward Dart. */
interface EventHandler {
    fun handle(payload: EventPayload)
}
