/*
 * Starts the app through AppHost and checks that the effects channel answers nativeAvailable with
 * true and gives an unknown method the not-implemented reply.
 */
package com.weldelix.gravix_cloud

import com.gcparty.app.AppHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GravixEffectsProbeTest {
    @Test
    fun probeAnswersThroughTheStartedApp() {
        val host = AppHost.start()
        assertEquals(AppHost.Reply.Success(true), host.call("com.weldelix.gravix_rtc/effects", "nativeAvailable"))
        assertEquals(AppHost.Reply.NotImplemented, host.call("com.weldelix.gravix_rtc/effects", "nope"))
    }
}
