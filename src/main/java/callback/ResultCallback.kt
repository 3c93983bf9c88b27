/*
 * Adapts one stored target object to many callback interfaces from authentication, login, billing,
 * media and camera libraries, mostly by forwarding each callback to a static helper or to a method
 * on that target. The integer kind, fixed at construction, picks the branch in the three methods
 * that handle more than one case: task completion, completer attachment and time conversion.
 * Authentication task completions end by replying on a message channel, often with the result
 * placed first in a list. Several branches put native objects into shared maps under a string key,
 * so later messages can refer to them by id. The message handler resolves a multi-factor sign-in
 * from such ids and registers a new instance with kind 10 to deliver the outcome.
 */
package callback

import activity.ActivityOutcome
import activity.OutcomeListener
import camera.FutureHolder
import camera.SurfaceOutputHolder
import choice.ChoiceDetails
import common.CallbackAdapter
import common.ResultListener

import android.view.Display

import androidx.concurrent.futures.CallbackToFutureAdapter

import com.facebook.internal.ImageRequest
import com.facebook.internal.ImageResponse
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.facebook.login.widget.ProfilePictureView
import com.google.android.exoplayer2.extractor.BinarySearchSeeker
import com.google.android.exoplayer2.extractor.FlacStreamMetadata
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor
import com.google.android.exoplayer2.extractor.mp4.Track
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.RandomTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionUtil
import com.google.android.exoplayer2.video.VideoFrameReleaseHelper
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.MultiFactorAssertion
import com.google.firebase.auth.MultiFactorResolver
import com.google.firebase.auth.MultiFactorSession
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.PhoneMultiFactorGenerator
import com.google.firebase.auth.TotpSecret

import dispatch.ResultDispatcher
import factory.InstanceFactory
import functions.OutcomeFunction
import inapp.ChoiceDetailsData
import inapp.ChoiceProductData
import inapp.ProductKind
import inapp.PurchaseCallbacks
import inapp.ReplyHandler

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugins.firebase.auth.PigeonParser
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth
import io.flutter.plugins.firebase.auth.b_2
import io.flutter.plugins.firebase.auth.d_2
import io.flutter.plugins.firebase.auth.e_2
import io.flutter.plugins.firebase.auth.o_2
import io.flutter.plugins.firebase.auth.p_2
import io.flutter.plugins.firebase.auth.q_2
import io.flutter.plugins.firebase.auth.r_2
import io.flutter.plugins.firebase.auth.s_2
import io.flutter.plugins.firebase.auth.w_2

import media.SampleSeekInfo
import media.TargetTimeConverter

import provider.ProvidedInstance
import provider.ProviderContext
import replies.ReplyCallback
import signin.SignInError
import signin.SignInErrorCode
import taskreplies.CompletionReply
import taskreplies.ValueReply
import transform.Transformer
import util.Values
import java.util.ArrayList
import java.util.UUID

/**
 * One object serves many listener interfaces. `kind` picks the branch in onComplete, attachCompleter and
 * timeUsToTargetTime, and `target` is cast to whatever type that branch expects, so pairing a
 * target with the wrong kind throws ClassCastException when the callback fires.
 */
