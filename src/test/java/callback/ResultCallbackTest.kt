/*
 * Drives ResultCallback through each role it plays. The integer given with the target picks the
 * behaviour, and the target's type decides which method is called. Already-completed Tasks are fed
 * in as completion listeners and the reply lists are checked. Other cases answer a resolver
 * message, pass on an activity outcome, map seek times, attach completers to futures, forward a
 * billing choice over a BinaryMessenger and wrap a failure. Some cases put objects into d_2 or e_2
 * first and expect ResultCallback to find them there, or check that it stored them.
 */
package callback

import activity.ActivityOutcome
import android.app.Activity
import androidx.concurrent.futures.CallbackToFutureAdapter
import camera.FutureHolder
import camera.SurfaceOutputHolder
import choice.ChoiceDetails
import com.google.android.exoplayer2.extractor.FlacStreamMetadata
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor
import com.google.android.exoplayer2.extractor.mp4.Track
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.*
import common.ResultListener
import inapp.*
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.auth.*
import media.SampleSeekInfo
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import provider.ProvidedInstance
import signin.SignInError
import signin.SignInErrorCode
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class ResultCallbackTest {
    /**
     * A user with uid u1, shared by the tests; every other optional field is null, false or empty.
     */
    private val user = FirebaseUser("u1", "Ann", null, null, null, false, false, null, null, emptyList<UserInfo>())

    /**
     * Both helpers return Tasks that are already complete, one with a result and one with an
     * exception.
     */
    private fun <T> done(value: T): Task<Any?> =
        TaskCompletionSource<Any?>().apply { setResult(value) }.task

    private fun failed(e: Exception): Task<Any?> = TaskCompletionSource<Any?>().apply { setException(e) }.task

    /** Runs a task's completion through ResultCallback(target(reply), kind) and returns what was replied. */
    private fun replyOf(kind: Int, task: Task<Any?>, target: (BasicMessageChannel.Reply<Any?>) -> Any): Any? {
        // answer is read right after the listener is added, so each check relies on an
        // already-complete task running the listener before addOnCompleteListener returns.
        var answer: Any? = null
        task.addOnCompleteListener(ResultCallback(target { answer = it }, kind))
        return answer
    }

    @Test
    fun signInTaskRepliesWithUserCredentialOrError() {
        // On success, kind 0 replies with a list whose first element wraps the user, checked
        // through its uid.
        val ok = replyOf(0, done(AuthResult(user, null, null))) { o_2(arrayListOf(), it) } as List<*>
        assertEquals("u1", (ok[0] as GeneratedAndroidFirebaseAuth.c_2).a.userInfo.uid)
        val error = FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        // A failure replies with a three-element list: the code ERROR_INVALID_EMAIL becomes
        // invalid-email, the message is kept, and the last element is null.
        assertEquals(listOf("invalid-email", "The email address is badly formatted.", null),
            replyOf(0, failed(error)) { o_2(arrayListOf(), it) })
        // Kind 2 with r_2 turns the same failure into the same list.
        assertEquals(listOf("invalid-email", "The email address is badly formatted.", null),
            replyOf(2, failed(error)) { r_2(arrayListOf(), it) })
    }

    @Test
    fun unlinkFailureMapsNoSuchProvider() {
        val notLinked = Exception("User was not linked to an account with the given provider.")
        // Kind 4 recognises the exact not-linked message and replies NO_SUCH_PROVIDER; an
        // exception with no message gives unknown.
        assertEquals("NO_SUCH_PROVIDER", (replyOf(4, failed(notLinked)) { s_2(arrayListOf(), it) } as List<*>)[0])
        assertEquals("unknown", (replyOf(4, failed(Exception())) { s_2(arrayListOf(), it) } as List<*>)[0])
    }

    @Test
    fun voidTasksReplyNullOrError() {
        // Kinds 5 and 9 answer a successful void task with a one-element list holding null.
        assertEquals(listOf(null), replyOf(5, done(null)) { EmptyResultReply(arrayListOf(), it) })
        assertEquals(listOf(null), replyOf(9, done(null)) { UserUpdateReply(arrayListOf(), it) })
        assertEquals("unknown", (replyOf(8, failed(Exception("boom"))) { UserActionReply(arrayListOf(), it) } as List<*>)[0])
    }

    @Test
    fun sessionAndTotpSecretAreCachedAndSent() {
        val session = MultiFactorSession()
        val sent = replyOf(7, done(session)) { SessionReply(arrayListOf(), it) } as List<*>
        // Kind 7 sends a MultiFactorSessionData carrying an id and puts the session in d_2.b under
        // that id, where assertSame finds the very same instance.
        val id = (sent[0] as MultiFactorSessionData).id
        assertSame(session, d_2.b[id])

        val secret = TotpSecret("KEY", "SHA1", 6, 30, 1_700_000_000_000L)
        // Kind 11 keeps the secret in e_2.a under its secret key and sends its fields as
        // TotpSecretData, with the Int values 30 and 6 arriving as Long.
        val totp = (replyOf(11, done(secret)) { TotpSecretReply(arrayListOf(), it) } as List<*>)[0] as TotpSecretData
        assertSame(secret, e_2.a["KEY"])
        assertEquals(listOf(30L, 6L, 1_700_000_000_000L, "SHA1", "KEY"),
            listOf(totp.codeIntervalSeconds, totp.codeLength, totp.enrollmentCompletionDeadline, totp.hashingAlgorithm, totp.secretKey))
    }

    @Test
    fun genericTasksAnswerMethodCalls() {
        val answers = mutableListOf<Any?>()
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { answers += result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers += "$errorCode:$errorMessage" }
            override fun notImplemented() {}
        }
        // With a MethodChannel.Result target, kind 14 answers success(null) whatever the value,
        // kind 12 passes the value on, and the failure under kind 13 arrives as error code unknown
        // with the exception's message.
        done("v").addOnCompleteListener(ResultCallback(taskreplies.CompletionReply(result), 14))
        done("v").addOnCompleteListener(ResultCallback(taskreplies.ValueReply(result), 12))
        failed(Exception("x")).addOnCompleteListener(ResultCallback(taskreplies.ValueReply(result), 13))
        assertEquals(listOf(null, "v", "unknown:x"), answers)
    }

    @Test
    fun resolveSignInHandler() {
        fun resolve(args: List<Any?>): List<*> {
            var answer: Any? = null
            // With a null target, onMessage reads the list as resolver id, phone credential data
            // and assertion id, and answers with a list.
            ResultCallback(null, 0).onMessage(ArrayList(args)) { answer = it }
            return answer as List<*>
        }
        val resolver = MultiFactorResolver(AuthResult(user, null, null))
        d_2.c["r1"] = resolver
        // An unknown resolver id puts the message Resolver not found at index 1.
        assertEquals("Resolver not found", resolve(listOf("nope", null, null))[1])

        val phone = PhoneCredentialData().apply { verificationId = "v"; verificationCode = "123456" }
        // When phone credential data is present it is used and the assertion id is ignored; the
        // resolver completes with the user and records a phone-factor assertion.
        val viaPhone = resolve(listOf("r1", phone, "ignored"))
        assertEquals("u1", (viaPhone[0] as GeneratedAndroidFirebaseAuth.c_2).a.userInfo.uid)
        assertEquals("phone", resolver.lastAssertion.factorId)

        val stored = PhoneMultiFactorGenerator.getAssertion(PhoneAuthProvider.getCredential("v2", "000000"))
        d_2.d["a1"] = stored
        // Without phone data, the assertion is looked up in d_2.d by its id and handed to the
        // resolver as the same object.
        resolve(listOf("r1", null, "a1"))
        assertSame(stored, resolver.lastAssertion)
        assertEquals("Assertion not found", resolve(listOf("r1", null, "missing"))[1])
    }

    @Test
    fun facebookOutcomeIsPassedOn() {
        var got: ActivityOutcome? = null
        val outcome = ActivityOutcome(Activity.RESULT_CANCELED, null)
        ResultCallback(functions.OutcomeFunction { got = it }, 0).onOutcome(outcome)
        assertSame(outcome, got)
    }

    @Test
    fun seekTargetsAndTrackHook() {
        val track = Track(1, 2, 90_000L, 5_000_000L)
        // The Track passes through apply unchanged when the target is a FragmentedMp4Extractor.
        assertSame(track, ResultCallback(FragmentedMp4Extractor(), 0).apply(track))
        // Time to sample index: 44100 × 2.5 s = 110250, which is inside 1,000,000 samples; with
        // only 1000 samples it clamps to the last index, 999. The FLAC target gives 44100 × 2 s =
        // 88200.
        assertEquals(110_250L, ResultCallback(SampleSeekInfo(44_100, 1_000_000), 0).timeUsToTargetTime(2_500_000))
        assertEquals(999L, ResultCallback(SampleSeekInfo(44_100, 1_000), 0).timeUsToTargetTime(2_500_000))
        assertEquals(88_200L, ResultCallback(FlacStreamMetadata(44_100, 1_000_000), 23).timeUsToTargetTime(2_000_000))
    }

    @Test
    fun completerHoldersKeepTheCompleter() {
        val holder = FutureHolder()
        val future = CallbackToFutureAdapter.getFuture(ResultCallback(holder, 17))
        // The object returned to the adapter names the holder's hash code, and the future's
        // toString shows it; the completer itself is kept on the holder, so setting it finishes
        // the future.
        assertTrue(future.toString().contains("SettableFuture hashCode: ${holder.hashCode()}"))
        holder.completer.set("done")
        assertEquals("done", future.get())

        val output = SurfaceOutputHolder()
        val closed = CallbackToFutureAdapter.getFuture(ResultCallback(output, 3))
        // Kind 3 with a SurfaceOutputHolder keeps the completer as closeCompleter.
        output.closeCompleter.set(null)
        assertTrue(closed.isDone)
    }

    @Test
    fun alternativeBillingChoiceGoesToDart() {
        var channel: String? = null
        var message: ByteBuffer? = null
        val messenger = object : BinaryMessenger {
            override fun send(channel0: String, message0: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
                channel = channel0; message = message0
            }
            override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {}
        }
        // The products cover three cases: a missing offer token gives null, subs maps to SUBS, and
        // an unknown productType falls back to INAPP.
        val details = ChoiceDetails("""{"externalTransactionToken":"tok","products":[
            {"id":"gems","productType":"inapp"},{"id":"pro","offerToken":"o1","productType":"subs"},{"id":"x","productType":"odd"}]}""")
        ResultCallback(PurchaseCallbacks(messenger), 0).onUserSelectedAlternativeBilling(details)
        assertEquals("dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling", channel)
        // Decoding reads from the buffer's current position, so it is rewound first.
        message!!.rewind()
        val sent = (PurchaseCallbacks.codec.value.decodeMessage(message) as List<*>)[0] as ChoiceDetailsData
        assertEquals(ChoiceDetailsData(null, "tok", listOf(ChoiceProductData("gems", null, ProductKind.INAPP),
            ChoiceProductData("pro", "o1", ProductKind.SUBS), ChoiceProductData("x", null, ProductKind.INAPP))), sent)
    }

    @Test
    fun authorizeFailureAndFixedInstance() {
        var error: Throwable? = null
        ResultCallback(object : ResultListener {
            override fun success(value: Any?) {}
            override fun error(e: Throwable) { error = e }
        }, 0).onFailure(Exception("denied"))
        // onFailure wraps the exception in a SignInError with code AUTHORIZE_FAILURE and keeps its
        // message.
        assertEquals(SignInErrorCode.AUTHORIZE_FAILURE, (error as SignInError).code)
        assertEquals("denied", error!!.message)

        val instance = object : ProvidedInstance {}
        assertSame(instance, ResultCallback(instance, 0).create(object : provider.ProviderContext {}))
    }
}
