package engine;

/** The engine service ServiceHolder keeps for the process. */
public interface EngineService {
}
