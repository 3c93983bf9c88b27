/*
 * Answers every studio query as unavailable: available is false, bestModel and create return null,
 * and benchmark reports ok false with loadError as its reason.
 */
package com.weldelix.gravix_cloud.rtc

import android.content.Context

/**
 * Stand-in for the "studio" NS engine on ONNX Runtime. Neither the runtime nor a model ships with
 * this build, so it reports unavailable with its reason and creates no engine.
 */
object GxNsStudio {
  class Model(val id: String, val sha256: String, val latency: String)
  class Engine(val model: Model, val ptr: Long)

  val STD = Model("std", "", "std")
  val LL = Model("ll", "", "low")

  // Whether ONNX Runtime is on the class path; checked once.
  private val runtime: Boolean by lazy {
    /**
     * Class.forName throws when the class is absent, so success means the runtime is on the class
     * path. The lazy delegate computes this once.
     */
    runCatching { Class.forName("ai.onnxruntime.OrtEnvironment") }.isSuccess
  }

  /**
   * Gives "model_missing" when the runtime class loads and "onnxruntime_missing" otherwise, so
   * callers can tell which piece is absent.
   */
  val loadError: String?
    get() = if (runtime) "model_missing" else "onnxruntime_missing"

  fun provide(): Any? = runtime

  // No model ships with this build, so no context is needed to tell.
  fun available(ctx: Context? = null): Boolean = false

  fun bestModel(ctx: Context): Model? = null

  fun create(ctx: Context, model: Model): Engine? = null

  /** Nothing is ever created, so there is nothing to free. */
  fun destroy(e: Engine) {}

  fun benchmark(ctx: Context, model: Model): Map<String, Any?> =
    mapOf("ok" to false, "model" to model.id, "reason" to loadError)
}
