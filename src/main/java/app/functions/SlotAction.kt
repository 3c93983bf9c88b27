package app.functions

/** A step run on the render thread through GlRenderThread.callOnRenderThread; returns its result. */
interface SlotAction : () -> Any?
