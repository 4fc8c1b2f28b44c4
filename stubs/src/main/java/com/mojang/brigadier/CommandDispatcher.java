// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses and runs command lines, and completes them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new LiteralCommandNode<>("", null, source -> true, null);

    /**
     * Outcome of parsing: the node whose children were tried last, where that token starts and the
     * arguments before it; then the node reached with all arguments, or the error.
     */
    private record Parse<S>(CommandNode<S> parent, int start, Map<String, Object> before,
                            CommandNode<S> node, Map<String, Object> arguments, CommandSyntaxException error) {
    }

    /** Adds the command to the tree (merged with one of the same name) and returns its node in the tree. */
    @SuppressWarnings("unchecked")
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, input, 0, Map.of(), source);
        if (parse.error() != null) throw parse.error();
        if (parse.node().getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        }
        return parse.node().getCommand().run(new CommandContext<>(source, parse.arguments()));
    }

    /** Completions for the last word of the input, from the nodes the source may use. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        Parse<S> parse = parse(root, input, 0, Map.of(), source);
        CommandContext<S> context = new CommandContext<>(source, parse.before());
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parse.parent().getChildren()) {
            if (child.canUse(source)) futures.add(child.listSuggestions(context, new SuggestionsBuilder(input, parse.start())));
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).thenApply(done ->
                Suggestions.merge(futures.stream().map(CompletableFuture::join).toList()));
    }

    /**
     * Tries the children of the node (or of its redirect target) at the start position. A literal
     * matching the word there is the only candidate; otherwise each argument is tried in turn. The
     * first complete parse wins, else the failure that got furthest.
     */
    private Parse<S> parse(CommandNode<S> node, String input, int start, Map<String, Object> before, S source) {
        CommandNode<S> parent = node.getRedirect() != null ? node.getRedirect() : node;
        int space = input.indexOf(' ', start);
        String word = input.substring(start, space < 0 ? input.length() : space);
        List<CommandNode<S>> candidates = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(source)) continue;
            if (child instanceof LiteralCommandNode) {
                if (child.getName().equals(word)) {
                    candidates = List.of(child);
                    break;
                }
            } else {
                candidates.add(child);
            }
        }
        Parse<S> best = null;
        for (CommandNode<S> child : candidates) {
            Map<String, Object> arguments = new LinkedHashMap<>(before);
            StringReader reader = new StringReader(input);
            reader.setCursor(start);
            Parse<S> result;
            try {
                child.parse(reader, arguments);
                if (!reader.canRead()) {
                    result = new Parse<>(parent, start, before, child, arguments, null);
                } else if (reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                } else {
                    result = parse(child, input, reader.getCursor() + 1, arguments, source);
                }
            } catch (CommandSyntaxException e) {
                result = new Parse<>(parent, start, before, null, null, e);
            }
            if (result.error() == null) return result;
            if (best == null || result.start() > best.start()) best = result;
        }
        return best != null ? best : new Parse<>(parent, start, before, null, null,
                new CommandSyntaxException("Unknown or incomplete command", input, start));
    }
}
