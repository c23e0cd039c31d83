// the message that the prompt states show between races
public final class Prompt {
    static short message;

    static void setMessage(short stringId) {
        message = stringId;
    }
}
