package app.camera

import kotlinx.coroutines.CompletableDeferred

/** A capture of items[startIndex until endIndex]; result completes with what the capture gave. */
class Candidate(
    val items: ArrayList<*>,
    val startIndex: Int,
    val endIndex: Int,
    val result: CompletableDeferred<Any?>,
)
