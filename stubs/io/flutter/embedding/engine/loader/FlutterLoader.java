// Stand-in for the Flutter embedding's FlutterLoader: asset lookup keys.
package io.flutter.embedding.engine.loader;

public final class FlutterLoader {
    public String getLookupKeyForAsset(String asset) {
        return "flutter_assets/" + asset;
    }
}
