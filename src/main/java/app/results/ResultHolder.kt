/*
 * Exposes the MethodChannel result that a task replies through.
 */
package app.results

import io.flutter.plugin.common.MethodChannel

/** A task that answers one Flutter call through [result]. */
interface ResultHolder {
    val result: MethodChannel.Result
}
