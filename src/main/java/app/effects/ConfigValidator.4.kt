package app.effects

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

// The parse entry point of ConfigValidator, which checks a preset file's format, version and
// sections and builds a Preset2 from them. The helpers it calls are declared elsewhere.
internal object ConfigValidator {
  val PNG_SIGNATURE =
      byteArrayOf(
          0x89.toByte(),
          0x50,
          0x4E,
          0x47,
          0x0D,
          0x0A,
          0x1A,
          0x0A,
      )

  // Model keys only a grown model slot reads; an un-grown slot notes and ignores them.
  val modelKeys = listOf("springs", "clips", "idleClip", "material", "credits",
      "lossFade")

  val BIND_KEYS = listOf("bind", "bindOffsetCm")

  /**
   * Walks [root] against [config] and produces a [Preset2]. [hasLut] says whether the
   * file carries a `lut.png`; [layerFiles]/[stickerFiles]/[modelFiles]/[particleFiles]
   * name the optional artefact entries it really has. Everything is bounded by what
   * [config] names; invalid values are rejected, out-of-range numbers are clamped and noted.
   */
  fun parse(
      root: JSONObject,
      hasLut: Boolean,
      config: RenderConfig,
      layerFiles: Set<String>,
      stickerFiles: Set<String>,
      modelFiles: Set<String>,
      particleFiles: Set<String>,
  ): Preset2 {
    val lutSources = config.lutSources
    val format = root.opt("format")
    if (format != config.format) {
      throwGfxException(
          "E_FORMAT",
          "format must be \"${config.format}\", got ${JSONObject.wrap(format)}",
      )
    }
    val versionValue = root.opt("formatVersion")
    val version = (versionValue as? Number)?.toDouble()
        ?: throwGfxException("E_VERSION", "formatVersion must be an integer")
    // A Number such as 3.0 passes as 3, but 3.5 fails; infinity needs its own test because
    // floor(infinity) equals infinity, and a string "3" already failed above.
    if (version.isNaN() || version.isInfinite() || version != floor(version)) {
      throwGfxException("E_VERSION", "formatVersion must be an integer")
    }
    // The supported versions are compared as integers, so formatVersion 4.0 matches an entry of 4.
    if (config.versions.none { it.toInt().toDouble() == version }) {
      throwGfxException(
          "E_VERSION",
          "formatVersion $versionValue is not supported by this reader " +
              "(supports ${config.versions.joinToString(", ")})",
      )
    }
    // Each newer format version carries every feature of the older ones, so each flag
    // below also holds for every version a later flag stands for.
    val physics = version.toInt() == config.modelPhysics.version
    val ccm = version.toInt() == config.tracking.version || physics
    val gaming = version.toInt() == config.gameSpec.version || ccm
    val recordingSpec = config.renderSpec().recording
    val recording = (recordingSpec != null && version.toInt() == recordingSpec.version) || gaming
    val picking = version.toInt() == config.pickers.version || recording
    val recorded = version.toInt() == config.renderSpec().version || picking
    // Trigger events; a tracking-aware reader adds the tracking events.
    val readTag =
        if (ccm) config.faceMask.events + config.tracking.events
        else config.faceMask.events
    val withPostFx = version.toInt() == config.postFxDefaults.version || recorded
    val strict = version.toInt() == config.colorSpec.version || withPostFx
    val animated = version.toInt() == config.animParams.version || strict
    val grades = version.toInt() == config.lookParams.version || animated
    val tracked = version.toInt() == config.triggerSpec.version || grades
    val modeled = version.toInt() == config.faceMask.version || tracked
    // Models and the occluder are read from their own version on, or earlier when the
    // file actually carries them.
    val masked =
        version.toInt() == config.faceMask.version ||
            (tracked && (root.has("models") || root.has("occluder")))
    val beta = version.toInt() == config.betaVersion || modeled
    val fallback = version.toInt() == config.fallbackVersion || beta
    val composed = version.toInt() == config.legacyVersion || fallback
    // beta is tested first, so a version that sets both beta and fallback gets toneChoices.
    val tone =
        if (beta) config.toneChoices
        else if (fallback) config.toneFallback
        else config.toneDefault
    val reshape =
        if (composed) config.reshapeChoices
        else config.reshapeDefault
    val notes = ArrayList<String>()
    // A missing id or name becomes an empty string; author and minEngine are read but not kept.
    val id = readString(root, "id", 120) ?: ""
    val name = readString(root, "name", 120) ?: ""
    readString(root, "author", 120)
    readString(root, "minEngine", 32)
    val tones = parseDefaults(config, notes, root, strict, "tone", tone)
    val reshapes = parseDefaults(config, notes, root, strict, "reshape", reshape)
    val regions = parseDefaults(config, notes, root, strict, "region", config.regionChoices)
    val regionObject = readObject(root, "region")
    // LinkedHashMap keeps the order of config.regions, and every configured zone gets an entry,
    // read from the file or defaulted.
    val regionWeights =
        LinkedHashMap<String, DoubleArray>().apply {
          for (zone in config.regions) {
            // File weights are read only when the file names the zone and the zone is either
            // disabled or the reader is strict. Otherwise the file's values are ignored without a
            // note.
            val weights =
                if (regionObject.has(zone.label) && (!zone.enabled || strict)) {
                  val entry = regionObject.opt(zone.label)
                  if (entry !is JSONArray || entry.length() != 3) {
                    throwGfxException(
                        "E_VALUE",
                        "region.${zone.label} must be an array of 3 numbers",
                    )
                  }
                  DoubleArray(3) { index ->
                    val value = parseFiniteNumber(entry.opt(index), "region.${zone.label}[$index]")
                    // Lower bound zone.score, upper bound zone.confidence: with bounds 0 and 1, a
                    // value of 1.4 becomes 1.0 and is noted.
                    val clamped = min(zone.confidence, max(zone.score, value))
                    if (clamped != value) {
                      notes += "region.${zone.label}[$index]=$value was clamped to $clamped"
                    }
                    clamped
                  }
                } else {
                  // copyOf keeps the preset's weights from sharing storage with the config's
                  // arrays.
                  zone.weights.copyOf()
                }
            put(zone.label, weights)
          }
        }
    val lutObject =
        root.opt("lut").takeUnless { it == null || it == JSONObject.NULL } as? JSONObject
            ?: if (root.opt("lut") != null && root.opt("lut") != JSONObject.NULL) {
              throwGfxException("E_LUT", "lut must be an object")
            } else JSONObject().put("source", "none")
    val source =
        when (val sourceValue = lutObject.opt("source")) {
          // A missing or null source becomes "none", which must still appear in lutSources, or
          // every file without a lut fails at the check below.
          null, JSONObject.NULL -> "none"
          is String -> sourceValue
          else ->
              throwGfxException(
                  "E_LUT",
                  "lut.source must be one of ${lutSources.joinToString(", ")}",
              )
        }
    if (source !in lutSources) {
      throwGfxException(
          "E_LUT",
          "lut.source must be one of ${lutSources.joinToString(", ")}",
      )
    }
    // Together with the next check this makes "embedded" hold exactly when the file carries
    // lut.png; a mismatch either way is rejected.
    if (source == "embedded" && !hasLut) {
      throwGfxException(
          "E_LUT",
          "lut.source is \"embedded\" but the file has no lut.png",
      )
    }
    if (source != "embedded" && hasLut) {
      throwGfxException(
          "E_LUT",
          "the file carries lut.png but lut.source is \"$source\" " +
              "(ambiguous \u2014 refusing to guess)",
      )
    }
    val builtin =
        if (source == "builtin") {
          val builtinName = lutObject.opt("name")
          if (builtinName !is String || builtinName !in config.builtinLuts) {
            throwGfxException(
                "E_LUT",
                "lut.name ${JSONObject.wrap(builtinName)} is not a built-in LUT " +
                    "(${config.builtinLuts.joinToString(", ")})",
            )
          }
          builtinName
        } else {
          ""
        }
    // Layers are read only at these versions; at any other version the "layers" key is skipped
    // without a note.
    val layers: ArrayList<BlendLayer> =
        if (version.toInt() == config.layerParams.version ||
            version.toInt() == config.stickerParams.version ||
            composed
        ) {
          val canon = config.layerParams
          val layerValue = root.opt("layers")
          val layersArray =
              when {
                layerValue == null || layerValue == JSONObject.NULL -> JSONArray()
                layerValue is JSONArray -> layerValue
                else -> throwGfxException("E_LAYER", "layers must be an array")
              }
          // The count is checked before any entry is read, so an oversized array fails fast.
          if (layersArray.length() > canon.maxCount) {
            throwGfxException(
                "E_LAYER",
                "${layersArray.length()} layers, at most ${canon.maxCount} allowed",
            )
          }
          val usedFiles = HashSet<Any>()
          ArrayList<BlendLayer>(layersArray.length()).also { list ->
            for (index in 0 until layersArray.length()) {
              val entry = layersArray.opt(index) as? JSONObject
                  ?: throwGfxException("E_LAYER", "layers[$index] must be an object")
              val typeValue = entry.opt("type")
              // An absent type defaults to "texture", which still has to be in canon.types.
              val type =
                  if (typeValue == null || typeValue == JSONObject.NULL) {
                    "texture"
                  } else {
                    typeValue as? String
                        ?: throwGfxException(
                            "E_LAYER",
                            "layers[$index].type ${JSONObject.wrap(typeValue)} is not supported " +
                                "(${canon.types.joinToString(", ")})",
                        )
                  }
              if (type !in canon.types) {
                throwGfxException(
                    "E_LAYER",
                    "layers[$index].type \"$type\" is not supported " +
                        "(${canon.types.joinToString(", ")})",
                )
              }
              val file = entry.opt("file")
              // Checks run in order: allowed name, then duplicate, then present in the file. A
              // file named twice is reported as a duplicate before its absence is.
              if (file !is String || file !in canon.files) {
                throwGfxException(
                    "E_LAYER",
                    "layers[$index].file must be one of ${canon.files.joinToString(", ")}",
                )
              }
              if (!usedFiles.add(file)) {
                throwGfxException("E_LAYER", "layers[$index].file \"$file\" is used twice")
              }
              if (file !in layerFiles) {
                throwGfxException("E_LAYER", "layers[$index].file \"$file\" is not in the file")
              }
              val blendValue = entry.opt("blend")
              val blend =
                  if (blendValue == null || blendValue == JSONObject.NULL) {
                    canon.defaultBlend
                  } else {
                    blendValue as? String
                        ?: throwGfxException(
                            "E_LAYER",
                            "layers[$index].blend " +
                                "${JSONObject.wrap(blendValue)} must be one of " +
                                canon.blends.joinToString(", "),
                        )
                  }
              if (blend !in canon.blends) {
                throwGfxException(
                    "E_LAYER",
                    "layers[$index].blend \"$blend\" must be one of " +
                        canon.blends.joinToString(", "),
                )
              }
              val opacity =
                  if (entry.has("opacity")) {
                    val raw = parseFiniteNumber(entry.opt("opacity"), "layers[$index].opacity")
                    // With limits [0, 1], an opacity of 1.5 becomes 1.0 and is noted; an absent
                    // opacity takes canon.defaultOpacity without a note.
                    val clamped = min(canon.maxOpacity, max(canon.minOpacity, raw))
                    if (clamped != raw) {
                      notes +=
                          "layers[$index].opacity=$raw is outside " +
                              "[${canon.minOpacity}, ${canon.maxOpacity}] and was clamped to " +
                              clamped
                    }
                    clamped
                  } else {
                    canon.defaultOpacity
                  }
              list +=
                  BlendLayer(
                      type,
                      file as String,
                      blend,
                      opacity,
                      parseLayerBinding(
                          config,
                          tracked, readTag, notes, entry.opt("trigger"),
                          "layers[$index].trigger",
                      ),
                  )
            }
          }
        } else {
          ArrayList()
        }
    val stickers: ArrayList<StickerSpec> =
        if (version.toInt() == config.stickerParams.version || composed) {
          val canon = config.stickerParams
          val stickerValue = root.opt("stickers")
          val stickersArray =
              when {
                stickerValue == null || stickerValue == JSONObject.NULL -> JSONArray()
                stickerValue is JSONArray -> stickerValue
                else -> throwGfxException("E_STICKER", "stickers must be an array")
              }
          if (stickersArray.length() > canon.maxStickers) {
            throwGfxException(
                "E_STICKER",
                "${stickersArray.length()} stickers, at most ${canon.maxStickers} allowed",
            )
          }
          val usedFiles = HashSet<Any>()
          ArrayList<StickerSpec>(stickersArray.length()).also { list ->
            for (index in 0 until stickersArray.length()) {
              val entry = stickersArray.opt(index) as? JSONObject
                  ?: throwGfxException("E_STICKER", "stickers[$index] must be an object")
              val file = entry.opt("file")
              if (file !is String || file !in canon.files) {
                throwGfxException(
                    "E_STICKER",
                    "stickers[$index].file must be one of ${canon.files.joinToString(", ")}",
                )
              }
              if (!usedFiles.add(file)) {
                throwGfxException("E_STICKER", "stickers[$index].file \"$file\" is used twice")
              }
              if (file !in stickerFiles) {
                throwGfxException(
                    "E_STICKER",
                    "stickers[$index].file \"$file\" is not in the file",
                )
              }
              val anchorValue = entry.opt("anchor")
              // Only a strict reader admits the anchorSet names, so isApt below can hold only when
              // strict or when canon.anchors already lists that name.
              val sstAnchors =
                  if (strict) {
                    canon.anchors + config.anchorSet.names
                  } else {
                    canon.anchors
                  }
              val anchor =
                  if (anchorValue == null || anchorValue == JSONObject.NULL) {
                    "face"
                  } else {
                    anchorValue as? String
                        ?: throwGfxException(
                            "E_STICKER",
                            "stickers[$index].anchor " +
                                "${JSONObject.wrap(anchorValue)} must be one of " +
                                sstAnchors.joinToString(", "),
                        )
                  }
              if (anchor !in sstAnchors) {
                throwGfxException(
                    "E_STICKER",
                    "stickers[$index].anchor \"$anchor\" must be one of " +
                        sstAnchors.joinToString(", "),
                )
              }
              val isScreen = anchor == "screen"
              val isApt = anchor in config.anchorSet.names
              var landmarks = canon.indices.copyOf()
              val landmarksValue = entry.opt("landmarks")
              // Landmarks are tied to face anchors; an anchorSet anchor rejects them even if the
              // values are valid.
              if (isApt && (landmarksValue != null && landmarksValue != JSONObject.NULL)) {
                throwGfxException(
                    "E_STICKER",
                    "stickers[$index].landmarks is not allowed with anchor $anchor",
                )
              }
              if (landmarksValue != null && landmarksValue != JSONObject.NULL) {
                if (landmarksValue !is JSONArray || landmarksValue.length() != 3) {
                  throwGfxException(
                      "E_STICKER",
                      "stickers[$index].landmarks must be an array of 3 landmark indices",
                  )
                }
                landmarks =
                    IntArray(3) { lm ->
                      val value = landmarksValue.opt(lm)
                      val number = value as? Number
                      // An index must be a whole number in [0, maxLandmark); with maxLandmark 10,
                      // 2.0 is read as 2, and both 10 and -1 fail.
                      if (number == null ||
                          number.toDouble() != floor(number.toDouble()) ||
                          number.toDouble() < 0.0 ||
                          number.toDouble() >= canon.maxLandmark
                      ) {
                        throwGfxException(
                            "E_STICKER",
                            "stickers[$index].landmarks[$lm] must be an integer " +
                                "0..${canon.maxLandmark - 1}",
                        )
                      }
                      number.toInt()
                    }
              }
              // Limits follow the anchor kind: screen, anchorSet, or face. The "center" values are
              // clamped into the limits chosen here.
              val centerLimits =
                  when {
                    isScreen -> canon.offsets
                    isApt -> config.anchorSet.offsets
                    else -> canon.levels
                  }
              val rotationLimits =
                  when {
                    isScreen -> canon.steps
                    isApt -> config.anchorSet.steps
                    else -> canon.paths
                  }
              var rotation = rotationLimits.copyOf()
              // The "center" key fills rotation, "rotation" fills spread, and "opacity" fills
              // lead.
              val rotationValue = entry.opt("center")
              if (rotationValue != null && rotationValue != JSONObject.NULL) {
                if (rotationValue !is JSONArray || rotationValue.length() != 2) {
                  throwGfxException(
                      "E_STICKER",
                      "stickers[$index].center must be an array of 2 numbers",
                  )
                }
                rotation =
                    DoubleArray(2) { component ->
                      clampToPairRange(
                          notes,
                          parseFiniteNumber(
                              rotationValue.opt(component),
                              "stickers[$index].center[$component]",
                          ),
                          (centerLimits),
                          "stickers[$index].center[$component]",
                      )
                    }
              }
              // Both the default width and its clamp range depend on the anchor kind.
              var defaultWidth =
                  if (isScreen) canon.screenWidth else if (isApt) config.anchorSet.spacing else canon.width
              if (entry.has("width")) {
                defaultWidth =
                    clampToPairRange(
                        notes,
                        parseFiniteNumber(entry.opt("width"), "stickers[$index].width"),
                        (if (isScreen) canon.scales else if (isApt) config.anchorSet.scales else canon.curves),
                        "stickers[$index].width",
                    )
              }
              var spread = canon.spacing
              if (entry.has("rotation")) {
                spread =
                    clampToPairRange(
                        notes,
                        parseFiniteNumber(entry.opt("rotation"), "stickers[$index].rotation"),
                        (canon.rotations),
                        "stickers[$index].rotation",
                    )
              }
              var lead = canon.opacity
              if (entry.has("opacity")) {
                lead =
                    clampToPairRange(
                        notes,
                        parseFiniteNumber(entry.opt("opacity"), "stickers[$index].opacity"),
                        (canon.colors),
                        "stickers[$index].opacity",
                    )
              }
              val textValue = entry.opt("text")
              if (textValue != null && textValue != JSONObject.NULL && textValue !is JSONObject) {
                throwGfxException("E_STICKER", "stickers[$index].text must be an object")
              }
              // Below the grades version, "sheet" is skipped without a note and timing stays null.
              val timing =
                  if (grades) parseStickerTiming(
                      config,
                      notes,
                      entry.opt("sheet"), "stickers[$index].sheet",
                  )
                  else null
              // A sheet-driven sticker widens the trigger choices unless its timing is fixed.
              val stickerTriggers =
                  if (timing != null && !timing.fixed) config.faceMask.actions + config.lookParams.pool
                  else config.faceMask.actions
              val blend = readChoice(entry, strict, index, "blend", config.anchorSet.blends, config.anchorSet.defaultBlend)
              val clip = readChoice(entry, strict, index, "clip", config.anchorSet.clips, config.anchorSet.defaultClip)
              // Any clip other than "none" needs an anchorSet anchor.
              if (clip != "none" && !isApt) {
                throwGfxException(
                    "E_STICKER",
                    "stickers[$index].clip \"$clip\" needs an iris anchor " +
                        "(irisLeft / irisRight), not $anchor",
                )
              }
              list +=
                  StickerSpec(
                      file as String,
                      anchor,
                      landmarks,
                      rotation,
                      defaultWidth,
                      spread,
                      lead,
                      parseBinding(
                          config, tracked, readTag, notes, entry.opt("trigger"),
                          "stickers[$index].trigger", "E_STICKER", stickerTriggers,
                      ),
                      timing,
                      blend,
                      clip,
                  )
            }
          }
        } else {
          ArrayList()
        }
    // These keep the config defaults whenever masked is false.
    var occlusionOn = config.faceMask.enabled
    var headScale = config.faceMask.threshold
    val models: List<ModelAnchor>? =
        if (masked) {
          val canon = config.faceMask
          val modelValue = root.opt("models")
          val modelsArray =
              when {
                modelValue == null || modelValue == JSONObject.NULL -> JSONArray()
                modelValue is JSONArray -> modelValue
                else -> throwGfxException("E_MODEL", "models must be an array")
              }
          if (modelsArray.length() > canon.maxModels) {
            throwGfxException(
                "E_MODEL",
                "${modelsArray.length()} models, at most ${canon.maxModels} allowed",
            )
          }
          val usedFiles = HashSet<Any>()
          ArrayList<ModelAnchor>(modelsArray.length()).also { list ->
            for (index in 0 until modelsArray.length()) {
              val entry = modelsArray.opt(index) as? JSONObject
                  ?: throwGfxException("E_MODEL", "models[$index] must be an object")
              val file = entry.opt("file")
              if (file !is String || file !in canon.files) {
                throwGfxException(
                    "E_MODEL",
                    "models[$index].file must be one of ${canon.files.joinToString(", ")}",
                )
              }
              if (!usedFiles.add(file)) {
                throwGfxException("E_MODEL", "models[$index].file \"$file\" is used twice")
              }
              if (file !in modelFiles) {
                throwGfxException("E_MODEL", "models[$index].file \"$file\" is not in the file")
              }
              val anchor =
                  optionalChoice(
                      entry.opt("anchor"), canon.anchors, canon.anchors[0],
                      "models[$index].anchor",
                  )
              val offset =
                  clampToRangeList(
                      notes, entry.opt("offset"), canon.offsetMin, canon.offsetMax,
                      "models[$index].offset",
                  )
              val rotation =
                  clampToRangeList(
                      notes, entry.opt("rotation"), canon.rotationMin, canon.rotationMax,
                      "models[$index].rotation",
                  )
              // A JSON-null scale keeps the default, as an absent one does.
              var scale = canon.scaleDefault
              entry.opt("scale").takeIf { it != null && it != JSONObject.NULL }?.let {
                scale = clampToRange(
                    notes, requireFiniteNumber(it, "models[$index].scale"), canon.scaleRange,
                    "models[$index].scale",
                )
              }
              val triggerValue = entry.opt("trigger")
              val trigger =
                  when {
                    // A missing trigger becomes an empty object, so event and action fall back to
                    // their defaults.
                    triggerValue == null || triggerValue == JSONObject.NULL -> JSONObject()
                    triggerValue is JSONObject -> triggerValue
                    else -> throwGfxException("E_MODEL", "models[$index].trigger must be an object")
                  }
              val event =
                  optionalChoice(
                      trigger.opt("event"), readTag, canon.defaultEvent,
                      "models[$index].trigger.event",
                  )
              val action =
                  optionalChoice(
                      trigger.opt("action"),
                      if (picking) canon.actions + config.pickers.pool else canon.actions,
                      canon.defaultAction, "models[$index].trigger.action",
                  )
              val animationValue = entry.opt("animation")
              var animClip: String? = null
              // Without an animation block, animClip stays null and loop stays true; a block with
              // no loop also loops.
              var animLoop = true
              if (animationValue != null && animationValue != JSONObject.NULL) {
                if (animationValue !is JSONObject) {
                  throwGfxException("E_MODEL", "models[$index].animation must be an object")
                }
                val clipValue = animationValue.opt("clip")
                val loopValue = animationValue.opt("loop")
                if (clipValue != null && clipValue != JSONObject.NULL && clipValue !is String) {
                  throwGfxException("E_MODEL", "models[$index].animation.clip must be a string")
                }
                if (loopValue != null && loopValue != JSONObject.NULL && loopValue !is Boolean) {
                  throwGfxException(
                      "E_MODEL", "models[$index].animation.loop must be true or false",
                  )
                }
                val requestedClip = (clipValue as? String).orEmpty()
                animClip = ClipNames.resolve(canon.clipNames, requestedClip)
                animLoop = (loopValue as? Boolean) ?: true
              }
              val slot =
                  ModelAnchor(
                      file, anchor, offset, rotation, scale, event, action, animClip, animLoop,
                  )
              // Physics rules are passed only at the physics version; below it parseModel receives
              // null.
              if (picking) {
                // A grown model slot is read further by parseModel; the geometry above is shared.
                list +=
                    parseModel(
                        entry, trigger, slot, index, config.pickers, notes, ClampNotes(notes), ModelRules,
                        if (physics) config.modelPhysics else null,
                    )
              } else {
                // An un-grown slot notes and ignores the keys only a grown slot reads.
                val populated = modelKeys + BIND_KEYS
                // Each grown-only key that is present, including the bind keys, gets its own note.
                populated.forEach { luma ->
                  if (entry.has(luma)) {
                    notes += "models[$index].$luma is not a known parameter and was ignored"
                  }
                }
                list += slot
              }
            }
          }
        } else {
          null
        }
    if (masked) {
      // The occluder is read in place: an absent block keeps the defaults, explicit
      // values are validated and clamped.
      val occluderValue = root.opt("occluder")
      val occluder =
          when (occluderValue) {
            null, JSONObject.NULL -> JSONObject()
            is JSONObject -> occluderValue
            else -> throwGfxException("E_MODEL", "occluder must be an object")
          }
      // The enabled type is checked before headScale is read, so a bad enabled value fails first.
      val enabledValue = occluder.opt("enabled")
      if (enabledValue != null && enabledValue != JSONObject.NULL && enabledValue !is Boolean) {
        throwGfxException("E_MODEL", "occluder.enabled must be true or false")
      }
      val headScaleValue = occluder.opt("headScale")
      if (headScaleValue != null && headScaleValue != JSONObject.NULL) {
        headScale = clampToRange(
            notes, requireFiniteNumber(headScaleValue, "occluder.headScale"),
            config.faceMask.headScaleRange, "occluder.headScale",
        )
      }
      // An absent or null enabled falls back to the config default and does not keep a previous
      // value.
      occlusionOn = (enabledValue as? Boolean) ?: config.faceMask.enabled
    }
    val particles =
        if (animated) {
          parseParticles(root.opt("particles"), config.animParams, particleFiles, notes, ModelContext(config, tracked, readTag, notes))
        } else {
          emptyList()
        }
    if (!withPostFx && root.has("postFx")) {
      notes += "postFx is not a known parameter and was ignored"
    }
    val (fieldLists, fieldScales) =
        if (withPostFx) {
          parsePostFx(root.opt("postFx"), config.postFxDefaults, notes)
        } else {
          defaultPostFx(config.postFxDefaults)
        }
    // Parameter sets a reader without them does not know are noted and ignored; a reader
    // that knows them validates them against the render spec.
    val grown = HashMap<String, NormalizeFinite>()
    // Both keys are always filled, so the getValue calls in the return never throw.
    for (grade in listOf("stylize", "screenFx")) {
      if (!recorded && root.has(grade)) {
        notes += "$grade is not a known parameter and was ignored"
      }
      val params =
          if (recorded) {
            applyOverrides((root.opt(grade)), (config.renderSpec()), grade, notes, recording)
          } else {
            (collectParams((config.renderSpec()), grade))
          }
      grown[grade] = params
    }
    // The minigame block is read only by a reader that knows it; others note and ignore it.
    if (!gaming && root.has("game")) {
      notes += "game is not a known parameter and was ignored"
    }
    // An explicit "game": null gives no game and no note; the has() guard keeps root["game"] from
    // throwing.
    val game = if (gaming && root.has("game") && !root.isNull("game")) {
      // The game block is given the parsed stickers, so it must stay after sticker parsing.
      parseGameConfig(root["game"], config, stickers, notes)
    } else {
      null
    }
    // Tracking declarations are read only by a tracking-aware reader; others note and
    // ignore them.
    for (grade in listOf("tracking", "mood")) {
      if (!ccm && root.has(grade)) {
        notes += "$grade is not a known parameter and was ignored"
      }
    }
    val trackingBlock = root.opt("tracking")
    val moodBlock = root.opt("mood")
    // An absent or null block yields null even for a tracking-aware reader.
    val declaredTracking =
      if (ccm && trackingBlock != null && trackingBlock != JSONObject.NULL)
        parseTrackingNeeds(trackingBlock, config.tracking, notes)
      else null
    val declaredMood =
      if (ccm && moodBlock != null && moodBlock != JSONObject.NULL)
        parseMood(moodBlock, config.tracking, notes)
      else null
    return Preset2(
      id,
      name,
      tones,
      reshapes,
      regions,
      regionWeights,
      source,
      builtin,
      notes,
      version.toInt(),
      layers,
      stickers,
      models,
      occlusionOn,
      headScale,
      particles,
      fieldLists,
      fieldScales,
      grown.getValue("stylize"),
      grown.getValue("screenFx"),
      game,
      declaredTracking,
      declaredMood,
    )
  }
}
