package backport

/** Marks the MediaConfigFactory that reads the backported-fix bit set. */
class ConfigSource
