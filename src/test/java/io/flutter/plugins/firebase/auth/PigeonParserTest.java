/*
 * Tests PigeonParser in both directions under Robolectric. One direction rebuilds Firebase Auth
 * credentials from Dart-style maps, either by signInMethod or by a token naming a credential
 * already sent. The other turns credentials, multi-factor info, auth results, users and ID-token
 * results into the generated message types. A credential's nativeId is its hashCode, which is why
 * a later map holding only that token finds the same object. Missing fields surface as
 * NullPointerException or IllegalStateException, and an unknown token surfaces as a FlutterError.
 */
package io.flutter.plugins.firebase.auth;

import static org.junit.Assert.*;

import android.net.Uri;

import callback.ActionCodeSettingsData;
import callback.CredentialMessage;
import callback.MultiFactorMessage;
import callback.UserResult;

import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.AdditionalUserInfo;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseUserMetadata;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.OAuthCredential;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneMultiFactorInfo;
import com.google.firebase.auth.TotpMultiFactorInfo;
import com.google.firebase.auth.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PigeonParserTest {
  /**
   * Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException at the
   * last key.
   */
  private static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new HashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  /**
   * Shared user fixture. Its metadata times 1000 and 2000 reappear at the end of the converted
   * user list.
   */
  static FirebaseUser user(List<UserInfo> providers) {
    return new FirebaseUser("u1", "Ann", "ann@example.com", "+100", Uri.parse("https://p/ann.png"), true, false,
        "tenant-1", new FirebaseUserMetadata(1000L, 2000L), providers);
  }

  @Test
  public void convertsActionCodeSettings() {
    ActionCodeSettingsData data = new ActionCodeSettingsData();
    data.url = "https://example.com/finish";
    data.linkDomain = "links.example.com";
    data.handleCodeInApp = true;
    data.androidPackageName = "com.gcparty.app";
    data.androidInstallApp = true;
    data.androidMinimumVersion = "12";
    ActionCodeSettings settings = PigeonParser.getActionCodeSettings(data);
    assertEquals("https://example.com/finish", settings.getUrl());
    assertEquals("links.example.com", settings.getLinkDomain());
    assertTrue(settings.canHandleCodeInApp());
    assertEquals("com.gcparty.app", settings.getAndroidPackageName());
    assertTrue(settings.getAndroidInstallApp());
  }

  @Test
  public void rebuildsCredentialsFromMaps() {
    AuthCredential google = PigeonParser.getCredential(map("signInMethod", "google.com", "idToken", "id", "accessToken", "at"));
    assertEquals("google.com", google.getProvider());
    AuthCredential password = PigeonParser.getCredential(map("signInMethod", "password", "email", "a@b.c", "secret", "pw"));
    assertEquals("password", password.getSignInMethod());
    PhoneAuthCredential phone =
        (PhoneAuthCredential) PigeonParser.getCredential(map("signInMethod", "phone", "verificationId", "v", "smsCode", "123456"));
    assertEquals("123456", phone.getSmsCode());
    OAuthCredential oauth = (OAuthCredential) PigeonParser.getCredential(
        map("signInMethod", "oauth", "providerId", "apple.com", "idToken", "id", "accessToken", "at", "rawNonce", "n"));
    assertEquals("apple.com", oauth.getProvider());
    assertEquals("id", oauth.getIdToken());
    assertEquals("at", oauth.getAccessToken());
    // An unrecognised sign-in method yields null instead of throwing.
    assertNull(PigeonParser.getCredential(map("signInMethod", "myspace.com")));
  }

  @Test
  public void credentialMapRulesAndErrors() {
    // The message's nativeId comes back as "token" and finds the same credential, whatever else is sent.
    AuthCredential github = PigeonParser.getCredential(map("signInMethod", "github.com", "accessToken", "gh"));
    // The same github credential is retrieved below through the nativeId in this message.
    CredentialMessage message = PigeonParser.parseAuthCredential(github);
    // A token is looked up before signInMethod, so the password fields are ignored.
    assertSame(github, PigeonParser.getCredential(map("token", message.nativeId.intValue(), "signInMethod", "password")));
    try {
      // A token with no matching credential fails with INVALID_CREDENTIAL.
      PigeonParser.getCredential(map("token", 12345));
      fail();
    } catch (GeneratedAndroidFirebaseAuth.FlutterError e) {
      assertEquals("INVALID_CREDENTIAL", e.code);
    }
    // These maps each fail with NullPointerException: one without a sign-in method, one twitter
    // map with only an access token, and one oauth map with only a provider.
    for (Map<String, Object> bad : Arrays.asList(map("email", "a@b.c"), map("signInMethod", "twitter.com", "accessToken", "t"),
        map("signInMethod", "oauth", "providerId", "x"))) {
      try {
        PigeonParser.getCredential(bad);
        fail(bad.toString());
      } catch (NullPointerException expected) {
      }
    }
  }

  @Test
  public void convertsCredentialAndCachesIt() {
    AuthCredential oauth = PigeonParser.getCredential(map("signInMethod", "oauth", "providerId", "apple.com", "idToken", "id", "accessToken", "at"));
    CredentialMessage message = PigeonParser.parseAuthCredential(oauth);
    assertEquals("apple.com", message.providerId);
    assertEquals("oauth", message.signInMethod);
    // nativeId is the credential's hashCode, widened to Long.
    assertEquals(Long.valueOf(oauth.hashCode()), message.nativeId);
    assertEquals("at", message.accessToken);
    assertSame(oauth, a_2.i.get(oauth.hashCode()));
    // The facebook message carries a null accessToken.
    assertNull(PigeonParser.parseAuthCredential(PigeonParser.getCredential(map("signInMethod", "facebook.com", "accessToken", "fb"))).accessToken);
    assertNull(PigeonParser.parseAuthCredential(null));
  }

  @Test
  public void convertsMultiFactorInfo() {
    ArrayList factors = PigeonParser.multiFactorInfoToMessages(Arrays.asList(
        new PhoneMultiFactorInfo("f1", "Phone", 1700L, "+155"), new TotpMultiFactorInfo("f2", "App", 1800L)));
    MultiFactorMessage phone = (MultiFactorMessage) factors.get(0);
    MultiFactorMessage totp = (MultiFactorMessage) factors.get(1);
    assertEquals("phone", phone.factorId);
    assertEquals("+155", phone.phoneNumber);
    // The enrollment time 1700 comes back as a double.
    assertEquals(1700.0, phone.enrollmentTimestamp, 0.0);
    assertEquals("totp", totp.factorId);
    assertNull(totp.phoneNumber);
    try {
      // A factor with a null uid is refused with IllegalStateException.
      PigeonParser.multiFactorInfoToMessages(Collections.singletonList(new TotpMultiFactorInfo(null, "App", 1L)));
      fail();
    } catch (IllegalStateException expected) {
    }
  }

  @Test
  public void convertsAuthResult() {
    Map<String, Object> profile = map("login", "ann");
    AuthResult result = new AuthResult(user(new ArrayList<>()), new AdditionalUserInfo("github.com", profile, "ann", true),
        PigeonParser.getCredential(map("signInMethod", "github.com", "accessToken", "gh")));
    GeneratedAndroidFirebaseAuth.c_2 message = PigeonParser.parseAuthResult(result);
    assertTrue(message.b.isNewUser);
    assertEquals("github.com", message.b.providerId);
    assertEquals("ann", message.b.username);
    assertSame(profile, message.b.profile);
    assertEquals("github.com", message.c.signInMethod);
    assertEquals("u1", message.a.userInfo.uid);
    // A result without additional user info leaves that part of the message null.
    assertNull(PigeonParser.parseAuthResult(new AuthResult(null, null, null)).b);
  }

  @Test
  public void convertsUserWithProviderData() {
    UserInfo firebase = new UserInfo("u1", "firebase", null, null, null, null, false);
    UserInfo google = new UserInfo("g1", "google.com", "Ann G", "ann@gmail.com", null, Uri.parse(""), true);
    UserInfo noUid = new UserInfo(null, "phone", null, null, "+100", null, false);
    // The null entry and the firebase provider are dropped, leaving 2. The uid-less entry gets an
    // empty uid, and Uri.parse("") becomes a null photoUrl.
    UserResult result = PigeonParser.parseFirebaseUser(user(Arrays.asList(firebase, null, google, noUid)));
    // The flattened user info runs in this fixed order, with the fixture's metadata times 1000 and
    // 2000 last.
    assertEquals(Arrays.asList("u1", "ann@example.com", "Ann", "https://p/ann.png", "+100", false, true, null,
        "tenant-1", null, 1000L, 2000L), result.userInfo.toList());
    assertEquals(2, result.providerData.size());
    Map<?, ?> g = (Map<?, ?>) result.providerData.get(0);
    assertEquals("google.com", g.get("providerId"));
    assertNull(g.get("photoUrl"));
    assertEquals(false, g.get("isAnonymous"));
    assertEquals("", ((Map<?, ?>) result.providerData.get(1)).get("uid"));
    // The pair holds the user info as a list and the very same provider list object.
    ArrayList pair = PigeonParser.userResultToList(result);
    assertEquals(result.userInfo.toList(), pair.get(0));
    assertSame(result.providerData, pair.get(1));
    assertNull(PigeonParser.parseFirebaseUser(null));
  }

  @Test
  public void userWithoutMetadataOrProviders() {
    FirebaseUser bare = new FirebaseUser("u2", null, null, null, null, false, true, null, null, new ArrayList<UserInfo>());
    UserResult result = PigeonParser.parseFirebaseUser(bare);
    assertNull(result.userInfo.creationTimestamp);
    assertTrue(result.userInfo.isAnonymous);
    try {
      // A user whose provider list is null is refused with IllegalStateException.
      PigeonParser.parseFirebaseUser(new FirebaseUser("u3", null, null, null, null, false, false, null, null, null));
      fail();
    } catch (IllegalStateException expected) {
    }
  }

  @Test
  public void convertsIdTokenResult() {
    // Claim times in seconds come back multiplied by 1000, so 1700003600 becomes 1700003600000.
    // The Integer auth_time is converted the same way.
    Map<String, Object> claims = map("exp", 1700003600L, "auth_time", 1700000000, "iat", 1700000100L,
        "firebase", map("sign_in_provider", "password", "sign_in_second_factor", "totp"), "role", "admin");
    GeneratedAndroidFirebaseAuth.b_2 token = PigeonParser.parseTokenResult(new GetTokenResult("jwt", claims));
    assertEquals("jwt", token.a);
    assertEquals(Long.valueOf(1700003600000L), token.b);
    assertEquals(Long.valueOf(1700000000000L), token.c);
    assertEquals(Long.valueOf(1700000100000L), token.d);
    assertEquals("password", token.e);
    assertEquals("admin", token.f.get("role"));
    assertEquals("totp", token.g);
  }
}
