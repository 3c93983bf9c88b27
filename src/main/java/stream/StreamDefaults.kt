package stream

/** Stream use case of a stream config. */
enum class StreamDefaults { DEFAULT }
