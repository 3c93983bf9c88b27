package stream

/** One stream of a combination: format class, size class and use case. */
data class StreamConfig(val privacy: Privacy, val resolution: Resolution, val useCase: StreamDefaults)
