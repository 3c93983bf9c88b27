package app.effects

object EncoderDefaultsProvider : () -> Any {
    /**
     * A new value is built on every call; nothing is cached.
     */
    override fun invoke(): Any = PolygonMath.ovalIndices.copyOfRange(4, 33)
}
