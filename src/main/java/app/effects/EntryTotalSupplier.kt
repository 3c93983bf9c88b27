package app.effects

/** Sums the counts of all regions of a freshly built [LandmarkMeshBuilder]. */
object EntryTotalSupplier : () -> Int {
    override fun invoke(): Int {
        val builder = LandmarkMeshBuilder()
        builder.build()
        var sum = 0
        // regions must be non-null after build(), because !! throws otherwise.
        for (r in builder.regions!!) sum += r.count
        return sum
    }
}
