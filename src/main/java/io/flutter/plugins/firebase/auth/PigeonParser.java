/*
 * Converts between Firebase Auth objects and the message classes carried over the auth plugin's
 * channel. getActionCodeSettings and getCredential turn channel data into Firebase types, while
 * the parse and toList methods turn Firebase results into messages. parseAuthCredential puts each
 * outgoing credential into a_2.i under its hashCode and sends that number as nativeId, and
 * getCredential reads a_2.i when the number comes back as token. Required message fields are
 * checked one by one, and the first missing one throws IllegalStateException, abandoning the whole
 * conversion.
 */
package io.flutter.plugins.firebase.auth;

import callback.ActionCodeSettingsData;
import callback.AdditionalUserInfoData;
import callback.AuthCredentialData;
import callback.AuthResultData;
import callback.CredentialMessage;
import callback.MultiFactorInfoData;
import callback.MultiFactorMessage;
import callback.UserBuilder;
import callback.UserInfoData;
import callback.UserResult;
import callback.UserWrapper;

import android.net.Uri;

import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.AdditionalUserInfo;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GithubAuthProvider;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.MultiFactorInfo;
import com.google.firebase.auth.OAuthCredential;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.PhoneMultiFactorInfo;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.auth.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every method is static, and the only state the methods share is the a_2.i map.
 */
public class PigeonParser {
  /**
   * url and handleCodeInApp are always set; the other settings only when non-null. The install
   * flag and minimum version are applied only together with a package name.
   */
  public static ActionCodeSettings getActionCodeSettings(ActionCodeSettingsData settingsMap) {
    // Values are copied from the data object without validation, so a null url reaches setUrl as
    // it is.
    ActionCodeSettings.Builder builder = ActionCodeSettings.newBuilder();
    String url = settingsMap.url;
    builder.setUrl(url);

    String dynamicLinkDomain = settingsMap.dynamicLinkDomain;
    // A null value skips its setter, so that setting is left untouched by this method.
    if (dynamicLinkDomain != null) {
      builder.setDynamicLinkDomain(dynamicLinkDomain);
    }

    String linkDomain = settingsMap.linkDomain;
    if (linkDomain != null) {
      builder.setLinkDomain(linkDomain);
    }
    builder.setHandleCodeInApp(settingsMap.handleCodeInApp);

    String androidPackageNameStr = settingsMap.androidPackageName;
    if (androidPackageNameStr != null) {
      builder.setAndroidPackageName(androidPackageNameStr, settingsMap.androidInstallApp, settingsMap.androidMinimumVersion);
    }
    String iosBundleId = settingsMap.iOSBundleId;
    if (iosBundleId != null) {
      builder.setIOSBundleId(iosBundleId);
    }
    return builder.build();
  }

