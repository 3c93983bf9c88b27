package provider;

// What a component factory is handed when asked for an instance.
public interface ProviderContext {
}
