package me.dortetia.talkingvillagers.core.io;

/**
 * One problem found in a pack.
 *
 * @param code what kind of problem it is, which also decides whether it is an error
 * @param path where in the manifest it was found, like "voices[0].pitch"; empty for the whole
 *             pack
 * @param message what is wrong, in English
 */
public record Problem(ProblemCode code, String path, String message) {

    public boolean isError() {
        return code.isError();
    }

    /**
     * The path, or the code when there is no path, followed by the message. For example,
     * "voices[0].weight: Weight must be between 1 and 100".
     */
    @Override
    public String toString() {
        return (path.isEmpty() ? code.id() : path) + ": " + message;
    }
}
