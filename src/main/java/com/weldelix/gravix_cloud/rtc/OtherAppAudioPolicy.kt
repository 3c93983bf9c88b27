package com.weldelix.gravix_cloud.rtc

/**
 * 다른 앱 오디오 판정의 순수 규칙 — 안드로이드 프레임워크 의존 없음.
 */
object OtherAppAudioPolicy {
    private const val USAGE_UNKNOWN = 0
    private const val USAGE_MEDIA = 1
    private const val USAGE_ASSISTANCE_NAVIGATION_GUIDANCE = 12
    private const val USAGE_GAME = 14
    private const val USAGE_ASSISTANT = 16
    private const val CONTENT_TYPE_UNKNOWN = 0
    /** 다른 앱 재생기로 셀 용법 — 그 밖의 용법은 세지 않는다. */
    private val audible = setOf(USAGE_UNKNOWN, USAGE_MEDIA, USAGE_ASSISTANCE_NAVIGATION_GUIDANCE,
        USAGE_GAME, USAGE_ASSISTANT)

    /** 재생기 한 개의 용법·콘텐츠 유형·스피커 출력 여부. */
    data class Player(val usage: Int, val contentType: Int, val onSpeaker: Boolean?)

    /**
     * A null own player excludes nothing.
     */
    fun foreignPlayers(players: List<Player>, ownPlayout: Player?): Int =
        foreignPlayers(players, listOfNotNull(ownPlayout))

    fun foreignPlayers(players: List<Player>, own: List<Player>): Int {
        // 자기 재생기와 usage·contentType 이 같은 재생기는 하나씩 짝지어 제외한다.
        val pool = own.toMutableList()
        var count = 0
        for (player in players) {
            // Each own player cancels at most one match: with two own media players and three
            // players of the same usage and content type, at most one is counted.
            val i = pool.indexOfFirst { it.usage == player.usage && it.contentType == player.contentType }
            if (i >= 0) { pool.removeAt(i); continue }
            // 명시적으로 스피커가 아닌 재생기만 제외 — null 은 스피커로 간주한다.
            if (player.usage in audible && player.onSpeaker != false) count++
        }
        return count
    }

    /** 스피커로 나가는 keep-alive 재생기(콘텐츠 유형 미상). */
    fun keepAlivePlayer(usage: Int) = Player(usage, CONTENT_TYPE_UNKNOWN, onSpeaker = true)

    /** 엔진 뮤트 = 사용자 뮤트 또는 자동 뮤트. */
    fun engineMute(userMuted: Boolean, autoMuted: Boolean): Boolean = userMuted || autoMuted

    enum class Action {
        NONE,
        PLATFORM_EFFECTS,
        VOICE_COMMUNICATION,
        MUTE;

        companion object {
            /** 와이어 문자열을 동작으로 — 모르는 값과 null 은 NONE. */
            fun parse(wire: String?): Action = when (wire) {
                "platformEffects" -> PLATFORM_EFFECTS
                "voiceCommunication" -> VOICE_COMMUNICATION
                "mute" -> MUTE
                else -> NONE
            }
        }
    }

    /** 입력 값이 바뀐 뒤 켜짐/꺼짐 지연만큼 유지돼야 상태를 바꾼다. */
    class Debouncer(private val onDelayMs: Long, private val offDelayMs: Long) {
        private var pendingSince: Long? = null
        var state = false
            private set

        /**
         * Null when nothing is pending; otherwise the time at which the pending change can take
         * effect.
         */
        fun nextCheckAt(): Long? = pendingSince?.let { it + if (state) offDelayMs else onDelayMs }

        fun reset() {
            state = false
            pendingSince = null
        }

        fun update(raw: Boolean, nowMs: Long): Boolean {
            if (raw == state) {
                // Returning to the current state cancels any pending change, so the timer restarts
                // on the next flip.
                pendingSince = null
                return state
            }
            // The first differing sample starts the timer; later differing samples keep that
            // start.
            val since = pendingSince ?: nowMs.also { pendingSince = it }
            // The delay is the one for the target state: with onDelayMs 500 and raw true from
            // 1000, state turns true at 1500, not at 1499.
            if (nowMs - since >= (if (raw) onDelayMs else offDelayMs)) {
                state = raw
                pendingSince = null
            }
            return state
        }
    }
}
