package filter

/** Made by MediaConfigFactory for its callers; nothing reads it yet. */
class CodecFilter
