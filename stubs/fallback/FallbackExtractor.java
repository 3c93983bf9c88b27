// Stand-in for media3's fallback extractor (renamed) used when no format-specific one applies.
package fallback;

import extractor.Extractor;

public final class FallbackExtractor implements Extractor {
}
