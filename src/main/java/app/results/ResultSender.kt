/*
 * send can target any MethodChannel.Result, and every call replies with the same stored value.
 */
package app.results

import io.flutter.plugin.common.MethodChannel

/** Answers a call with a value fixed when it was made. */
class ResultSender(val value: Any?) {
    fun send(result: MethodChannel.Result) {
        result.success(value)
    }
}
