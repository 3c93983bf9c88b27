package app.effects

object HexByteFormatter : (Any) -> Any {
    /**
     * The value is narrowed to Byte first, so only its low eight bits are formatted; 300 becomes
     * 44.
     */
    override fun invoke(arg: Any): Any = Errors.formatString(1, "%02x", arrayOf<Any?>((arg as Number).toByte()))
}
