package callback;

// Builder of a multi-factor session message.
public class MultiFactorSessionBuilder {

}
