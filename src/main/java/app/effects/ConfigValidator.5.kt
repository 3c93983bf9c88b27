package app.effects

import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap
import java.util.HashSet
import org.json.JSONObject

object ConfigValidator {
    /**
     * Builds a new ModelAnchor from the anchor's fields plus the parsed model sections. Any
     * configError aborts the whole model, while unknown keys only add to warnings. Clips are
     * parsed before idleClip and the playClip trigger because both are checked against them.
     */
    fun parseModel(
        obj: JSONObject, trigger: JSONObject, anchor: ModelAnchor, idx: Int,
        s: SceneSettings, warnings: ArrayList<String>, clampVal: ClampFunction,
        parseVec3: ReaderFunction, texture: TextureEffectConfig?,
    ): ModelAnchor {
        // Springs.
        val springsArr = asJsonArray(obj.opt("springs"), "models[$idx].springs")
        // The number of spring chains is capped by s.substeps, and going over fails the model
        // rather than truncating the list.
        if (springsArr.length() > s.substeps) configError("E_MODEL", "models[$idx].springs has ${springsArr.length()} chains, at most ${s.substeps} allowed")
        val springs = ArrayList<SpringChain>(springsArr.length())
        for (k in 0 until springsArr.length()) {
            val path = "models[$idx].springs[$k]"
            val sp = springsArr.opt(k) as? JSONObject ?: configError("E_MODEL", "$path must be an object")
            // The result is asserted non-null, so a null here throws. tipJoint below may stay
            // null.
            val root = resolvePath(s, sp.opt("rootJoint"), "$path.rootJoint", true)!!
            val tip = resolvePath(s, sp.opt("tipJoint"), "$path.tipJoint", false)
            springs += SpringChain(
                root, tip,
                readNumber(parseVec3, clampVal, sp.opt("stiffness"), s.stiffnessRange, s.stiffnessDefault, "$path.stiffness", false),
                readNumber(parseVec3, clampVal, sp.opt("damping"), s.dampingRange, s.dampingDefault, "$path.damping", false),
                readMappedVec3(clampVal, parseVec3, sp.opt("gravity"), s.gravityRange, s.gravityDefault, "$path.gravity"),
                readNumber(parseVec3, clampVal, sp.opt("radius"), s.radiusRange, s.radiusDefault, "$path.radius", false),
                readNumber(parseVec3, clampVal, sp.opt("maxAngleDeg"), s.maxAngleRange, s.maxAngleDefault, "$path.maxAngleDeg", false),
            )
            // Keys are sorted so warnings come out in a stable order whatever the JSONObject
            // iteration order is.
            for (key in sp.keys().asSequence().sorted())
                if (key !in (setOf("rootJoint", "tipJoint") + SceneSettings.PHYSICS_KEYS))
                    warnings += "$path.$key is not a known parameter and was ignored"
        }

        // Clips: their names, and whether each one loops.
        val clipsArr = asJsonArray(obj.opt("clips"), "models[$idx].clips")
        if (clipsArr.length() > s.layerCount)
            configError("E_MODEL", "models[$idx].clips has ${clipsArr.length()} entries, at most ${s.layerCount} allowed")
        val clips = ArrayList<NamedFlag>(clipsArr.length())
        val seen = HashSet<String>()
        for (k in 0 until clipsArr.length()) {
            val path = "models[$idx].clips[$k]"
            val clip = clipsArr.opt(k) as? JSONObject ?: configError("E_MODEL", "$path must be an object")
            val name = resolvePath(s, clip.opt("name"), "$path.name", true)!!
            // HashSet.add returns false for a name already seen, so the second clip with that name
            // is rejected.
            if (!seen.add(name)) configError("E_MODEL", "$path.name \"$name\" is listed twice")
            val loopOpt = clip.opt("loop")
            // An absent loop means false. A non-Boolean such as the string "true" is rejected.
            if (!isAbsent(loopOpt) && loopOpt !is Boolean) configError("E_MODEL", "$path.loop must be true or false")
            clips += NamedFlag(name, loopOpt as? Boolean ?: false)
        }

        // Idle clip: has to be one of the clips and loop. It replaces `animation`.
        val idleClip = resolvePath(s, obj.opt("idleClip"), "models[$idx].idleClip", false)
        var anchorAnim = anchor.animation
        if (idleClip != null) {
            // The null result of firstOrNull also fails this check, so an unknown name and a
            // non-looping clip give the same error.
            if (clips.firstOrNull { it.name == idleClip }?.flag != true)
                configError("E_MODEL", "models[$idx].idleClip \"$idleClip\" must be a clips entry with loop true")
            if (anchorAnim != null) {
                warnings += "models[$idx].animation is ignored (idleClip is set)"
                anchorAnim = null
            }
        }

        // The clip of a playClip trigger has to be one of the model's clips.
        var playClip: String? = null
        var crossfade = 0.0
        // For any other action, trigger.clip and trigger.crossfadeMs are not read and crossfade
        // stays 0.0.
        if (anchor.action == "playClip") {
            playClip = resolvePath(s, trigger.opt("clip"), "models[$idx].trigger.clip", true)!!
            if (clips.none { it.name == playClip })
                configError("E_MODEL", "models[$idx].trigger.clip \"$playClip\" is not in models[$idx].clips")
            crossfade = readNumber(parseVec3, clampVal, trigger.opt("crossfadeMs"), s.crossfadeRange, s.crossfadeDefault, "models[$idx].trigger.crossfadeMs", false)
        }

        // Material. The matcap fields are only read when there is a texture entry.
        var material = s.toRenderState()
        // configError never returns, so once the check passes the cast to JSONObject? cannot fail.
        val matObj = if (isAbsent(obj.opt("material"))) null else obj.opt("material").also {
            if (it !is JSONObject) configError("E_MODEL", "models[$idx].material must be an object")
        } as JSONObject?
        if (matObj != null) {
            val mp = "models[$idx].material"
            val shading = if (isAbsent(matObj.opt("shading"))) s.defaultShading else {
                val v = matObj.opt("shading")
                if (v !is String || v !in s.shadingModes) configError("E_MODEL", "$mp.shading ${JSONObject.wrap(v)} must be one of ${s.shadingModes.joinToString(", ")}")
                v as String
            }
            material = MaterialParams(
                shading = shading,
                toonSteps = readNumber(parseVec3, clampVal, matObj.opt("toonSteps"), s.toonStepsRange, s.toonStepsDefault.toDouble(), "$mp.toonSteps", true).toInt(),
                rimColor = readMappedVec3(clampVal, parseVec3, matObj.opt("rimColor"), s.rimColorRange, s.rimColorDefault, "$mp.rimColor"),
                rimPower = readNumber(parseVec3, clampVal, matObj.opt("rimPower"), s.rimPowerRange, s.rimPowerDefault, "$mp.rimPower", false),
                rimAmount = readNumber(parseVec3, clampVal, matObj.opt("rimAmount"), s.rimAmountRange, s.rimAmountDefault, "$mp.rimAmount", false),
                emissive = readMappedVec3(clampVal, parseVec3, matObj.opt("emissive"), s.emissiveRange, s.emissiveDefault, "$mp.emissive"),
                emissiveStrength = readNumber(parseVec3, clampVal, matObj.opt("emissiveStrength"), s.emissiveStrengthRange, s.emissiveStrengthDefault, "$mp.emissiveStrength", false),
                sceneLight = readNumber(parseVec3, clampVal, matObj.opt("sceneLight"), s.sceneLightRange, s.sceneLightDefault, "$mp.sceneLight", false),
                matcap = if (texture == null) -1
                else readNumber(parseVec3, clampVal, matObj.opt("matcap"), texture.matcapRange, texture.matcapDefault, "$mp.matcap", true).toInt(),
                matcapAmount = if (texture == null) 0.0
                else readNumber(parseVec3, clampVal, matObj.opt("matcapAmount"), texture.matcapAmountRange, texture.matcapAmountDefault, "$mp.matcapAmount", false),
            )
            // Without a texture, matcap and matcapAmount count as unknown keys and only produce
            // warnings.
            val knownKeys = if (texture == null) SceneSettings.MATERIAL_KEYS else SceneSettings.MATERIAL_KEYS + TextureEffectConfig.MATCAP_KEYS
            for (key in matObj.keys().asSequence().sorted())
                if (key !in knownKeys)
                    warnings += "$mp.$key is not a known parameter and was ignored"
        }

        // Binding parameters only apply with a texture entry; otherwise they are reported as unknown.
        val bind: String
        val bindOffset: Double
        if (texture != null) {
            bind = if (isAbsent(obj.opt("bind"))) texture.defaultBind else {
                val v = obj.opt("bind")
                if (v !is String || v !in texture.bindModes)
                    configError("E_MODEL", "models[$idx].bind ${JSONObject.wrap(v)} must be one of ${texture.bindModes.joinToString(", ")}")
                v as String
            }
            bindOffset = readNumber(parseVec3, clampVal, obj.opt("bindOffsetCm"), texture.bindOffsetRange, texture.bindOffsetDefault, "models[$idx].bindOffsetCm", false)
        } else {
            // Without a texture, bind keys are only warned about. The values are fixed at rigid
            // and 0.0 whatever the entry says.
            for (key in BIND_KEYS) if (obj.has(key))
                warnings += "models[$idx].$key is not a known parameter and was ignored"
            bind = "rigid"
            bindOffset = 0.0
        }

        val lossFadeOpt = obj.opt("lossFade")
        if (!isAbsent(lossFadeOpt) && lossFadeOpt !is Boolean)
            configError("E_MODEL", "models[$idx].lossFade must be true or false")
        // An absent lossFade takes s.enabled, while any non-Boolean was rejected above.
        val lossFade = if (isAbsent(lossFadeOpt)) s.enabled else lossFadeOpt as Boolean

        val credits = if (isAbsent(obj.opt("credits"))) null else {
            // Every known credits field is stored; a missing one as "".
            val o = obj.opt("credits")
            if (o !is JSONObject) configError("E_MODEL", "models[$idx].credits must be an object")
            val path = "models[$idx].credits"
            val licence = "licence"
            val values = HashMap<String, String>()
            // The credits field names come from s.events. licence must be present and non-empty,
            // and any other missing field is stored as "".
            for (e in s.events) {
                val v = o.opt(e)
                if (isAbsent(v)) {
                    if (e == licence) configError("E_MODEL", "$path.$licence is required")
                    values[e] = ""
                } else {
                    if (v !is String) configError("E_MODEL", "$path.$e must be a string")
                    if (e == licence && v.isEmpty()) configError("E_MODEL", "$path.$licence is required")
                    values[e] = K7.x_2.I(s.creditsFilter, v)
                }
            }
            for (key in o.keys().asSequence().sorted())
                if (key !in s.events)
                    warnings += "$path.$key is not a known parameter and was ignored"
            // getValue throws if s.events does not contain author, source and licence.
            Credits(values.getValue("author"), values.getValue("source"), values.getValue("licence"))
        }
        // Arrays.equals compares the vector contents, because == on arrays would compare identity.
        // The doubles are compared exactly, so a value clamped to something other than the default
        // keeps the material stored.
        return ModelAnchor(
            file = anchor.file, anchor = anchor.anchor, offset = anchor.offset,
            rotation = anchor.rotation, scale = anchor.scale, event = anchor.event,
            action = anchor.action, animation = anchorAnim, visible = anchor.visible,
            springs = springs, clips = clips, idleClip = idleClip,
            playClip = playClip, crossfadeMs = crossfade,
            // A material equal to the defaults is not stored.
            material = if (material.shading == s.defaultShading && material.toonSteps == s.toonStepsDefault
                && Arrays.equals(material.rimColor, s.rimColorDefault) && material.rimPower == s.rimPowerDefault
                && material.rimAmount == s.rimAmountDefault && Arrays.equals(material.emissive, s.emissiveDefault)
                && material.emissiveStrength == s.emissiveStrengthDefault && material.sceneLight == s.sceneLightDefault
                && material.matcap == -1 && material.matcapAmount == 0.0) null else material,
            credits = credits, lossFade = lossFade, bind = bind, bindOffset = bindOffset,
        )
    }