  /**
   * Rebuilds a credential from a channel map. A "token" entry takes precedence over every other
   * key. Otherwise signInMethod picks the provider, and each provider's required fields throw
   * NullPointerException when missing. A missing signInMethod also throws.
   */
  public static AuthCredential getCredential(Map map) {
    // credential starts null, and that null is what the default case returns.
    AuthCredential credential = null;
    if (map.get("token") != null) {
      // credential cached under its token
      Integer token = (Integer) map.get("token");
      // token is cast to Integer before the lookup, matching the boxed int hashCode key that
      // parseAuthCredential stores.
      credential = (AuthCredential) a_2.i.get(token);
      // A token with no cached credential throws b_2.a() instead of returning null.
      if (credential == null) {
        throw b_2.a();
      }
    } else {
      Object signInMethodObj = map.get("signInMethod");
      if (signInMethodObj == null) {
        throw new NullPointerException();
      }
      String signInMethod = (String) signInMethodObj;
      // secret, idToken, accessToken and rawNonce are read for every method and may be null. Each
      // case checks only the fields it needs, and a non-String value throws ClassCastException
      // here.
      String secret = (String) map.get("secret");
      String idToken = (String) map.get("idToken");
      String accessToken = (String) map.get("accessToken");
      String rawNonce = (String) map.get("rawNonce");
      // Matching is exact and case-sensitive: "Google.com", for example, falls to default and
      // returns null.
      switch (signInMethod) {
        case "google.com": {
          // Neither idToken nor accessToken is checked for null here.
          credential = GoogleAuthProvider.getCredential(idToken, accessToken);
          break;
        }
        case "facebook.com": {
          if (accessToken == null) {
            throw new NullPointerException();
          }
          credential = FacebookAuthProvider.getCredential(accessToken);
          break;
        }

        // Here secret carries the Twitter token secret. In the password case it carries the
        // password.
        case "twitter.com": {
          if (accessToken == null) {
            throw new NullPointerException();
          }
          if (secret == null) {
            throw new NullPointerException();
          }
          credential = TwitterAuthProvider.getCredential(accessToken, secret);
          break;
        }
        case "github.com": {
          if (accessToken == null) {
            throw new NullPointerException();
          }
          credential = GithubAuthProvider.getCredential(accessToken);
          break;
        }
        case "password": {
          // email is read only by the password and emailLink cases.
          String emailObj = (String) map.get("email");
          if (emailObj == null) {
            throw new NullPointerException();
          }
          if (secret == null) {
            throw new NullPointerException();
          }
          credential = EmailAuthProvider.getCredential(emailObj, secret);
          break;
        }
        case "emailLink": {
          String emailStr = (String) map.get("email");
          if (emailStr == null) {
            throw new NullPointerException();
          }
          // The link is required as well as the email, and both must be non-null before
          // getCredentialWithLink is called.
          String emailLink = (String) map.get("emailLink");
          if (emailLink == null) {
            throw new NullPointerException();
          }
          credential = EmailAuthProvider.getCredentialWithLink(emailStr, emailLink);
          break;
        }
        case "phone": {
          // Phone credentials need both a verification id and the SMS code. If either is missing,
          // this throws before PhoneAuthProvider is reached.
          Object verificationIdObj = map.get("verificationId");
          if (verificationIdObj == null) {
            throw new NullPointerException();
          }
          String verificationId = (String) verificationIdObj;
          Object smsCodeObj = map.get("smsCode");
          if (smsCodeObj == null) {
            throw new NullPointerException();
          }
          String smsCode = (String) smsCodeObj;
          credential = PhoneAuthProvider.getCredential(verificationId, smsCode);
          break;
        }
        // accessToken is optional. idToken is required on both paths, and a present rawNonce
        // selects setIdTokenWithRawNonce.
        case "oauth": {
          // providerId names the provider for the OAuth builder, and a missing one throws before
          // any token is set.
          Object providerIdObj = map.get("providerId");
          if (providerIdObj == null) {
            throw new NullPointerException();
          }
          String providerId = (String) providerIdObj;
          OAuthProvider.CredentialBuilder builder =
              OAuthProvider.newCredentialBuilder(providerId);
          if (accessToken != null) {
            builder.setAccessToken(accessToken);
          }
          if (rawNonce == null) {
            if (idToken == null) {
              throw new NullPointerException();
            }
            builder.setIdToken(idToken);
          } else {
            if (idToken == null) {
              throw new NullPointerException();
            }
            builder.setIdTokenWithRawNonce(idToken, rawNonce);
          }
          credential = builder.build();
          break;
        }
        case "playgames.google.com": {
          // Play Games needs only serverAuthCode; none of the shared token fields are used.
          Object serverAuthCodeObj = map.get("serverAuthCode");
          if (serverAuthCodeObj == null) {
            throw new NullPointerException();
          }
          String serverAuthCode = (String) serverAuthCodeObj;
          credential = PlayGamesAuthProvider.getCredential(serverAuthCode);
          break;
        }
        // An unrecognized signInMethod yields null rather than throwing.
        default: {
          credential = null;
        }
      }
    }
    // The result is null only for an unrecognized method. Every other path returns a credential or
    // throws.
    return credential;
  }

