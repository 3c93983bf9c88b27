package media

/** The codec table of one output format: the MIME types each track slot accepts. */
class CodecGroup(val slots: MutableMap<Int, LinkedHashMap<String, Int>>)
