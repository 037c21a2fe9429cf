package WelraTec;

/**
 * What a semantic check runs in.
 */
public interface CheckContext extends ExecutionContext {
}