class ResultCallback(val target: Any?, val kind: Int) : OnCompleteListener<Any?>,
    BasicMessageChannel.MessageHandler<Any?>, InstanceFactory, CallbackToFutureAdapter.Resolver<Any?>, OnFailureListener,
    LoginClient.OnCompletedListener, OutcomeListener,
    ImageRequest.Callback, BinarySearchSeeker.SeekTimestampConverter, Transformer,
    TrackSelectionUtil.AdaptiveTrackSelectionFactory, VideoFrameReleaseHelper.DisplayHelper.Listener,
    TargetTimeConverter {

    /**
     * Passes the response to the profile picture view's static helper, so the target must be that
     * view or the cast throws when the image request completes.
     */
    override fun onCompleted(response: ImageResponse) {
        ProfilePictureView.a(target as ProfilePictureView, response)
    }

    /**
     * The login result goes to the fragment's static helper; the target must be a LoginFragment.
     */
    override fun onCompleted(outcome: LoginClient.Result) {
        LoginFragment.g(target as LoginFragment, outcome)
    }

    /**
     * The context argument is ignored; every call returns the same target instance cast to
     * ProvidedInstance, so this factory never builds a new object.
     */
    override fun create(context: ProviderContext): Any {
        return target as ProvidedInstance
    }

    /**
     * Both the target and the argument are cast, so callers must pass a Track; the returned value
     * is whatever modifyTrack gives for it.
     */
    override fun apply(t: Any?): Any? {
        return (target as FragmentedMp4Extractor).modifyTrack(t as Track)
    }

    /**
     * Unlike the login branch above, the target here is cast to OutcomeFunction, and the incoming
     * object must be an ActivityOutcome.
     */
    override fun onOutcome(obj: Any?) {
        LoginFragment.f(target as OutcomeFunction, obj as ActivityOutcome)
    }

    /**
     * Converts the alternative-billing choice into the channel's data classes and sends it over a
     * message channel; the target must be PurchaseCallbacks, which supplies both the messenger and
     * the codec.
     */
    override fun onUserSelectedAlternativeBilling(details: ChoiceDetails) {
        val api = target as PurchaseCallbacks
        val json = details.json
        // optString yields an empty string for a missing key, and ifEmpty turns that into null, so
        // a missing original id is sent as null; the token gets no such mapping and is passed on
        // as optString returns it.
        val originalTransactionId = json.optString("originalExternalTransactionId").ifEmpty { null }
        val transactionToken = json.optString("externalTransactionToken")
        // Only "inapp" and "subs" are recognised; any other type string falls back to INAPP, so a
        // product typed "subs" becomes SUBS while one typed "other" is sent as INAPP.
        val productList = details.products.map { product ->
            val productType = when (product.type) {
                "inapp" -> ProductKind.INAPP
                "subs" -> ProductKind.SUBS
                else -> ProductKind.INAPP
            }
            ChoiceProductData(product.id, product.offerToken, productType)
        }
        val choiceDetails = ChoiceDetailsData(originalTransactionId, transactionToken, productList)
        val callback = CallbackAdapter(1, ReplyCallback(26))
        val messenger: BinaryMessenger = api.binaryMessenger
        val codec = PurchaseCallbacks.codec.value
        // The message is a one-element list holding the details, and any reply is handled by
        // ReplyHandler, which receives the adapter built above and the same channel name.
        BasicMessageChannel(
            messenger,
            "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling",
            codec
        ).send(
            listOf(choiceDetails),
            ReplyHandler(
                callback,
                "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling",
                2
            )
        )
    }

    /**
     * Delegates to the random factory's static helper; the target must be a
     * RandomTrackSelection.Factory.
     */
    override fun createAdaptiveTrackSelection(definition: ExoTrackSelection.Definition): ExoTrackSelection {
        return RandomTrackSelection.Factory.a(target as RandomTrackSelection.Factory, definition)
    }

    /**
     * Stores the completer on the holder so the future can be completed later from elsewhere; the
     * returned string only labels the future for debugging. Kind 17 expects a FutureHolder and
     * every other kind a SurfaceOutputHolder.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        return when (kind) {
            17 -> {
                (target as FutureHolder).completer = completer

                "SettableFuture hashCode: ${target.hashCode()}"
            }
            else -> {
                (target as SurfaceOutputHolder).closeCompleter = completer

                "SurfaceOutputImpl close future complete"
            }
        }
    }

    /**
     * Routes a finished task by kind to its reply object. Kinds 0 to 11 and 14 have their own
     * branches, and every other kind, including 12 and 13, falls to the ValueReply branch at the
     * end.
     */
    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            // Kinds 0, 1 and 10 share one shape and differ only in handler type: success replies
            // with the parsed AuthResult placed first, while failure hands the converted exception
            // back to the handler instead of replying here.
            0 -> {
                val handler = target as o_2
                if (task.isSuccessful) {
                    val output = PigeonParser.parseAuthResult(task.result as AuthResult?)
                    val wrapped = handler.a
                    wrapped.add(0, output)
                    handler.b.reply(wrapped)
                } else {
                    handler.a(b_2.c(task.exception))
                }

            }
            1 -> {
                val handler = target as q_2
                if (task.isSuccessful) {
                    val output = PigeonParser.parseAuthResult(task.result as AuthResult?)
                    val wrapped = handler.a
                    wrapped.add(0, output)
                    handler.b.reply(wrapped)
                } else {
                    handler.a(b_2.c(task.exception))
                }

            }
            // Kinds 2 and 3 differ from 0 and 1 only on failure: the converted exception is passed
            // through GeneratedAndroidFirebaseAuth.d and that result is sent as the reply directly
            // from this branch.
            2 -> {
                val handler = target as r_2
                if (task.isSuccessful) {
                    val output = PigeonParser.parseAuthResult(task.result as AuthResult?)
                    val wrapped = handler.a
                    wrapped.add(0, output)
                    handler.b.reply(wrapped)
                } else {
                    val wrapped = b_2.c(task.exception)
                    val listResult = GeneratedAndroidFirebaseAuth.d(wrapped)
                    handler.b.reply(listResult)
                }

            }
            3 -> {
                val handler = target as p_2
                if (task.isSuccessful) {
                    val output = PigeonParser.parseAuthResult(task.result as AuthResult?)
                    val wrapped = handler.a
                    wrapped.add(0, output)
                    handler.b.reply(wrapped)
                } else {
                    val wrapped = b_2.c(task.exception)
                    val listResult = GeneratedAndroidFirebaseAuth.d(wrapped)
                    handler.b.reply(listResult)
                }

            }
            // This is the only branch that inspects the failure message: a message containing the
            // not-linked text is replaced by a NO_SUCH_PROVIDER error with a fixed message, and
            // any other failure takes the generic conversion.
            4 -> {
                val handler = target as s_2
                if (task.isSuccessful) {
                    val output = PigeonParser.parseAuthResult(task.result as AuthResult?)
                    val wrapped = handler.a
                    wrapped.add(0, output)
                    handler.b.reply(wrapped)
                } else {
                    val exception = task.exception
                    // A failure without an exception or message goes out through the generic path.
                    val message = exception?.message ?: ""
                    if (message.contains("User was not linked to an account with the given provider.")) {
                        handler.a(
                            GeneratedAndroidFirebaseAuth.FlutterError(
                                "NO_SUCH_PROVIDER",
                                "User was not linked to an account with the given provider.",
                                null
                            )
                        )
                    } else {
                        handler.a(b_2.c(exception))
                    }
                }

            }
            // Kinds 5, 6, 8 and 9 serve calls that return no value: success replies with null in
            // the first slot, and failure goes to the handler's error method.
            5 -> {
                val handler = target as EmptyResultReply
                if (task.isSuccessful) {
                    val wrapped = handler.wrapped
                    wrapped.add(0, null)
                    handler.reply.reply(wrapped)
                } else {
                    handler.error(b_2.c(task.exception))
                }

            }

            6 -> {
                val handler = target as UserEmptyReply
                if (task.isSuccessful) {
                    val wrapped = handler.wrapped
                    wrapped.add(0, null)
                    handler.reply.reply(wrapped)
                } else {
                    handler.error(b_2.c(task.exception))
                }

            }
            // The session object stays on this side: it is put into d_2.b under a fresh random
            // UUID and only that id goes into the reply, so later messages must present the id to
            // reach the session.
            7 -> {
                val handler = target as SessionReply
                if (task.isSuccessful) {
                    val multiFactorSession = task.result as MultiFactorSession?
                    val identifier = UUID.randomUUID().toString()
                    d_2.b[identifier] = multiFactorSession
                    val output = MultiFactorSessionData()
                    output.id = identifier ?: error("Nonnull field \"id\" is null.")

                    val wrapped = handler.wrapped
                    wrapped.add(0, output)
                    handler.reply.reply(wrapped)
                } else {
                    handler.error(b_2.c(task.exception))
                }

            }
            8 -> {
                val handler = target as UserActionReply
                if (task.isSuccessful) {
                    val wrapped = handler.wrapped
                    wrapped.add(0, null)
                    handler.reply.reply(wrapped)
                } else {
                    handler.error(b_2.c(task.exception))
                }

            }
            9 -> {
                val handler = target as UserUpdateReply
                if (task.isSuccessful) {
                    val wrapped = handler.wrapped
                    wrapped.add(0, null)
                    handler.reply.reply(wrapped)
                } else {
                    handler.error(b_2.c(task.exception))
                }

            }
            10 -> {
                val handler = target as w_2
                if (task.isSuccessful) {
                    val output = PigeonParser.parseAuthResult(task.result as AuthResult?)
                    val wrapped = handler.a
                    wrapped.add(0, output)
                    handler.b.reply(wrapped)
                } else {
                    handler.a(b_2.c(task.exception))
                }

            }
            // On success the secret is put into e_2.a keyed by its shared secret key, then copied
            // into the reply object with interval and length widened from Int to Long; a
            // successful task with a null result throws at the non-null assertion before anything
            // is stored.
            11 -> {
                val handler = target as TotpSecretReply
                if (task.isSuccessful) {
                    val credential = task.result as TotpSecret?
                    e_2.a[credential!!.sharedSecretKey] = credential
                    val credentialData = TotpSecretBuilder()
                    credentialData.codeIntervalSeconds = credential.codeIntervalSeconds.toLong()
                    credentialData.codeLength = credential.codeLength.toLong()
                    credentialData.secretKey = credential.sharedSecretKey
                    credentialData.hashingAlgorithm = credential.hashAlgorithm
                    val enrollmentCompletionDeadline = credential.enrollmentCompletionDeadline
                    val output = TotpSecretData()
                    output.codeIntervalSeconds = credentialData.codeIntervalSeconds
                    output.codeLength = credentialData.codeLength
                    output.enrollmentCompletionDeadline = enrollmentCompletionDeadline
                    output.hashingAlgorithm = credentialData.hashingAlgorithm
                    output.secretKey =
                        credentialData.secretKey ?: error("Nonnull field \"secretKey\" is null.")

                    val wrapped = handler.wrapped
                    wrapped.add(0, output)
                    handler.reply.reply(wrapped)
                } else {
                    // As in kinds 2 and 3, a failure here is converted and sent as the reply
                    // directly rather than through an error method.
                    val wrapped = b_2.c(task.exception)
                    val listResult = GeneratedAndroidFirebaseAuth.d(wrapped)
                    handler.reply.reply(listResult)
                }

            }
            // Kind 14 reports only completion, so a successful task's result value is dropped.
            14 -> {
                val request = target as CompletionReply
                if (task.isSuccessful) {
                    request.done()
                } else {
                    request.error(task.exception)
                }
            }
            else -> {
                // Catch-all branch: the task's result is handed over as it is, so ValueReply
                // receives whatever type the task produced, including null.
                val request = target as ValueReply
                if (task.isSuccessful) {
                    request.success(task.result)
                } else {
                    request.error(task.exception)
                }
            }
        }
    }

    /**
     * Forwards display changes to the frame release helper; a null display is passed through as it
     * is.
     */
    override fun onDefaultDisplayChanged(defaultDisplay: Display?) {
        VideoFrameReleaseHelper.a(target as VideoFrameReleaseHelper, defaultDisplay)
    }

    /**
     * Every failure is reported with the AUTHORIZE_FAILURE code and the exception's message, which
     * may be null; the target must be a ResultListener.
     */
    override fun onFailure(exception: Exception) {
        val invoker = target as ResultListener
        ResultDispatcher.reportError(invoker,
            SignInError(
                SignInErrorCode.AUTHORIZE_FAILURE, exception.message, null
            )
        )
    }

    /**
     * Expects a three-element list: resolver id, optional phone credential and assertion id. The
     * resolver is looked up first; a phone credential, when present, takes precedence, and the
     * assertion id is consulted only when the credential is null. Either lookup failing sends an
     * error through the callback and returns without starting a task.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        val wrapped = ArrayList<Any>()
        val args = message as ArrayList<*>
        val resolverId = args[0] as String?
        val phoneCredential = args[1] as PhoneCredentialData?
        val assertionId = args[2] as String?
        val callback = w_2(wrapped, reply)

        val resolver =
            d_2.c[resolverId] as MultiFactorResolver? ?: return callback.a(b_2.c(Exception("Resolver not found")))
        // A phone credential is turned into an assertion from its verification id and code. The
        // resulting task is answered by a new instance with kind 10, the branch whose handler cast
        // is w_2, which matches the callback built here; any other kind would fail that cast on
        // completion.
        val task = resolver.resolveSignIn(if (phoneCredential != null) PhoneMultiFactorGenerator.getAssertion(
            PhoneAuthProvider.getCredential(
                phoneCredential.verificationId, phoneCredential.verificationCode
            )
        ) else d_2.d[assertionId] as MultiFactorAssertion? ?: return callback.a(b_2.c(Exception("Assertion not found")))
        )

        (task as Task<Any?>).addOnCompleteListener(ResultCallback(callback, 10))

    }

    /**
     * Kind 23 asks the FLAC metadata for the sample number; every other kind scales microseconds
     * by the sample rate and clamps the result to the valid sample range.
     */
    override fun timeUsToTargetTime(timeUs: Long): Long {
        return when (kind) {
            23 -> {
                (target as FlacStreamMetadata).getSampleNumber(timeUs)
            }

            else -> {
                val seeker = target as SampleSeekInfo
                // Example: 2,500,000 µs at 44,100 Hz gives 2,500,000 × 44,100 / 1,000,000 =
                // 110,250; with 100,000 total samples this clamps to 99,999, and a negative time
                // clamps to 0. Multiplying before dividing truncates only once, at the end.
                Values.constrain(timeUs * seeker.sampleRate / 1000000L, 0L, seeker.totalSamples - 1L)
            }
        }
    }
}
