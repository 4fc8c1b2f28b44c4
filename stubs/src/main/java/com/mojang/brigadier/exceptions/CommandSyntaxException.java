// Stand-in for Brigadier's CommandSyntaxException: a command line that cannot be parsed or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, with the input up to the failing position when known. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return message;
        int end = Math.min(cursor, input.length());
        String before = end > 10 ? "..." + input.substring(end - 10, end) : input.substring(0, end);
        return message + " at position " + cursor + ": " + before + "<--[HERE]";
    }
}
