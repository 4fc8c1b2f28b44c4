package me.dortetia.talkingvillagers.core.select;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Function;
import java.util.random.RandomGenerator;

import me.dortetia.talkingvillagers.core.catalog.VoiceEvent;
import me.dortetia.talkingvillagers.core.model.Voice;
import me.dortetia.talkingvillagers.core.model.VoiceLine;

/**
 * Picks a voice line for a broadcast.
 *
 * <p>When an event has both condition-specific lines that apply and generic ones, the
 * selector rolls a {@value #SPECIFIC_LINE_CHANCE} chance to speak a specific line;
 * otherwise a generic line is spoken.
 */
public final class LineSelector {

    /** Chance of speaking a condition-specific line when one applies. */
    public static final double SPECIFIC_LINE_CHANCE = 0.5;

    private LineSelector() {
    }

    /**
     * Pick a line for a broadcast. Walks the event's parent chain, most specific first, and
     * uses the first event owning eligible lines. {@code lastLine} supplies the index last
     * spoken for a given event id, which is avoided when another candidate exists. Empty when
     * no event in the chain has applicable lines in the voice.
     */
    public static Optional<PickedLine> pick(Voice voice, VoiceEvent event, LineContext context,
                                            Function<String, OptionalInt> lastLine, RandomGenerator random) {
        // Each event in the chain looks up its own last index, because an index only has meaning
        // within that event's own line list.
        for (Optional<VoiceEvent> current = Optional.of(event); current.isPresent();
             current = current.get().parent()) {
            Optional<PickedLine> picked = pickFrom(voice, current.get(), context,
                    lastLine.apply(current.get().id()), random);
            if (picked.isPresent()) {
                return picked;
            }
        }
        return Optional.empty();
    }

    private static Optional<PickedLine> pickFrom(Voice voice, VoiceEvent event, LineContext context,
                                                 OptionalInt avoidIndex, RandomGenerator random) {
        List<VoiceLine> lines = voice.lines(event);
        List<Integer> specific = new ArrayList<>();
        List<Integer> general = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            VoiceLine line = lines.get(i);
            // Lines without conditions are generic. Conditioned lines that do not match the
            // context are dropped, not demoted to generic.
            if (line.conditions().isEmpty()) {
                general.add(i);
            } else if (context.matches(line.conditions())) {
                specific.add(i);
            }
        }

        List<Integer> candidates;
        if (specific.isEmpty()) {
            candidates = general;
        } else if (general.isEmpty() || random.nextDouble() < SPECIFIC_LINE_CHANCE) {
            candidates = specific;
        } else {
            candidates = general;
        }
        // Nothing applicable here, so the caller moves on to the parent event.
        if (candidates.isEmpty()) {
            return Optional.empty();
        }

        // The filter needs at least two candidates, so a lone line may repeat. Indices are
        // distinct, so at least one candidate always survives. An avoided index that is not among
        // the candidates removes nothing.
        if (candidates.size() > 1 && avoidIndex.isPresent()) {
            int avoid = avoidIndex.getAsInt();
            candidates = candidates.stream().filter(index -> index != avoid).toList();
        }
        int index = candidates.get(random.nextInt(candidates.size()));
        return Optional.of(new PickedLine(event, index, lines.get(index)));
    }
}
