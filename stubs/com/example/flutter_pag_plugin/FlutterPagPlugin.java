// Stand-in for the flutter_pag_plugin's FlutterPagPlugin: keeps the released PAG player ids.
package com.example.flutter_pag_plugin;

import java.util.ArrayList;
import java.util.List;

public class FlutterPagPlugin {
    public final List<Integer> released = new ArrayList<>();

    // R8 accessor the plugin posts to release the player with this texture id.
    public static void d(FlutterPagPlugin plugin, int textureId) {
        // Only records the id; no player is released here.
        plugin.released.add(textureId);
    }
}
