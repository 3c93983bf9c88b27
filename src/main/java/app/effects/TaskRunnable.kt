/*
 * A single Runnable that picks one of ten jobs by type, with each job reading payload and index in
 * its own way. The jobs copy a readback buffer into a free output slot, forward a capture-session
 * dispatch, report a renderer event, queue a player event, run a Runnable at a thread priority,
 * notify a position listener, call the plugin, apply a session state change, snap a stepped value,
 * or queue a buffer index for an output worker. The payload must be the type the job expects, or
 * its cast throws. The two secondary constructors fix the type at 2 or 4.
 */
package app.effects

import android.os.Looper
import android.os.Process
import app.audio.SessionWrapper
import app.base.ValueBox
import app.bridge.CaptureSessionHolder
import app.core.CoreTask
import app.core.SessionController
import app.output.OutputWorker
import app.player.IndexedAction
import app.player.ListenerEvent
import app.player.PlayerCore
import app.player.TrackRenderer
import app.state.StateHolder
import app.state.StateOrdinals
import app.tuning.SteppedValue
import app.ui.PositionListener
import app.util.Checks
import com.example.flutter_pag_plugin.FlutterPagPlugin
import com.google.android.gms.internal.firebase_auth_api.vb

class TaskRunnable : Runnable {
    /**
     * type selects the branch in run. index is a buffer slot, priority, position, state or value
     * depending on that branch.
     */
    @JvmField val type: Int
    @JvmField val payload: Any?
    @JvmField val index: Int
    constructor(index: Int, type: Int, payload: Any?) {
        this.type = type
        this.payload = payload
        this.index = index
    }

