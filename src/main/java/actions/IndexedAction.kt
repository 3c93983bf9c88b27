/*
 * Applied to a CodecAdder, adds two audio MIME types with the primary options when kind is 7; any
 * other kind adds nothing.
 */
package actions

import media.CodecAdder
import media.Codecs

/** Merged fill-in step of the codec tables; kind 7 gives a track slot the WebM audio codecs. */
class IndexedAction(val kind: Int) : (CodecAdder) -> Unit {
    override fun invoke(adder: CodecAdder) {
        when (kind) {
            7 -> adder.add(listOf("audio/vorbis", Codecs.AUDIO_MIME), Codecs.primaryOptions())
        }
    }
}
