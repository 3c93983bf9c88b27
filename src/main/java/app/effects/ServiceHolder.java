/*
 * Two static volatile slots, one for an EngineService and one for an IntValueSupplier, shared
 * across threads. Both start null, and the singleton holds no state.
 */
package app.effects;

import engine.EngineService;

public final class ServiceHolder {

    public static final ServiceHolder INSTANCE = new ServiceHolder();

    public static volatile EngineService service;

    public static volatile IntValueSupplier supplier;
}