  /**
   * Returns a two-element list: the user info as a list, then the provider data.
   */
  public static ArrayList userResultToList(UserResult user) {
    // userInfo is flattened with toList, while providerData goes in as the list parseFirebaseUser
    // already built.
    ArrayList signInUser = new ArrayList();
    signInUser.add(user.userInfo.toList());
    signInUser.add(user.providerData);
    return signInUser;
  }

  /**
   * Converts each factor into a message. Only phone factors get a phoneNumber; others leave it
   * null. The long enrollment timestamp becomes a double.
   */
  public static ArrayList multiFactorInfoToMessages(List multiFactorInfoList) {
    // One message is built per factor, in input order.
    ArrayList factorsList = new ArrayList();
    // The raw List is cast element by element, so a non-MultiFactorInfo entry throws
    // ClassCastException when it is reached.
    for (MultiFactorInfo multiFactorInfo : (List<MultiFactorInfo>) multiFactorInfoList) {
      MultiFactorInfoData factorInfoData;
      // Only PhoneMultiFactorInfo sets phoneNumber. Otherwise both branches build the same empty
      // data object.
      if (multiFactorInfo instanceof PhoneMultiFactorInfo) {
        factorInfoData = new MultiFactorInfoData();
        PhoneMultiFactorInfo phoneInfo = ((PhoneMultiFactorInfo) multiFactorInfo);
        factorInfoData.phoneNumber = phoneInfo.getPhoneNumber();
      } else {
        factorInfoData = new MultiFactorInfoData();
      }
      factorInfoData.displayName = multiFactorInfo.getDisplayName();
      // The value is widened, not rescaled: 12345 becomes 12345.0.
      factorInfoData.enrollmentTimestamp = ((double) multiFactorInfo.getEnrollmentTimestamp());
      factorInfoData.uid = multiFactorInfo.getUid();
      // factorId and displayName are copied without null checks, unlike uid and
      // enrollmentTimestamp.
      String factorId = multiFactorInfo.getFactorId();
      MultiFactorMessage message = new MultiFactorMessage();
      message.displayName = factorInfoData.displayName;
      Double enrollmentTimestamp = factorInfoData.enrollmentTimestamp;
      if (enrollmentTimestamp == null) {
        throw new IllegalStateException("Nonnull field \"enrollmentTimestamp\" is null.");
      }
      message.enrollmentTimestamp = enrollmentTimestamp;
      message.factorId = factorId;
      String uid = factorInfoData.uid;
      // A factor without a uid stops the whole conversion with IllegalStateException.
      if (uid == null) {
        throw new IllegalStateException("Nonnull field \"uid\" is null.");
      }
      message.uid = uid;
      // phoneNumber stays null for non-phone factors.
      message.phoneNumber = factorInfoData.phoneNumber;
      factorsList.add(message);
    }
    return factorsList;
  }

