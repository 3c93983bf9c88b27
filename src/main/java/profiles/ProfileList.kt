package profiles

/** Made by MediaConfigFactory for its callers; nothing reads it yet. */
class ProfileList
