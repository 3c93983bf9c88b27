package app.effects;

/**
 * [Ramp] Pegel-Rampe: aktiv faellt der Pegel von 1 gegen 0 und springt danach
 * auf 1 zurueck; inaktiv erholt er sich bis 1. float/boolean sind JMM-atomar;
 * volatile gibt Sichtbarkeit.
 */
public final class Ramp {
    public volatile float level = 1f;
    public volatile boolean active = false;

    /** Aktuelles Ramp-Level. */
    public float getLevel() { return level; }

    /**
     * [step] Rampe um dtMs (auf 0..100 begrenzt) fortschreiben.
     * Returns true -> aktive Rampe wurde neu ausgeloest oder ist abgelaufen.
     * @param dtMs Schrittdauer in ms
     * @param triggered Ausloeser in diesem Schritt
     */
    public boolean step(float dtMs, boolean triggered) {
        // Clamped milliseconds are divided by 1000, so 50 ms moves the level by 0.05.
        float d = kotlin.ranges.RangesKt.coerceIn(dtMs, 0f, 100f) / 1000f;
        if (!active) {
            // A trigger while inactive drops the level to 0 and still returns false.
            if (triggered) { level = 0f; return false; }
            level = Math.min(1f, level + d);
            return false;
        }
        if (triggered) { level = 1f; return true; } // Retrigger
        level -= d;
        // Reaching 0 wraps the level back to 1 and reports expiry.
        if (level <= 0f) { level = 1f; return true; }
        return false;
    }

    /** Rampe laeuft gerade. @return active */
    public boolean isActive() { return active; }
}