  /**
   * Null input returns null and caches nothing.
   */
  public static CredentialMessage parseAuthCredential(AuthCredential credential) {
    if (credential == null) {
      return null;
    }

    // The credential is cached under its hashCode so getCredential can find it again when this value
    // comes back as "token". nativeId carries the same number widened to long.
    int hashCode = credential.hashCode();
    // The put happens before the field checks below, so a credential that later fails a check
    // stays cached.
    a_2.i.put(hashCode, credential);

    AuthCredentialData authCredentialData = new AuthCredentialData();
    // providerId comes from getProvider and signInMethod from getSignInMethod, and both are
    // checked as required below.
    authCredentialData.providerId = credential.getProvider();
    authCredentialData.signInMethod = credential.getSignInMethod();
    // Widening keeps the sign: a hashCode of -5 gives a nativeId of -5L.
    authCredentialData.nativeId = (long) hashCode;
    // Only OAuth credentials carry an accessToken; all others leave it null.
    if (credential instanceof OAuthCredential) {
      OAuthCredential oAuthCredential = (OAuthCredential) credential;
      authCredentialData.accessToken = oAuthCredential.getAccessToken();
    }
    CredentialMessage credentialMessage = new CredentialMessage();
    String providerId = authCredentialData.providerId;
    if (providerId == null) {
      throw new IllegalStateException("Nonnull field \"providerId\" is null.");
    }
    credentialMessage.providerId = providerId;
    String signInMethod = authCredentialData.signInMethod;
    if (signInMethod == null) {
      throw new IllegalStateException("Nonnull field \"signInMethod\" is null.");
    }
    credentialMessage.signInMethod = signInMethod;
    Long nativeId = authCredentialData.nativeId;
    if (nativeId == null) {
      throw new IllegalStateException("Nonnull field \"nativeId\" is null.");
    }
    credentialMessage.nativeId = nativeId;
    // accessToken is copied without a check and may be null, unlike the three fields above it.
    credentialMessage.accessToken = authCredentialData.accessToken;
    return credentialMessage;
  }

  /**
   * The additional info part is null when the result has none. authorizationCode is always null.
   */
  public static GeneratedAndroidFirebaseAuth.c_2 parseAuthResult(AuthResult authResult) {
    // Stays null unless the result carries additional user info.
    AuthResultData authResultData = null;
    GeneratedAndroidFirebaseAuth.c_2.a_2 userCredentialBuilder = new GeneratedAndroidFirebaseAuth.c_2.a_2();
    AdditionalUserInfo additionalUserInfo = authResult.getAdditionalUserInfo();
    if (additionalUserInfo != null) {
      AdditionalUserInfoData additionalUserInfoData = new AdditionalUserInfoData();
      // isNewUser, profile and providerId pass through AdditionalUserInfoData before reaching
      // AuthResultData. username is read straight from additionalUserInfo.
      additionalUserInfoData.isNewUser = additionalUserInfo.isNewUser();
      additionalUserInfoData.profile = additionalUserInfo.getProfile();
      additionalUserInfoData.providerId = additionalUserInfo.getProviderId();
      Map profile = additionalUserInfoData.profile;
      String providerId = additionalUserInfoData.providerId;
      String username = additionalUserInfo.getUsername();
      AuthResultData authResultData1 = new AuthResultData();
      Boolean isNewUser = additionalUserInfoData.isNewUser;
      if (isNewUser == null) {
        throw new IllegalStateException("Nonnull field \"isNewUser\" is null.");
      }
      authResultData1.isNewUser = isNewUser;
      authResultData1.providerId = providerId;
      authResultData1.username = username;
      authResultData1.authorizationCode = null;
      authResultData1.profile = profile;
      authResultData = authResultData1;
    }
    // Builder b carries the additional info, c the credential message and a the user result. The
    // same letters are then copied into the message.
    userCredentialBuilder.b = authResultData;
    // Calling parseAuthCredential here also caches the result's credential for later getCredential
    // lookups.
    userCredentialBuilder.c = parseAuthCredential(authResult.getCredential());
    // A result with no user leaves a null, since parseFirebaseUser returns null for null.
    userCredentialBuilder.a = parseFirebaseUser(authResult.getUser());
    GeneratedAndroidFirebaseAuth.c_2 userCredentialMessage = new GeneratedAndroidFirebaseAuth.c_2();
    userCredentialMessage.a = userCredentialBuilder.a;
    userCredentialMessage.b = userCredentialBuilder.b;
    userCredentialMessage.c = userCredentialBuilder.c;
    return userCredentialMessage;
  }