    override fun run() {
        when (type) {
            0 -> {
                val owner = payload as PixelReadback
                val buf = owner.mappedBuffers[index]
                val cb = owner.callback
                val slots = owner.outputSlots
                var slot = -1
                // Claim the first free output slot
                if (buf != null && cb != null && slots != null) {
                    // The compare-and-set from 0 to 1 lets exactly one concurrent run claim each
                    // of the four slots. The first slot that succeeds is used.
                    for (i in 0 until 4) { if (owner.slotHeld.compareAndSet(i, 0, 1)) { slot = i; break } }
                }
                // The frame is dropped when no slot was claimed or when the buffer, callback or
                // slots are missing. readTimeNanos is incremented by one, and the source slot is
                // marked state 3.
                if (slot < 0) {
                    owner.readTimeNanos += 1L
                    owner.slotStates.set(index, 3)
                    return
                }
                val out = slots!![slot] as BufferSlot
                val t0 = System.nanoTime()
                // Clearing resets position and limit so put copies the whole source. The second
                // clear on the destination rewinds it so the consumer reads from the start.
                buf!!.clear()
                out.buffer.clear()
                out.buffer.put(buf)
                out.buffer.clear()
                owner.copyNanos += (System.nanoTime() - t0)
                owner.copyCount += 1L
                out.timestamp = owner.slotTimes[index]
                owner.slotStates.set(index, 3)
                // Every 300 copies, logs the average copy time in milliseconds; for example, 600
                // copies totalling 300,000,000 ns log 0.500.
                if ((owner.copyCount % 300) == 0L) {
                    EffectsLog.log(1, "%.3f", arrayOf<Any>(owner.copyNanos / 1E6 / owner.copyCount))
                }
                owner.deliveredCount += 1L
                // If delivery throws, the counter is reset only while outputSlots still holds this
                // same callback object at out.slot.
                try { cb!!.deliverFrame(out) } catch (_: Throwable) { if (owner.outputSlots?.getOrNull(out.slot) === out) { owner.slotHeld.set(out.slot, 0) } }
            }
            1 -> {
                val owner = payload as CaptureSessionHolder
                owner.dispatch(this.index)
            }
            2 -> {
                val owner = payload as PlayerCore
                val holder = owner.renderers[index]
                val reporter = owner.analytics
                val trackType = (holder.renderer as TrackRenderer).getTrackType()
                val eventTime = reporter.currentEventTime()
                    reporter.sendEvent(eventTime, 1033, ListenerEvent(20))
            }
            3 -> {
                val wrapper = payload as SessionWrapper
                val actionIndex = index
                val eventQueue = wrapper.owner.player.eventQueue
                val action = IndexedAction(actionIndex, 2)
                // This job must run on the event queue handler's looper. queuedCount is raised
                // before the event is queued and the queue is flushed.
                Checks.checkState(Looper.myLooper() == eventQueue.handler.handler.looper)
                eventQueue.queuedCount++
                eventQueue.queueEvent(
                    CoreTask(
                        23,
                        eventQueue,
                        action
                    )
                )
                eventQueue.flushEvents(actionIndex)
            }
            4 -> {
                val priority = index
                val callback = payload as Runnable
                // Sets the priority of the current thread to the value in index before running the
                // callback. The new priority stays in effect after the callback returns.
                Process.setThreadPriority(priority)
                callback.run()
            }
            5 -> {
                val holder = payload as StateHolder
                val position = index
                // A null listener inside the ValueBox means nothing is notified.
                val target = (holder.target as ValueBox).value as PositionListener?
                if (target != null) {
                    target.onPosition(position)
                }
            }
            6 -> {
                val plugin = payload as FlutterPagPlugin
                FlutterPagPlugin.d(plugin, this.index)
            }
            7 -> {
                val holder = payload as SessionController
                val targetState = index
                val prevState = holder.state
                // The new state is written even when it is unchanged, but the transition work
                // below runs only on a real change.
                holder.state = targetState
                if (prevState != targetState) {
                    // Entering state 3 without a session cancels the pending timeout once, without
                    // interrupting it, clears it, and releases the session. With a session, it
                    // sets closeRequested and completes an unfinished request with code 4.
                    if (targetState == 3) {
                            if (holder.session == null) {
                                val timeout = holder.timeout
                                if (timeout != null) {
                                    if (!timeout.cancelled) {
                                        timeout.cancelled = true
                                        val pending = timeout.future
                                        if (pending != null) {
                                            pending.cancel(false)
                                            timeout.future = null
                                        }
                                    }
                                    holder.timeout = null
                                }
                                holder.release(false)
                            } else {
                                holder.closeRequested = true
                                val request = holder.request
                                if (request != null) {
                                    if (!request.finished) {
                                        holder.complete(request, 4, null)
                                    }
                                }
                            }
                    } else if (targetState == 2) {
                        // Entering state 2 notifies the output only if the pending future was
                        // actually cancelled here.
                        val pending = holder.pendingFuture
                        if (pending != null && pending.cancel(false)) {
                            val out = holder.output
                            if (out != null) SessionController.notifyOutput(out)
                        }
                    }
                }
            }
            8 -> {
                val config = payload as SteppedValue
                val value = index
                if (config.value != value) {
                    val step = config.step
                    // Rounds toward zero to a multiple of step; for example, value 17 with step 5
                    // stores 15, and -7 stores -5.
                    config.value = (value / step) * step
                }
            }
            else -> {
                val worker = payload as OutputWorker
                val bufferIndex = index
                val output = worker.output
                if (!worker.stopped) {
                    // States 1 through 6 queue the buffer index and process it, states 0, 7 and 8
                    // ignore it, and any other state throws. Nothing happens once the worker is
                    // stopped.
                    when (StateOrdinals.ordinal(output.state)) {
                        1, 2, 3, 4, 5, 6 -> {
                            val queue = output.pending
                            queue.offer(bufferIndex)
                            output.process()
                        }
                        0, 7, 8 -> {}
                        else -> {
                            throw IllegalStateException(
                                "Unknown state: ${vb.D(output.state)}"
                            )
                        }
                    }
                }
            }
        }
    }
    /**
     * Builds a type-2 job that reports an event for the renderer at index.
     */
    constructor(payload: PlayerCore, index: Int, flag: Boolean) {
        this.type = 2
        this.payload = payload
        this.index = index
    }

    /**
     * Builds a type-4 job that runs payload at thread priority index.
     */
    constructor(payload: Runnable, index: Int) {
        this.type = 4
        this.index = index
        this.payload = payload
    }
}
