package app.effects

/** Back-reference from a model's spring state to its [node]. */
class SolverState(val node: SoftBody, val kind: Int)