  /**
   * Converts a FirebaseUser into a message; null input returns null. Throws IllegalStateException
   * when uid is null or provider data is missing.
   */
  public static UserResult parseFirebaseUser(FirebaseUser firebaseUser) {
    if (firebaseUser == null) {
      return null;
    }
    // Values first go into userBuilder, are checked, and are then moved into UserInfoData inside
    // userWrapper.
    UserWrapper userWrapper = new UserWrapper();
    UserBuilder userBuilder = new UserBuilder();
    userBuilder.displayName = firebaseUser.getDisplayName();
    userBuilder.email = firebaseUser.getEmail();
    userBuilder.isEmailVerified = firebaseUser.isEmailVerified();
    userBuilder.isAnonymous = firebaseUser.isAnonymous();
    // Without metadata, both timestamps stay null.
    if (firebaseUser.getMetadata() != null) {
      userBuilder.creationTimestamp = firebaseUser.getMetadata().getCreationTimestamp();
      userBuilder.lastSignInTimestamp = firebaseUser.getMetadata().getLastSignInTimestamp();
    }
    userBuilder.phoneNumber = firebaseUser.getPhoneNumber();

    // An empty photo URL is sent as null, never as "".
    String photoUrl = null;
    Uri photoUrlUri = firebaseUser.getPhotoUrl();
    if (photoUrlUri != null) {
      photoUrl = photoUrlUri.toString();
      if ("".equals(photoUrl)) photoUrl = null;
    }
    userBuilder.photoUrl = photoUrl;
    // A null uid throws below, before any provider data is converted.
    userBuilder.uid = firebaseUser.getUid();

    // tenantId is optional and is copied as it is.
    String tenantId = firebaseUser.getTenantId();
    ArrayList providerList = null;
    UserInfoData userInfoData = new UserInfoData();
    String uid = userBuilder.uid;
    if (uid == null) {
      throw new IllegalStateException("Nonnull field \"uid\" is null.");
    }
    userInfoData.uid = uid;
    // email, displayName, photoUrl and phoneNumber are optional and may be null.
    userInfoData.email = userBuilder.email;
    userInfoData.displayName = userBuilder.displayName;
    userInfoData.photoUrl = userBuilder.photoUrl;
    userInfoData.phoneNumber = userBuilder.phoneNumber;
    Boolean isAnonymous = userBuilder.isAnonymous;
    if (isAnonymous == null) {
      throw new IllegalStateException("Nonnull field \"isAnonymous\" is null.");
    }
    userInfoData.isAnonymous = isAnonymous;
    Boolean isEmailVerified = userBuilder.isEmailVerified;
    if (isEmailVerified == null) {
      throw new IllegalStateException("Nonnull field \"isEmailVerified\" is null.");
    }
    userInfoData.isEmailVerified = isEmailVerified;
    // providerId and refreshToken are never filled at the user level.
    userInfoData.providerId = null;
    userInfoData.tenantId = tenantId;
    userInfoData.refreshToken = null;
    // Both timestamps stay null when the user had no metadata.
    userInfoData.creationTimestamp = userBuilder.creationTimestamp;
    userInfoData.lastSignInTimestamp = userBuilder.lastSignInTimestamp;
    userWrapper.userInfo = userInfoData;
    // Each kept provider entry becomes a HashMap with eight keys: displayName, email,
    // isEmailVerified, phoneNumber, photoUrl, uid, providerId and isAnonymous.
    List<? extends UserInfo> providerData = firebaseUser.getProviderData();
    ArrayList providerDataList = new ArrayList();

    // A null provider list leaves providerList null, which throws further down.
    if (providerData != null) {
      // The loop reads a snapshot copy instead of the list the user returned.
      ArrayList providerDataCopy = new ArrayList(providerData);
      Iterator it = providerDataCopy.iterator();
      while (it.hasNext()) {
        // Each element is cast to UserInfo, so any other type throws ClassCastException.
        UserInfo next = (UserInfo) it.next();
        // Null entries and the "firebase" provider entry are left out of the result.
        if (next == null || "firebase".equals(next.getProviderId())) {
          continue;
        }
        HashMap userInfo = new HashMap();
        userInfo.put("displayName", next.getDisplayName());
        userInfo.put("email", next.getEmail());
        // isEmailVerified comes from the provider entry itself, not from the user.
        userInfo.put("isEmailVerified", next.isEmailVerified());
        userInfo.put("phoneNumber", next.getPhoneNumber());
        Uri providerPhotoUri = next.getPhotoUrl();
        String providerPhotoUrl = null;
        if (providerPhotoUri != null) {
          providerPhotoUrl = providerPhotoUri.toString();
          // Follows the same empty-to-null rule as the user's own photo URL.
          if ("".equals(providerPhotoUrl)) providerPhotoUrl = null;
        }
        userInfo.put("photoUrl", providerPhotoUrl);
        // A null uid is sent as "", and isAnonymous is always false for provider entries.
        userInfo.put("uid", next.getUid() == null ? "" : next.getUid());
        userInfo.put("providerId", next.getProviderId());
        userInfo.put("isAnonymous", false);
        providerDataList.add(userInfo);
      }
      // A list that is empty, or that holds only firebase and null entries, still gives an empty
      // providerList. Only a null providerData throws below.
      providerList = providerDataList;
    }
    UserResult userResult = new UserResult();
    UserInfoData userInfoData2 = userWrapper.userInfo;
    if (userInfoData2 == null) {
      throw new IllegalStateException("Nonnull field \"userInfo\" is null.");
    }
    userResult.userInfo = userInfoData2;
    if (providerList == null) {
      throw new IllegalStateException("Nonnull field \"providerData\" is null.");
    }
    userResult.providerData = providerList;
    return userResult;
  }

