package device

/** Made by MediaConfigFactory for its callers; nothing reads it yet. */
class DeviceInfo
