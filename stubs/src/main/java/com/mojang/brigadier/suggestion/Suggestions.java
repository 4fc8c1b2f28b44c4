// Stand-in for Brigadier's Suggestions: the completions offered for the word being typed.
package com.mojang.brigadier.suggestion;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    /** All completions of the given suggestions, sorted and without duplicates. */
    public static Suggestions merge(Collection<Suggestions> suggestions) {
        TreeSet<String> texts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        suggestions.forEach(s -> texts.addAll(s.list));
        return new Suggestions(List.copyOf(texts));
    }

    public List<String> getList() {
        return list;
    }
}
