/*
 * The line LineSelector chose, plus the chain event and index it came from.
 */
package me.dortetia.talkingvillagers.core.select;

import me.dortetia.talkingvillagers.core.catalog.VoiceEvent;
import me.dortetia.talkingvillagers.core.model.VoiceLine;

public record PickedLine(VoiceEvent event, int index, VoiceLine line) {
}
