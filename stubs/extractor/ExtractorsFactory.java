// Stand-in for media3's ExtractorsFactory: fresh extractors per call.
package extractor;

public interface ExtractorsFactory {
    Extractor[] createExtractors();
}
