// Stand-in for the firebase_auth plugin's multi-factor caches (R8 name kept).
package io.flutter.plugins.firebase.auth;

import com.google.firebase.auth.MultiFactorAssertion;
import com.google.firebase.auth.MultiFactorResolver;
import com.google.firebase.auth.MultiFactorSession;

import java.util.HashMap;
import java.util.Map;

public class d_2 {
    public static final Map<String, MultiFactorSession> b = new HashMap<>();
    public static final Map<String, MultiFactorResolver> c = new HashMap<>();
    public static final Map<String, MultiFactorAssertion> d = new HashMap<>();
}
