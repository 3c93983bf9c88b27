package app.analytics

import android.media.metrics.PlaybackSession

/** Hands playback events to the platform's media metrics session. */
class AnalyticsBridge(val reporter: PlaybackSession)
