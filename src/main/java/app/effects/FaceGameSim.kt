/*
 * Runs a small face-driven game on a fixed clock of 120 ticks per second and turns its state into
 * textured quads. Depending on the template kind, the player either balances a ball on a prop by
 * rolling the head, or deals with items falling from the top of the frame. The caller invokes
 * update once per frame: it converts elapsed time into ticks, handles the ready, paused and end
 * transitions from the start and restart events, then runs tick, which hands each playing tick to
 * stepBalance or stepFalling. emitSprites then reads the same shared fields and writes up to 40
 * quads into a LandmarkBuffers through addQuad and addSprite. startCountdown must come before
 * startPlaying, because startPlaying computes the resting roll from the samples taken during the
 * countdown.
 */
package app.effects

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * sizeArr and typeArr are copied, so later changes to the caller's arrays do not reach the game.
 * sizes is indexed by texture index and gives a sprite's size in face-size units.
 */
class FaceGameSim(
    val template: AnimationTemplate,
    sizeArr: DoubleArray,
    typeArr: IntArray
) {
  val sizes = sizeArr.copyOf()
  val types = typeArr.copyOf()
  // 0 = balance, 1 = mouthCatch, 2 = any other game type
  val kind: Int
  /**
   * indexOf gives -1 for a name that is not listed, and update treats such an event as always on.
   */
  val startEventIndex = AssetNames.eventNames.indexOf(template.startEvent)
  val restartEventIndex = AssetNames.eventNames.indexOf(template.restartEvent)
  /**
   * Seconds are converted to ticks with rounding to the nearest tick, so restartAfterS 1.5 gives
   * floor(180.5) = 180.
   */
  val restartAfterTicks = floor(template.restartAfterS * 120.0 + 0.5).toInt()
  val countdownTotalTicks = floor(template.countdownS * 120 + 0.5).toInt()
  /**
   * A value of zero or less turns off the time limit checked in tick.
   */
  val durationMs = template.durationS * 1000
  val chinMode = template.balancePropAnchor == "chin"
  /**
   * Every tuning value falls back to 0.0 when the template omits it, so a missing windMax, for
   * example, means no wind.
   */
  val gain = getParam("gain")
  val friction = getParam("friction")
  val windMax = getParam("windMax")
  val deadZoneDeg = getParam("deadZoneDeg")
  val propLengthFace = getParam("propLengthFace")
  val spawnPerS = getParam("spawnPerS")
  val fallSpeed = getParam("fallSpeed")
  val catchRadiusFace = getParam("catchRadiusFace")
  val hitRadiusFace = getParam("hitRadiusFace")
  val goal = getParam("goal")
  // 0 ready, 1 countdown, 2 playing, 3 paused, 4 won, 5 lost (see STATE_NAMES)
  var state = 0
  var score = 0
  /**
   * -1 marks a sprite the template does not define. The life, countdown and hint layers are drawn
   * only when their index is 0 or more.
   */
  val propTex = template.sprites["prop"] ?: -1
  val ballTex = template.sprites["ball"] ?: -1
  val hazardTex = template.sprites["hazard"] ?: -1
  val lifeTex = template.sprites["life"] ?: -1
  val hintTex = template.sprites["hint"] ?: -1
  val winTex = template.sprites["win"] ?: -1
  val loseTex = template.sprites["lose"] ?: -1
  val countdownTex = template.sprites["countdown"] ?: -1
  val bonusTex = template.sprites["bonus"] ?: -1
  val itemTextures = template.items.copyOf()
  /**
   * These are parallel arrays for twelve item slots, indexed by slot. An itemFadeTicks value above
   * 0 means the slot is fading out after a catch or a hit.
   */
  val itemX = DoubleArray(12)
  val itemY = DoubleArray(12)
  val itemVx = DoubleArray(12)
  val itemAngle = DoubleArray(12)
  val itemSpin = DoubleArray(12)
  val itemTex = IntArray(12)
  val itemFrame = IntArray(12)
  val itemActive = BooleanArray(12)
  val itemFadeTicks = IntArray(12)
  var lives = 0
  var tickCount = 0
  var bonusCount = 0
  var countdownTicks = 0
  /**
   * The seed depends only on template.seed, so every new instance replays the same random
   * sequence.
   */
  var seed = template.seed xor -0x61c88647
  var rollSum = 0.0
  var rollSamples = 0
  /**
   * NaN until the first update, so that first call advances no ticks.
   */
  var lastTime = Double.NaN
  /**
   * Holds the fraction of a tick left over from the previous update, so uneven frame times still
   * average 120 ticks per second.
   */
  var stateTimeCarry = 0.0
  var active = false
  var restingRoll = 0.0
  var blinkTicks = 0
  var spawnDelay = 0.0
  val hitFlags = IntArray(9)
  var scorePulseTicks = 0
  var ballPos = 0.0
  var ballVelocity = 0.0
  var propTilt = 0.0
  var ballRotation = 0.0
  var hitCount = 0
  var missCount = 0
  var shakeX = 0.0
  var shakeY = 0.0
  var shakeAmount = 0.0
  var endElapsedMs = 0.0
  var stateElapsedMs = 0.0
  var dirty = false
  var ready = false
  // set when the countdown resumes a paused game instead of starting a new one
  var resuming = false
  var dropX = 0.0
  var dropY = 0.0
  var dropTicks = 0
  var trailX = 0.0
  var trailY = 0.0
  var flashTicks = 0

  var idleTicks = 0
  // Balance wind, in prop half-lengths per s².
  var wind = 0.0

  init {
    val t = this.template.kind
    kind = if (t == "balance") 0 else if (t == "mouthCatch") 1 else 2
    hitFlags.fill(0)
    this.resetState()
  }

  fun getParam(name: String): Double {
    return template.options[name] ?: 0.0
  }

  /**
   * Refills out from index 0 on every call and returns the quad count. Layers are appended in this
   * order: prop and ball, items, lives, score digits, countdown, hint, then the end banner. Once
   * 40 quads are written, addQuad and addSprite ignore anything further.
   */
  fun emitSprites(
      inp: FrameInput,
      placed: FloatArray,
      visible: BooleanArray,
      lod: FloatArray,
      alpha: FloatArray,
      tex: Array<SpreadRange?>,
      out: LandmarkBuffers
  ): Int {
    out.count = 0
    val currentState = state
    val faceSize = inp.faceSize
    val frameWidth = inp.width
    if (active && faceSize > 0.0 && kind == 0 && currentState != 0) {
      val anchorX = if (chinMode) inp.chinX else inp.anchorX
      val anchorY = if (chinMode) inp.chinY else inp.anchorY
      val angle = restingRoll + propTilt
      val cos = Errors.wave(angle + 90)
      val sin = Errors.wave(angle)
      val propLength = propLengthFace * faceSize
      val propInfo = tex[this.propTex]!!
      val halfLength = propLength / 2.0
      // The prop keeps its texture's aspect ratio. For example, a 200x20 texture with propLength
      // 300 gives halfThickness 15.
      val halfThickness = propInfo.height * propLength / propInfo.width / 2.0
      addQuad(out, this.propTex, -1, anchorX, anchorY, halfLength, halfThickness, angle, 1.0, tex, inp)
      val ballRadius = sizes[this.ballTex] * faceSize / 2.0
      val posX: Double
      val posY: Double
      // While dropTicks runs, the ball sits at a face-relative offset. Otherwise it lies
      // ballPos half-lengths along the prop, lifted one radius along the prop's normal.
      if (this.dropTicks > 0) {
        posX = dropX * faceSize + anchorX
        posY = dropY * faceSize + anchorY
      } else {
        val along = ballPos * halfLength
        posX = along * cos + anchorX + ballRadius * sin
        posY = along * sin + anchorY - cos * ballRadius
      }
      val ballAlpha: Double
      if (this.dropTicks > 0) {
        // Fades out as dropTicks counts down from 84.
        ballAlpha = this.dropTicks / 84.0
      } else {
        // flashTicks / 8 changes parity every 8 ticks. At 180 it is 22, which is even, so the ball
        // is fully opaque; at 175 it is 21, which is odd, so the alpha is 0.45.
        ballAlpha = if (this.flashTicks > 0 && (this.flashTicks / 8) and 1 == 1) 0.45 else 1.0
      }
      // Once lost, the ball is drawn only while a drop is still fading.
      if (currentState != 5 || this.dropTicks != 0) {
        addQuad(out, this.ballTex, -1, posX, posY, ballRadius, ballRadius, ballRotation, ballAlpha, tex, inp)
      }
    }
    if (kind != 0 && currentState != 0 && currentState != 4 && currentState != 5) {
      for (slot in 0 until 12) {
        if (itemActive[slot]) {
          // This is the same scale stepFalling uses, so an item's drawn size matches its size in
          // the hit tests. For example, width 1000 and faceSize 150 give 200.
          var scale = frameWidth * 0.2
          if (faceSize > scale) {
            scale = faceSize
          }
          val texIndex = itemTex[slot]
          val radius = sizes[texIndex] * scale / 2.0
          val fadeTicks = itemFadeTicks[slot]
          // A fading item shrinks linearly to nothing at about 26.4 ticks, and stepFalling frees
          // its slot at 27.
          val shrink = if (fadeTicks > 0) 1.0 - fadeTicks / 26.4 else 1.0
          val info = tex[texIndex]!!
          if (shrink > 0.0 && radius > 0.0) {
            val halfWidth = radius * shrink
            addQuad(
                out,
                texIndex,
                itemFrame[slot],
                itemX[slot],
                itemY[slot],
                halfWidth,
                info.height * halfWidth / info.width,
                itemAngle[slot],
                1.0,
                tex,
                inp
            )
          }
        }
      }
    }
    if (lifeTex >= 0 && currentState != 0) {
      // This uses the same 8-tick parity blink as the ball flash, and it runs while blinkTicks
      // counts down from the 96 set by loseLife.
      val blink = blinkTicks > 0 && floor(blinkTicks / 8.0).toInt() and 1 == 1
      val total = template.lives
      for (index in 0 until total) {
        val count = template.lives
        val remaining = lives
        // lost lives are dimmed; while blinking the life just lost is drawn full
        val opacity = if (index >= remaining && (!blink || index != remaining)) 0.28 else 1.0
        // The copies of the placed life sprite are spread 1.15 sprite widths apart around its
        // center. With 3 lives, the shifts are -1.15, 0 and 1.15.
        addSprite(out, this.lifeTex, -1, index, count, 1.15, 1.0, opacity, placed, visible, lod, alpha, tex)
      }
    }
    val digitTex = template.score
    val maxDigits = template.digits
    if (digitTex >= 0 && currentState != 0) {
      var value = this.score
      var limit = 1
      for (i in 0 until maxDigits) {
        limit *= 10
      }
      // A score too wide for the digit count is clamped to all nines. With 3 digits, limit is 1000
      // and a score of 1234 shows as 999.
      if (value > limit - 1) {
        value = limit - 1
      }
      // This counts the digits to draw, capped at maxDigits. For 45, bound 10 passes and bound 100
      // stops, giving 2 digits; a score of 0 still draws 1 digit.
      var digits = 1
      var bound = 10
      while (bound <= value && digits < maxDigits) {
        digits++
        bound *= 10
      }
      val pulse = scorePulseTicks
      // The score pulses up to 1.28x at scorePulseTicks 30.
      val digitScale = if (pulse > 0) pulse / 30.0 * 0.28 + 1 else 1.0
      var divisor = 1
      for (i in 1 until digits) {
        divisor *= 10
      }
      for (position in 0 until digits) {
        // Digits come out most significant first: for 45 the divisor starts at 10, giving 4, then
        // 5.
        val digit = value / divisor % 10
        divisor /= 10
        // The digit is passed as the animation frame of the score texture.
        addSprite(
            out,
            template.score,
            digit,
            position,
            digits,
            0.78,
            digitScale,
            1.0,
            placed,
            visible,
            lod,
            alpha,
            tex
        )
      }
    }
    if (this.countdownTex >= 0) {
      val countdownInfo = tex[this.countdownTex]!!
      val frames = countdownInfo.frameCount
      if (currentState == 1) {
        // Frame selection depends on how many ticks are left. With 241 to 360 ticks left, second
        // is 3 and frame 0 is shown; with 121 to 240 left, frame 1; with the last 120, frame 2.
        val elapsed = countdownTicks + 120.0
        val second = floor((elapsed - 1) / 120.0).toInt()
        val frame = if (second >= 3) 0 else 3 - second
        // Within each 120-tick second, progress runs from 1 down toward 1/120. The sprite
        // therefore starts at 1.55x and eases toward 1x. For example, countdownTicks 180 gives
        // progress 0.5 and scale 1.069. The sprite fades out once progress drops below 0.18.
        val remaining = 1 - ((countdownTicks - 1) % 120 + 1) / 120.0
        val progress = 1 - remaining
        val scale = 1.55 - (1 - progress * progress * progress) * 0.55
        val opacity = if (remaining > 0.82) progress / 0.18 else 1.0
        addSprite(out, this.countdownTex, frame, 0, 1, 1.0, scale, opacity, placed, visible, lod, alpha, tex)
      } else if (currentState == 2 && frames >= 4) {
        // For the first PULSE_TICKS playing ticks, frame 3 grows from 1x to 1.35x while fading
        // out. Because it follows tickCount, which a resume does not reset, it mostly appears at
        // the start of a fresh game.
        val ticks = tickCount
        val limit = PULSE_TICKS
        if (ticks < limit) {
          val progress = ticks.toDouble() / limit
          addSprite(
              out,
              this.countdownTex,
              3,
              0,
              1,
              1.0,
              0.35 * progress + 1,
              1 - progress * progress,
              placed,
              visible,
              lod,
              alpha,
              tex
          )
        }
      }
    }
    if (this.hintTex >= 0 && (currentState == 0 || currentState == 3)) {
      // stateElapsedMs restarts whenever the state changes, so the hint's pulsing starts over on
      // entering ready or paused.
      val seconds = stateElapsedMs / 1000
      addSprite(
          out,
          this.hintTex,
          -1,
          0,
          1,
          1.0,
          Errors.wave(seconds * 300) * 0.04 + 1,
          1.0,
          placed,
          visible,
          lod,
          alpha,
          tex
      )
    }
    if (currentState == 4 || currentState == 5) {
      val endTex = if (currentState == 4) this.winTex else this.loseTex
      val seconds = endElapsedMs / 1000
      // The pop-in lasts 0.38 s. The scale curve 1.2b² + 2.2b³ + 1 is 0 at the start, reaches
      // about 1.053 near progress 0.64, and settles at 1. Opacity reaches 1 after the first 40% of
      // the pop-in.
      val progress = if (seconds >= 0.38) 1.0 else seconds / 0.38
      val back = progress - 1
      // overshooting pop-in with a slight wobble
      addSprite(
          out,
          endTex,
          -1,
          0,
          1,
          1.0,
          (Errors.wave(seconds * 220) * 0.025 + 1) * (1.2 * back * back + (2.2 * back * back * back + 1)),
          if (progress < 0.4) progress / 0.4 else 1.0,
          placed,
          visible,
          lod,
          alpha,
          tex
      )
    }
    return out.count
  }

  /**
   * Per-frame update: advances the game in 1/120 s ticks (at most 16 per call) from the face in
   * [inp], the head roll [rollDeg] and [events] (active flags in AssetNames.eventNames order). An
   * event the names do not hold counts as always on.
   */
  fun update(timeS: Double, inp: FrameInput, rollDeg: Double, events: BooleanArray) {
    // A first call or a clock that moves backwards gives dt 0, so no time is added and no ticks
    // run.
    val dt = if (lastTime.isNaN() || timeS < lastTime) 0.0 else timeS - lastTime
    lastTime = timeS
    active = inp.faceSize > 0.0
    stateElapsedMs += dt * 1000
    if (state == 4 || state == 5) endElapsedMs += dt * 1000
    // For example, dt 0.02 with a carry of 0 gives exact 2.4: 2 ticks run and 0.4 is carried
    // forward. A long stall runs at most 16 ticks, and the whole ticks beyond that are dropped,
    // not carried.
    val exact = dt * 120 + stateTimeCarry
    val ticks = min(floor(exact).toInt(), 16)
    stateTimeCarry = exact - floor(exact)
    val startOn = startEventIndex !in events.indices || events[startEventIndex]
    val restartOn = restartEventIndex !in events.indices || events[restartEventIndex]
    when (state) {
      // State transitions happen before this call's ticks run, so a countdown that starts here
      // already counts down during this frame.
      0 -> if (active && startOn) startCountdown(countdownTotalTicks, false)
      // A paused game resumes as soon as the face is back; the start event is not needed.
      3 -> if (active) startCountdown(countdownTotalTicks, true)
      4, 5 -> {
        idleTicks += ticks
        // The restart event counts once restartAfterS has passed.
        if (idleTicks >= restartAfterTicks && restartOn) {
          // resetState also zeroes idleTicks, so the next end screen waits its full
          // restartAfterTicks again.
          resetState()
          startCountdown(countdownTotalTicks, false)
        }
      }
    }
    repeat(ticks) { tick(inp, rollDeg) }
  }

  /**
   * The four timers count down on every tick, whatever the state. This lets the drop fade and the
   * flashes finish during the end screen.
   */
  fun tick(inp: FrameInput, rollDeg: Double) {
    if (scorePulseTicks > 0) scorePulseTicks--
    if (blinkTicks > 0) blinkTicks--
    if (flashTicks > 0) flashTicks--
    if (dropTicks > 0) dropTicks--
    if (state == 1) {
      // The countdown samples the resting head roll: the balance prop's neutral angle.
      rollSum += rollDeg
      rollSamples++
      if (--countdownTicks <= 0) startPlaying()
    } else if (state == 2) {
      // Losing the face pauses; it resumes through a new countdown.
      if (!active) {
        setState(3)
        return
      }
      // tickCount counts playing ticks only. It drives difficulty, the wind timing, the
      // once-a-second balance point, the go pulse and the duration check.
      tickCount++
      if (kind == 0) stepBalance(inp, rollDeg) else stepFalling(inp)
      // Running out of lives is checked first, so losing the last life beats reaching the goal on
      // the same tick. When time runs out, mouthCatch wins only if score has reached goal, and
      // every other kind wins.
      if (lives <= 0) finish(false)
      else if (kind == 1 && goal > 0.0 && score >= goal) finish(true)
      else if (durationMs > 0.0 && tickCount * 1000.0 / 120 >= durationMs) finish(kind != 1 || score >= goal)
    }
  }

  /**
   * For example, start 0.2 and ramp 0.05 per second give 0.7 after 10 s of play and reach the cap
   * of 1 after 16 s.
   */
  fun difficulty(): Double = min(1.0, template.difficultyRampPerS * tickCount / 120.0 + template.difficultyStart)

  /**
   * Resetting endElapsedMs restarts the banner's pop-in animation, and setState restarts
   * stateElapsedMs.
   */
  fun finish(won: Boolean) {
    setState(if (won) 4 else 5)
    endElapsedMs = 0.0
  }

  /**
   * 96 ticks is 0.8 s, which is 12 phases of 8 ticks for the life blink.
   */
  fun loseLife() {
    lives--
    blinkTicks = 96
  }

  // Balance: head roll beyond the dead zone tilts the prop; the ball rolls along it (position in
  // half-lengths), pushed by wind and slowed by friction, and falls off past either end.
  fun stepBalance(inp: FrameInput, rollDeg: Double) {
    val rel = rollDeg - restingRoll
    // Only the roll beyond the dead zone counts. With deadZoneDeg 5 and gain 2, a relative roll of
    // 12 tilts the prop by 14, while -3 gives 0.
    propTilt = (if (abs(rel) <= deadZoneDeg) 0.0 else rel - Math.copySign(deadZoneDeg, rel)) * gain
    // While a dropped ball fades, the prop still follows the head, but the ball and the score are
    // frozen.
    if (dropTicks > 0) return
    // New wind about once a second, growing with difficulty.
    if (tickCount % 120 == 1) wind = (nextRandom() * 2 - 1) * windMax * difficulty()
    val angle = restingRoll + propTilt
    // Each tick adds one 120th of the per-second acceleration, then applies damping. For example,
    // friction 6 multiplies the velocity by 0.95 every tick, and a friction of 120 or more zeroes
    // it.
    ballVelocity = (ballVelocity + (Errors.wave(angle) * 2.0 + wind) / 120) * (1 - min(1.0, friction / 120))
    ballPos += ballVelocity / 120
    ballRotation += ballVelocity * 3
    if (abs(ballPos) > 1.0) {
      // The dropped ball fades where it left the prop; the next one starts near the middle.
      val end = Math.copySign(propLengthFace / 2, ballPos)
      dropX = end * Errors.wave(angle + 90)
      dropY = end * Errors.wave(angle)
      dropTicks = 84
      flashTicks = 180
      missCount++
      loseLife()
      ballPos = if (nextRandom() < 0.5) -0.06 else 0.06
      ballVelocity = 0.0
    } else if (tickCount % 120 == 0) {
      // A point per second balanced.
      score++
      scorePulseTicks = 30
    }
  }

  // mouthCatch / dodge: items spawn at the top and fall; the mouth anchor catches them (hazards
  // cost a life) or, in dodge, the face must stay clear of them.
  fun stepFalling(inp: FrameInput) {
    val scale = max(inp.width * 0.2, inp.faceSize)
    spawnDelay -= 1.0 / 120
    if (spawnDelay <= 0.0 && itemTextures.isNotEmpty()) {
      // For example, spawnPerS 0.5 at difficulty 0.5 gives one item every 1.333 s. The 0.01 floor
      // caps the interval at 100 s.
      spawnDelay = 1.0 / max(spawnPerS * (1 + difficulty()), 0.01)
      // When all 12 slots are busy, the delay has already been reset, so this spawn is skipped
      // rather than postponed.
      val slot = itemActive.indexOfFirst { !it }
      if (slot >= 0) {
        // In mouthCatch with a hazard sprite, 25% of spawns are hazards. Otherwise the item is
        // picked uniformly, and the min keeps the index inside the array.
        val tex = if (kind == 1 && hazardTex >= 0 && nextRandom() < 0.25) hazardTex
                  else itemTextures[min((nextRandom() * itemTextures.size).toInt(), itemTextures.size - 1)]
        val r = sizes[tex] * scale / 2
        itemTex[slot] = tex
        itemFrame[slot] = -1
        // The whole item starts inside the frame horizontally; an item wider than the frame starts
        // at x = r.
        itemX[slot] = r + nextRandom() * max(inp.width - 2 * r, 0.0)
        // Items start just above the top edge, and y grows downward as they fall.
        itemY[slot] = -r
        itemVx[slot] = (nextRandom() - 0.5) * inp.width * 0.1
        itemSpin[slot] = (nextRandom() - 0.5) * 240
        itemAngle[slot] = 0.0
        itemFadeTicks[slot] = 0
        itemActive[slot] = true
      }
    }
    // fallSpeed is in frame heights per second.
    val fall = fallSpeed * inp.height * (1 + difficulty()) / 120
    for (slot in 0 until 12) {
      if (!itemActive[slot]) continue
      // A fading item no longer moves or collides; it only counts up until its slot is freed.
      if (itemFadeTicks[slot] > 0) {
        if (++itemFadeTicks[slot] >= 27) itemActive[slot] = false
        continue
      }
      itemX[slot] += itemVx[slot] / 120
      itemY[slot] += fall
      itemAngle[slot] += itemSpin[slot] / 120
      val r = sizes[itemTex[slot]] * scale / 2
      val dx = itemX[slot] - inp.anchorX
      val dy = itemY[slot] - inp.anchorY
      val dist = sqrt(dx * dx + dy * dy)
      val hazard = itemTex[slot] == hazardTex
      // The catch test uses the distance to the anchor alone, while the hit test below also adds
      // the item's radius. The catch or hit tests are checked before the item leaving the frame.
      if (kind == 1 && dist < catchRadiusFace * inp.faceSize) {
        itemFadeTicks[slot] = 1
        if (hazard) loseLife() else {
          score++
          hitCount++
          scorePulseTicks = 30
        }
      } else if (kind != 1 && dist < hitRadiusFace * inp.faceSize + r) {
        itemFadeTicks[slot] = 1
        loseLife()
      } else if (itemY[slot] - r > inp.height) {
        itemActive[slot] = false
        // A dodged item scores; a good item that got away costs a life.
        if (kind != 1) {
          score++
          scorePulseTicks = 30
        } else if (!hazard) {
          missCount++
          loseLife()
        }
      }
    }
  }

  /**
   * A resumed countdown skips setup, keeping the roll average, drift and spawn delay from before
   * the pause.
   */
  fun startPlaying() {
    if (!resuming) {
      val samples = rollSamples
      // For example, samples of 4.0 and 6.0 give a resting roll of 5.0. A zero-tick countdown has
      // no samples, which gives 0.
      restingRoll = if (samples > 0) rollSum / samples else 0.0
      if (kind == 0) {
        ballPos = if (nextRandom() < 0.5) -0.06 else 0.06
        ballVelocity = 0.0
        dropTicks = 0
      } else {
        // Difficulty grows by difficultyRamp per 120 ticks and is capped at 1 below. Difficulty
        // 0.5 with spawnPerS 0.5 gives spawnDelay 1 - 1.5*0.5*0.6 = 0.55.
        val difficulty = template.difficultyRampPerS * tickCount * 0.008333333333333333 + template.difficultyStart
        // At difficulty 0, spawnPerS 2 gives a delay of -0.2, so the first item spawns on the
        // first playing tick.
        spawnDelay = 1 - ((if (difficulty > 1.0) 1.0 else difficulty) * 1.0 + 1) * spawnPerS * 0.6
      }
      ready = true
    }
    // The flag is cleared, so the next countdown counts as fresh unless startCountdown sets it
    // again.
    resuming = false
    setState(2)
  }

  // The JVM name keeps clear of the setter of [state].
  @JvmName("changeState")
  fun setState(next: Int) {
    // Setting the current state again keeps stateElapsedMs, so the hint animation keeps running.
    if (next != state) {
      state = next
      stateElapsedMs = 0.0
    }
  }

  fun startCountdown(ticks: Int, resume: Boolean) {
    resuming = resume
    countdownTicks = ticks
    // This drops the tick fraction update just carried, so the countdown starts on a whole tick.
    stateTimeCarry = 0.0
    // A resume keeps the roll samples collected before the pause.
    if (!resume) {
      rollSum = 0.0
      rollSamples = 0
    }
    setState(1)
    // A countdown of zero or fewer ticks starts play at once.
    if (ticks <= 0) {
      startPlaying()
    }
  }

  /**
   * Restores the per-game fields but leaves state, seed, wind, lastTime and resuming as they are;
   * callers set the state afterwards. Item slots are freed by their flags only, and spawning
   * overwrites the rest.
   */
  fun resetState() {
    lives = template.lives
    score = 0
    tickCount = 0
    bonusCount = 0
    countdownTicks = 0
    restingRoll = 0.0
    rollSum = 0.0
    rollSamples = 0
    blinkTicks = 0
    spawnDelay = 0.0
    scorePulseTicks = 0
    ballPos = 0.0
    ballVelocity = 0.0
    ballRotation = 0.0
    propTilt = 0.0
    dropTicks = 0
    dropX = 0.0
    dropY = 0.0
    trailX = 0.0
    trailY = 0.0
    hitCount = 0
    missCount = 0
    shakeX = 0.0
    shakeY = 0.0
    shakeAmount = 0.0
    itemActive.fill(false)
    itemFadeTicks.fill(0)
    dirty = false
    ready = false
    flashTicks = 0
    idleTicks = 0
  }

  // Linear congruential generator, returns a value in [0, 1)
  fun nextRandom(): Double {
    // Int arithmetic wraps modulo 2^32. The mask reads the result as unsigned, from 0 to 2^32 - 1,
    // before it is divided by 2^32.
    seed = seed * 1664525 + 1013904223
    return (seed.toLong() and 0xffffffffL) / 4.294967296E09
  }

  companion object {
    @JvmField val STATE_NAMES = arrayOf("ready", "countdown", "playing", "paused", "won", "lost")
    /**
     * 72 ticks, which is 0.6 s.
     */
    @JvmField val PULSE_TICKS = floor(72.5).toInt()

    // Adds a rotated quad in frame pixels, at most 40 per batch.
    @JvmStatic
    fun addQuad(
        out: LandmarkBuffers,
        texIndex: Int,
        frame: Int,
        centerX: Double,
        centerY: Double,
        halfWidth: Double,
        halfHeight: Double,
        angle: Double,
        opacity: Double,
        texInfo: Array<SpreadRange?>,
        inp: FrameInput
    ) {
      // A quad whose half width or half height is 0.25 px or less is not added.
      if (out.count < 40 && halfWidth > 0.25 && halfHeight > 0.25) {
        val width = inp.width
        val height = inp.height
        val cos = Errors.wave(angle + 90)
        val sin = Errors.wave(angle)
        // Each quad takes 16 floats, 4 per corner in the order x, y, u, v. Bit 0 of the corner
        // index selects the right side and bit 1 the bottom.
        val base = out.count * 16
        val vertices = out.vertices
        for (corner in 0 until 4) {
          val right = corner and 1
          val dx = (if (right != 0) 1 else -1) * halfWidth
          val down = corner and 2
          val dy = (if (down != 0) 1 else -1) * halfHeight
          val offset = corner * 4 + base
          vertices[offset] = ((dx * cos + centerX - dy * sin) / width).toFloat()
          // Positions are divided by the frame size, and y is flipped so the top of the frame maps
          // to 1.
          vertices[offset + 1] = (1 - (dy * cos + (dx * sin + centerY)) / height).toFloat()
          vertices[offset + 2] = if (right != 0) 1.0f else 0.0f
          vertices[offset + 3] = if (down != 0) 1.0f else 0.0f
        }
        val info = texInfo[texIndex]!!
        // The mip level is log2 of texels per drawn pixel, clamped to 0..maxLod. For example, a
        // 512-wide texture drawn 128 px wide gives 4, which is level 2.
        val minification = max(info.width / (2.0 * halfWidth), info.height / (2.0 * halfHeight))
        val n = out.count
        out.textures[n] = texIndex
        out.frames[n] = frame
        out.alphas[n] = opacity.toFloat()
        out.worldSpace[n] = true
        out.lods[n] = min(max(0.0, ln(minification) / ln(2.0)), info.maxLod.toDouble()).toFloat()
        out.count++
      }
    }

    // Adds a copy of an already placed sprite, shifted along its own x axis and scaled about its center.
    @JvmStatic
    fun addSprite(
        out: LandmarkBuffers,
        texIndex: Int,
        frame: Int,
        index: Int,
        count: Int,
        spacing: Double,
        scale: Double,
        opacity: Double,
        placed: FloatArray,
        visible: BooleanArray,
        lod: FloatArray,
        alpha: FloatArray,
        texInfo: Array<SpreadRange?>
    ) {
      val n0 = out.count
      // The sprite is copied only when its texture is marked visible in the already placed set.
      if (n0 < 40 && visible[texIndex] && opacity > 0.0 && scale > 0.0) {
        val src = texIndex * 16
        val vertices = out.vertices
        val dst = n0 * 16
        // A u value of 1 at the first corner marks a horizontally mirrored sprite, so the row
        // shift is reversed.
        val mirrored = placed[src + 2] == 1.0f
        val x1 = placed[src + 4].toDouble()
        val x0 = placed[src].toDouble()
        val y1 = placed[src + 5].toDouble()
        val y0 = placed[src + 1].toDouble()
        val centerX = (x0 + x1 + placed[src + 8] + placed[src + 12]) / 4.0
        val centerY = (y0 + y1 + placed[src + 9] + placed[src + 13]) / 4.0
        // The shift is measured along the sprite's first edge, from corner 0 to corner 1, so rows
        // follow the sprite's rotation. With count 3 and spacing 1.15, index 0 shifts by -1.15
        // edges.
        val shift = (index - (count - 1) / 2.0) * spacing * (if (mirrored) -1 else 1)
        val targetX = (x1 - x0) * shift + centerX
        val targetY = shift * (y1 - y0) + centerY
        for (corner in 0 until 4) {
          val k = corner * 4
          val d = dst + k
          val s = k + src
          vertices[d] = Errors.affineMap(placed[s].toDouble(), centerX, scale, targetX).toFloat()
          vertices[d + 1] = Errors.affineMap(placed[s + 1].toDouble(), centerY, scale, targetY).toFloat()
          vertices[d + 2] = placed[s + 2]
          vertices[d + 3] = placed[s + 3]
        }
        val info = texInfo[texIndex]!!
        val n = out.count
        out.textures[n] = texIndex
        out.frames[n] = frame
        // The copy inherits the placed sprite's alpha, multiplied by opacity.
        out.alphas[n] = (alpha[texIndex] * opacity).toFloat()
        out.worldSpace[n] = false
        // Scaling up lowers the mip level: scale 2 is one level finer than the placed sprite.
        out.lods[n] = min(max(0.0, lod[texIndex] - ln(scale) / ln(2.0)), info.maxLod.toDouble()).toFloat()
        out.count++
      }
    }
  }
}
