// Stand-in for a firebase_auth plugin pigeon result handler (R8 name kept): the reply list and its channel reply.
package io.flutter.plugins.firebase.auth;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;

public class s_2 {
    public final ArrayList<Object> a;
    public final BasicMessageChannel.Reply<Object> b;

    public s_2(ArrayList<Object> a, BasicMessageChannel.Reply<Object> b) {
        this.a = a;
        this.b = b;
    }

    public void a(Throwable error) {
        b.reply(GeneratedAndroidFirebaseAuth.d(error));
    }
}
