package app.effects

object AvailableIds : () -> Any? {
  // Indices of all groups in first-seen order, without the excluded ones.
  override fun invoke(): Any? {
    val excludedIds = PolygonMath.ovalIndices
    val excluded = HashSet<Int>((36 / 0.75f).toInt() + 1)
    // Only the first 36 entries of ovalIndices are read, and a shorter array throws.
    for (i in 0 until 36) {
      excluded.add(excludedIds[i])
    }
    // An id shared by several groups is kept once, at its first position in the group order below.
    val ids = LinkedHashSet<Int>()
    val groups =
        arrayOf(
            PolygonMath.ovalIndices,
            PolygonMath.jawIndices,
            PolygonMath.leftEyeIndices,
            LandmarkGeometry.rightEyeIndices,
            LandmarkGeometry.browIndices,
            LandmarkGeometry.noseBridgeLineIndices,
            LandmarkGeometry.lowerLipIndices,
            LandmarkGeometry.foreheadIndices
        )
    for (group in groups) {
      for (id in group) {
        ids.add(id)
      }
    }
    val available = ArrayList<Int>()
    val iterator = ids.iterator()
    while (iterator.hasNext()) {
      val id = iterator.next()
      if (!excluded.contains(id)) {
        available.add(id)
      }
    }
    return available.toIntArray()
  }
}
