// Stand-in for the firebase_auth plugin's credential cache (R8 name kept): credentials by hashCode.
package io.flutter.plugins.firebase.auth;

import com.google.firebase.auth.AuthCredential;

import java.util.HashMap;
import java.util.Map;

public class a_2 {
    public static final Map<Integer, AuthCredential> i = new HashMap<>();
}
