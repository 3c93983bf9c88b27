/*
 * Seek strategy hook that turns a microsecond time into a comparable search target.
 */
package media;

// Maps a seek time to the target value a binary-search seek looks for.
public interface TargetTimeConverter {
  long timeUsToTargetTime(long timeUs);
}
