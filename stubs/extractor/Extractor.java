// Stand-in for media3's Extractor: reads one container format; the factory's products are only handed on.
package extractor;

/**
 * Declares no methods, unlike media3's Extractor, which sniffs, reads and seeks media.
 */
public interface Extractor {
}
