// the message that the prompt states (118, 109, 159) show between races: Engine wraps and draws it
public final class Prompt {
    static short message;

    /**
     * Only the id is kept, and a later call replaces it.
     */
    static void setMessage(short stringId) {
        message = stringId;
    }
}
