/*
 * Completes a method-channel reply with payload, where kind chooses the route: 0 replies success
 * directly, 1 passes both to ResultHandler.a, and any other kind passes them to
 * MainActivity.replyObject.
 */
package app.camera2;

import com.fluttercandies.flutter_image_compress.core.ResultHandler;
import com.gcparty.app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

public final class ResultDispatcher implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final Object payload;

    /**
     * The parameter order (result, payload, kind) differs from the field order.
     */
    public ResultDispatcher(MethodChannel.Result result, Object payload, int kind) {
        this.kind = kind;
        this.result = result;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                this.result.success(this.payload);
                return;
            }
            case 1: {
                ResultHandler.a(this.result, this.payload);
                return;
            }
            default: {
                MainActivity.replyObject(this.result, this.payload);
            }
        }
    }
}
