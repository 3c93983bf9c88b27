/*
 * Keeps the reply list and channel reply of one pending session call. error sends, as the reply,
 * what GeneratedAndroidFirebaseAuth.d returns for the throwable; wrapped is left as it was.
 */
package callback;

import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;

// A firebase_auth host call's pending reply: the result goes in front of wrapped, errors as the pigeon error list.
public class SessionReply {
  public final ArrayList<Object> wrapped;
  public final BasicMessageChannel.Reply<Object> reply;

  public SessionReply(ArrayList<Object> wrapped, BasicMessageChannel.Reply<Object> reply) {
    this.wrapped = wrapped;
    this.reply = reply;
  }

  public void error(Throwable t) {
    reply.reply(GeneratedAndroidFirebaseAuth.d(t));
  }
}
