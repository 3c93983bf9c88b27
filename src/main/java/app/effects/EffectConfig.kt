/*
 * Holds every setting one effect needs to render, and resolve derives a reduced variant from it:
 * fresh default timing and exposure, halved emitter maxima, rebuilt post effects when heavy ones
 * are on, and a toon form of paint stylization. The three derived parts go through single-slot
 * caches in the companion, all guarded by one lock on the companion object. Repeated resolve calls
 * on configs that share the same source objects therefore reuse the derived values instead of
 * rebuilding them.
 */
package app.effects

import android.graphics.Bitmap

/**
 * Rendering configuration for the effect pipeline.
 */
class EffectConfig(
   val name: String,
   val lutName: String,
   val anchor: ColorGrade,
   val timing: FeatureTuning,
   val exposure: Exposure,
   val displayName: String,
   val lutSource: String,
   val lutBitmap: Bitmap?,
   val frames: List<String>,
   val layers: List<Any>,
   val stickers: List<Any>,
   val lutData: ByteArray?,
   val models3d: List<Any>,
   val mirrored: Boolean,
   val active: Boolean,
   val intensity: Float,
   val droppedModels: List<Any>,
   val emitters: List<StickerConfig>,
   val postFx: EffectParams,
   val stylize: FilterSettings,
   val screenFx: SfxParams,
   val credits: List<Any>,
   val camera: AnimationTemplate?,
   val trackingNeeds: List<Any>,
   val mood: MoodParams,
) {
   // Builds a lighter copy of this config; derived values are cached per source object.
   fun resolve(): EffectConfig {
      // Timing and exposure are not carried over: the result always gets newly constructed
      // defaults.
      val timing = FeatureTuning()
      val exposure = Exposure()

      // Lock on the companion because the cache fields are shared by every instance and thread;
      // comparing the source and updating its derived copy must happen as one step.
      val emitters =
         synchronized(Companion) {
            // An empty emitter list is returned as is and leaves the cache untouched.
            if (this.emitters.isEmpty()) {
               this.emitters
            } else {
               // The check is by identity, so an equal but distinct list is recomputed, and only
               // the most recent source is remembered. Alternating between two lists recomputes on
               // every call.
               if (this.emitters !== cachedLayers) {
                  cachedLayers = this.emitters
                  // Halves each emitter's max, rounding up: a max of 5 becomes (5 + 1) / 2 = 3.
                  cachedLayersCopy = this.emitters.map { emitter -> emitter.withMax((emitter.max + 1) / 2) }
               }
               cachedLayersCopy
            }
         }

      val postFx =
         synchronized(Companion) {
            // Post effects without heavy effects pass through unchanged and never enter the cache.
            if (!this.postFx.hasHeavyEffects()) {
               this.postFx
            } else {
               if (this.postFx !== cachedPostFx) {
                  cachedPostFx = this.postFx
                  defaultPostFx =
                     if (this.postFx.hasHeavyEffects()) {
                        // Builds a fresh EffectParams holding the named fields of the source.
                        EffectParams(
                           strength = this.postFx.strength,
                           vignette = this.postFx.vignette,
                           grain = this.postFx.grain,
                           sharpen = this.postFx.sharpen,
                           contrast = this.postFx.contrast,
                           saturation = this.postFx.saturation,
                           warmth = this.postFx.warmth,
                           fade = this.postFx.fade,
                           bloom = this.postFx.bloom,
                           bloomRadius = this.postFx.bloomRadius,
                        )
                     } else {
                        this.postFx
                     }
               }
               defaultPostFx
            }
         }

      val stylize =
         synchronized(Companion) {
            // Only the "paint" mode is converted with asToon; any other mode is kept unchanged.
            if (this.stylize.mode != "paint") {
               this.stylize
            } else {
               if (this.stylize !== cachedStylize) {
                  cachedStylize = this.stylize
                  defaultStylize = this.stylize.asToon()
               }
               defaultStylize
            }
         }

      // All fields other than the derived ones are passed by reference, so the bitmap, the byte
      // array and the lists are shared with the source config.
      return EffectConfig(
         name,
         lutName,
         anchor,
         timing,
         exposure,
         displayName,
         lutSource,
         lutBitmap,
         frames,
         layers,
         stickers,
         lutData,
         models3d,
         mirrored,
         active,
         intensity,
         droppedModels,
         emitters,
         postFx,
         stylize,
         screenFx,
         credits,
         camera,
         trackingNeeds,
         mood,
      )
   }

   /**
    * Each cached source and its derived value form a pair that resolve reads and writes only
    * inside synchronized(Companion).
    */
   companion object {
      @JvmField var cachedPostFx: EffectParams? = null
      @JvmField var defaultPostFx: EffectParams = EffectParams.DEFAULT
      @JvmField var cachedLayers: List<StickerConfig>? = null
      @JvmField var cachedLayersCopy: List<StickerConfig> = emptyList()
      @JvmField var cachedStylize: FilterSettings? = null
      @JvmField var defaultStylize: FilterSettings = FilterSettings.DEFAULT

      /**
       * Volatile makes writes visible across threads, but these two fields are not covered by the
       * companion lock.
       */
      @Volatile @JvmField var sceneState: FaceMeshModel? = null

      @Volatile @JvmField var filterState: RenderConfig? = null

      /** The look format spec: parse options, parameter ranges, size cap. */
      @JvmField val lock = LookSpecLoader
      @JvmField val loader = LookSpecLoader
   }
}
