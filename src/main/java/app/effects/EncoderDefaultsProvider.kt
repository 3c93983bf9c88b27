package app.effects

object EncoderDefaultsProvider : () -> Any {
    /**
     * A new value is built on every call; nothing is cached.
     */
    override fun invoke(): Any = o7.l.k(4, 33, PolygonMath.noIndices)
}
