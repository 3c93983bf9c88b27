/*
 * Tests the pure helpers behind the other-app audio handling. It covers counting foreign players
 * against the app's own, parsing actions, debouncing playing and stopped changes with separate
 * delays, and clamping singer level settings and resolving recording sources.
 */
package com.weldelix.gravix_cloud.rtc

import com.weldelix.gravix_cloud.rtc.OtherAppAudioPolicy.Action
import com.weldelix.gravix_cloud.rtc.OtherAppAudioPolicy.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OtherAppAudioPolicyTest {
    @Test
    fun foreignPlayersCancelOwnOneForOneAndCountAudibleOnes() {
        val media = Player(1, 2, null)
        // Each own player cancels one matching entry: three media players minus one own leaves 2.
        assertEquals(2, OtherAppAudioPolicy.foreignPlayers(listOf(media, media, media), listOf(media)))
        assertEquals(0, OtherAppAudioPolicy.foreignPlayers(listOf(Player(1, 2, false)), null as Player?))
        // Voice communication (2) is not an audible usage for this rule.
        assertEquals(0, OtherAppAudioPolicy.foreignPlayers(listOf(Player(2, 1, true)), emptyList()))
        // The keep-alive player built for usage 14 cancels the matching player, so none remain.
        assertEquals(0, OtherAppAudioPolicy.foreignPlayers(listOf(Player(14, 0, true)),
            OtherAppAudioPolicy.keepAlivePlayer(14)))
        assertTrue(OtherAppAudioPolicy.engineMute(false, true)); assertFalse(OtherAppAudioPolicy.engineMute(false, false))
        assertEquals(Action.VOICE_COMMUNICATION, Action.parse("voiceCommunication"))
        assertEquals(Action.NONE, Action.parse(null)); assertEquals(Action.MUTE, Action.parse("mute"))
    }

    @Test
    fun debouncerChangesOnlyAfterTheDelayOfTheTargetState() {
        // update returns the debounced state. Turning on takes 1000 ms and turning off takes 2000
        // ms, so the false at 1500 still returns true.
        val d = OtherAppAudioPolicy.Debouncer(1000, 2000)
        assertFalse(d.update(true, 0)); assertEquals(1000L, d.nextCheckAt())
        assertFalse(d.update(true, 999)); assertTrue(d.update(true, 1000)); assertNull(d.nextCheckAt())
        assertTrue(d.update(false, 1500))
        // Going back to the current state cancels the pending change.
        assertTrue(d.update(true, 1600)); assertNull(d.nextCheckAt())
        // The off change pending from 2000 takes effect at 4000, 2000 ms later.
        assertTrue(d.update(false, 2000)); assertFalse(d.update(false, 4000))
    }

    @Test
    fun singerSettingsAreClampedAndSourcesResolved() {
        // A −3 target is clamped to −6. The non-numeric rise rate falls back to its default.
        val l = GxSingerLevel.of(mapOf("levelTargetDbfs" to -3, "levelMaxGainDb" to 12.5, "levelRiseDbPerSec" to "x",
            "levelOnWired" to false))
        assertEquals(GxSingerLevel(targetDbfs = -6f, maxDb = 12.5f, onWired = false), l)
        // 6 is VOICE_RECOGNITION and 9 is UNPROCESSED. An unprocessed request with these other
        // arguments resolves to 6, and an unknown name gives null.
        assertEquals(6, GxSingerSource.resolve("voiceRecognition", 35, false))
        assertEquals(9, GxSingerSource.resolve("unprocessed", 24, true))
        assertEquals(6, GxSingerSource.resolve("unprocessed", 35, false))
        assertNull(GxSingerSource.resolve("other", 35, true))
    }
}
