package sacred.alliance.magic.channel;

/**
 * Underlying to execute a specified task  
 *
 */
public interface RequestProcessor<T> {
    /**
     * Implementations may throw; callers decide how failures are handled.
     */
    void executeRequest(T request) throws Exception;
}
