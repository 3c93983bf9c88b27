package provider;

// A component registered as a ready instance.
public interface ProvidedInstance {
}
