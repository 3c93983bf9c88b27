// Stand-in for the firebase_auth plugin's TOTP secret cache (R8 name kept): secrets by shared key.
package io.flutter.plugins.firebase.auth;

import com.google.firebase.auth.TotpSecret;

import java.util.HashMap;
import java.util.Map;

public class e_2 {
    public static final Map<String, TotpSecret> a = new HashMap<>();
}
