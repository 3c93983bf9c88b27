package app.effects;

/** Supplier ServiceHolder keeps for the process. */
public interface IntValueSupplier {
}