    // Leading bytes of every PNG file.
    val PNG_SIGNATURE = byteArrayOf(-0x77, 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0x0D, 0x0A, 0x1A, 0x0A)

    // Model keys read by parseModel, apart from the binding ones.
    val MODEL_SECTION_KEYS = listOf("springs", "clips", "idleClip", "material", "credits", "lossFade")

    // Model keys that only apply with a texture entry.
    val BIND_KEYS = listOf("bind", "bindOffsetCm")

    /// Reads the `mood` block.
    fun parseMood(o: Any?, s: MoodSettings, warnings: ArrayList<String>): MoodParams {
        // An absent mood block is not an object either, so it fails here.
        val obj = o as? JSONObject ?: configError("E_TRACKING", "mood must be an object")
        // Unlike the model blocks, these keys are not sorted, so the warning order follows the
        // JSONObject iteration.
        for (key in obj.keys())
            if (key != "holdMs" && key != "switchMarginPct")
                warnings += "mood.$key is not a known parameter and was ignored"
        return MoodParams(
            holdMs = readMoodValue(obj, warnings, "holdMs", s.holdMsRange, s.holdMsDefault),
            switchMarginPct = readMoodValue(obj, warnings, "switchMarginPct", s.switchMarginPctRange, s.switchMarginPctDefault),
        )
    }
}