  /**
   * Builder fields hold: a the token, b expiration, c auth time, d issued-at, e the sign-in
   * provider, f the claims, g the second factor.
   */
  public static GeneratedAndroidFirebaseAuth.b_2 parseTokenResult(GetTokenResult getTokenResult) {
    GeneratedAndroidFirebaseAuth.b_2.a_2 idTokenResultBuilder =
        new GeneratedAndroidFirebaseAuth.b_2.a_2();
    // The token string is copied as returned.
    idTokenResultBuilder.a = getTokenResult.getToken();
    idTokenResultBuilder.e = getTokenResult.getSignInProvider();
    // Timestamps go from seconds to milliseconds; for example, 1700000000 becomes 1700000000000.
    idTokenResultBuilder.c = getTokenResult.getAuthTimestamp() * 1000;
    // For example, an expiration of 3600 seconds becomes 3600000 milliseconds.
    idTokenResultBuilder.b = getTokenResult.getExpirationTimestamp() * 1000;
    idTokenResultBuilder.d = getTokenResult.getIssuedAtTimestamp() * 1000;
    // The claims map and the second factor are passed through without conversion.
    idTokenResultBuilder.f = getTokenResult.getClaims();
    idTokenResultBuilder.g = getTokenResult.getSignInSecondFactor();
    // Each builder field is copied to the same-lettered field of the message, so the letter
    // meanings above hold for the message too.
    GeneratedAndroidFirebaseAuth.b_2 idTokenResultMessage = new GeneratedAndroidFirebaseAuth.b_2();
    idTokenResultMessage.a = idTokenResultBuilder.a;
    idTokenResultMessage.b = idTokenResultBuilder.b;
    idTokenResultMessage.c = idTokenResultBuilder.c;
    idTokenResultMessage.d = idTokenResultBuilder.d;
    idTokenResultMessage.e = idTokenResultBuilder.e;
    idTokenResultMessage.f = idTokenResultBuilder.f;
    idTokenResultMessage.g = idTokenResultBuilder.g;
    return idTokenResultMessage;
  }
}
