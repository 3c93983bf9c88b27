/*
 * Runs one deferred action chosen by idx against a target and a payload, casting both to the types
 * that case expects, so a mismatch throws ClassCastException. Case 0 lazily builds the player's
 * renderer and decoder, makes sure their handler threads exist and posts the start task to the
 * render looper. Cases 2 to 10 move credential results onto the executor of the source or store.
 * The rest open preferences, dispatch a result, resolve a store file or compare a sample against a
 * timer.
 */
package app.player

import android.content.Context
import android.view.View
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import com.google.android.gms.internal.auth.d0_2
import app.camera2.ResultConsumer
import credentialsource.CredentialErrorTask
import credentialsource.CredentialSource
import credentialstore.CredentialStore
import credentialstore.CredentialStoreErrorTask
import dispatch.DispatchRunnable
import evaluation.Evaluator
import P0.n_2
import progress.ProgressTracker
import resultdispatch.ResultDispatcher
import results.ResultHolder
import samples.Sample
import storage.StoreName
import tasks.TaskRunnable
import app.gfx.loader.GfxLoader
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Task pairing a target with one payload; `idx` selects the action run by [invoke].
 */
class TaskRunner(
    val idx: Int,
    val target: Any,
    val payload: Any,
) : () -> Any? {

    /**
     * Fixes idx at 1, the case that calls callback with the value held in holder.
     */
    constructor(callback: (Any?) -> Any?, holder: Ref.ObjectRef<Any?>) : this(1, callback, holder)

    override fun invoke(): Any? = when (idx) {
        // 0: starts playback of the payload container on the target view.
        0 -> {
            val descriptor = payload as d0_2
            val view = target as PlayerView
            // Nothing happens unless the view is visible and the player is neither decoding nor
            // has a running renderer, so a repeat call during playback is ignored.
            if (view.visibility == View.VISIBLE) {
                val player = view.player
                val active = player.decoding || (player.renderer?.running == true)
                if (!active) {
                    view.pendingContainer = descriptor
                    // decoding is set before the workers are built, so later calls see the player
                    // as active until failure or stop clears it.
                    player.decoding = true

                    if (player.renderer == null) {
                        val r = Renderer(player)
                        r.threadPriority = player.threadPriority
                        player.fps.let { f ->
                            val t = r.frameTimer()
                            // With fps 25 the interval becomes 1_000_000 / 25 = 40000; an fps of 0
                            // or less leaves the timer's own interval.
                            if (f > 0) t.interval = 1_000_000L / f
                        }
                        player.renderer = r
                    }
                    if (player.decoder == null) {
                        player.decoder = Decoder(player).apply {
                            threadPriority = player.threadPriority
                        }
                    }

                    val r = player.renderer
                    // Both threads come from the renderer's loopers; a missing renderer counts as
                    // success, because the null-safe call yields null, which is not false.
                    if (r?.let { GfxLoader.ensureHandlerThread(it.renderLooper, "anim_render_thread") } != false &&
                        player.renderer?.let { GfxLoader.ensureHandlerThread(it.decodeLooper, "anim_decode_thread") } != false
                    ) {
                        player.renderer?.renderLooper?.handler?.post(TaskRunnable(1, player, descriptor))
                    } else {
                        // On thread failure decoding is cleared so a later attempt can run, and
                        // the error is reported before the renderer is released.
                        player.decoding = false
                        player.renderer?.reportError(10003, "0x3 thread create fail")
                        player.renderer?.release()
                    }
                }
            }
            // Unit is returned whether or not playback started, so callers cannot tell the
            // outcomes apart.
            Unit
        }
        // 1: invokes the one-argument callback with the value held by the payload.
        1 -> {
            @Suppress("UNCHECKED_CAST")
            val f = target as (Any?) -> Any?
            val p = payload as Ref.ObjectRef<*>
            // p.element is read only when the task runs, so it sees whatever the ref holds at that
            // moment.
            f(p.element)
            Unit
        }
        // 2..5: credential source results, run on its executor.
        2 -> (target as CredentialSource).let { h ->
            h.executor().execute(DispatchRunnable(8, h, payload as n_2))
        }
        3 -> (target as CredentialSource).let { h ->
            h.executor().execute(DispatchRunnable(9, h, payload as Ref.ObjectRef<*>))
        }
        4 -> (target as CredentialSource).let { h ->
            h.executor().execute(CredentialErrorTask(h, payload as GetCredentialException, 1))
        }
        5 -> (target as CredentialSource).let { h ->
            h.executor().execute(DispatchRunnable(10, h, payload as GetCredentialUnknownException))
        }
        // 6..10: credential store results, run on its executor.
        6 -> (target as CredentialStore).let { h ->
            h.executor().execute(DispatchRunnable(12, h, payload as n_2))
        }
        7 -> (target as CredentialStore).let { h ->
            h.executor().execute(DispatchRunnable(13, h, payload as Ref.ObjectRef<*>))
        }
        8 -> (target as CredentialStore).let { h ->
            h.executor().execute(CredentialStoreErrorTask(h, payload as GetCredentialException, 1))
        }
        9 -> (target as CredentialStore).let { h ->
            h.executor().execute(DispatchRunnable(14, h, payload as GetCredentialUnknownException))
        }
        10 -> (target as CredentialStore).let { h ->
            h.executor().execute(DispatchRunnable(15, h, payload as GetCredentialUnsupportedException))
        }
        // 11: opens the shared preferences named by the payload.
        11 -> (target as Context).getSharedPreferences(
            payload as String,
            Context.MODE_PRIVATE,
        )
        // 12: passes the payload to the holder's result dispatcher.
        12 -> {
            ((target as ResultHolder).dispatcher as ResultDispatcher).dispatch(payload as ResultConsumer)
            Unit
        }
        // 13: resolves the preferences file for a named store.
        13 -> {
            // Example: a store named settings resolves to datastore/settings.preferences_pb under
            // the application context's files directory.
            val name = (payload as StoreName).name
            File((target as Context).applicationContext.filesDir, "datastore/${name}.preferences_pb")
        }
        // else: true when the evaluated value is more than 100 ahead of the timer.
        else -> (target as ProgressTracker).let { h ->
            @Suppress("UNCHECKED_CAST")
            val evaluator = h.timer.evaluator as Evaluator<Any?>
            // The evaluator must return a Number, which is converted to Long before the
            // comparison.
            val due = (evaluator.evaluate(payload as Sample) as Number).toLong()
            // Example: with elapsed 500, a due value of 601 yields true, while 600 yields false.
            due > h.timer.elapsed() + 100
        }
    }
}
