package stream

/** Stream format class: PRIV (implementation defined, e.g. a preview surface) or YUV. */
enum class Privacy { PRIV, YUV }
