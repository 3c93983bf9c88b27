package app.effects

/** How landmarks follow the face between inferences: live results or KLT optical flow. */
enum class ParticleAnimator { LIVE, KLT }
