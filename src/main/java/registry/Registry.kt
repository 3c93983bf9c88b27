package registry

/** Made by MediaConfigFactory for its callers; nothing reads it yet. */
class Registry
