/*
 * Turns voice pack manifest JSON into a VoicePack model and writes a VoicePack back out as
 * pretty-printed JSON. parse makes a new Parser whose problems list is shared by all its helper
 * methods: each helper reads one value, records any problem under a dotted and indexed path, and
 * returns an empty Optional or a default so that parsing goes on and one pass collects every
 * problem. The assembled pack is discarded if any recorded problem is error-level. Writing fills
 * in fields in a fixed order and leaves out optional fields that hold their parse-time defaults.
 */
package me.dortetia.talkingvillagers.core.io;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import me.dortetia.talkingvillagers.core.catalog.EntityKind;
import me.dortetia.talkingvillagers.core.catalog.EventCatalog;
import me.dortetia.talkingvillagers.core.catalog.Professions;
import me.dortetia.talkingvillagers.core.model.Gender;
import me.dortetia.talkingvillagers.core.model.Languages;
import me.dortetia.talkingvillagers.core.model.LineConditions;
import me.dortetia.talkingvillagers.core.model.PitchRange;
import me.dortetia.talkingvillagers.core.model.Voice;
import me.dortetia.talkingvillagers.core.model.VoiceLine;
import me.dortetia.talkingvillagers.core.model.VoicePack;
import me.dortetia.talkingvillagers.core.model.Weather;

/**
 * Reads and writes voice pack manifests. Unknown keys and unknown event names
 * are reported as problems and skipped.
 */
public final class ManifestCodec {

    /**
     * Ids are 1 to 64 characters of lower case letters, digits, underscore and hyphen, so
     * "old_man-2" matches and "Old" fails on the upper case letter.
     */
    private static final Pattern ID = Pattern.compile("^[a-z0-9_-]{1,64}$");
    /**
     * The first character must be alphanumeric and up to 31 more may follow, giving 1 to 32
     * characters in all: "1.2.0" matches, while ".1" fails on its first character.
     */
    private static final Pattern VERSION = Pattern.compile("^[0-9A-Za-z][0-9A-Za-z._+-]{0,31}$");
    /**
     * Name, description and text limits are counted in code points by the length-checking string
     * overload, not in UTF-16 chars.
     */
    private static final int MAX_NAME = 64;
    private static final int MAX_DESCRIPTION = 1024;
    private static final int MAX_TEXT = 256;
    /**
     * The path must begin with "sounds/", may have nested folders, and must end in ".ogg". Every
     * segment must start with a letter, digit, underscore or hyphen, so "sounds/greet/hello.ogg"
     * matches, while "sounds/../x.ogg" and "sounds/Hello.ogg" fail.
     */
    private static final Pattern FILE = Pattern.compile(
            "^sounds/([a-z0-9_-][a-z0-9_.-]*/)*[a-z0-9_-][a-z0-9_.-]*\\.ogg$");

    /**
     * Allowed keys for each object level. "$schema" is accepted here but never read, so it causes
     * no unknown-property report.
     */
    private static final Set<String> PACK_KEYS = Set.of("$schema", "format", "id", "name", "version",
            "description", "authors", "language", "voices");
    private static final Set<String> VOICE_KEYS = Set.of("id", "name", "entities", "gender", "child",
            "language", "pitch", "weight", "lines", "legacyIds");
    private static final Set<String> LINE_KEYS = Set.of("file", "text", "duration", "conditions");
    private static final Set<String> CONDITION_KEYS = Set.of("professions", "weather");

    /**
     * All entry points are static, so the class is never instantiated.
     */
    private ManifestCodec() {}

    /** Outcome of parsing. The pack is only present when no error-level problem was found. */
    public record Result(Optional<VoicePack> pack, List<Problem> problems) {}

    /**
     * Returns every problem found together with the pack, if one is accepted. The problem paths
     * use the same dotted and indexed form that join builds.
     */
    public static Result parse(String json) {
        JsonElement root;
        try {
            // Gson throws JsonParseException or a subclass on malformed text. In that case a
            // single INVALID_JSON problem with an empty path is returned, and no further checks
            // run.
            root = JsonParser.parseString(json);
        } catch (JsonParseException exception) {
            return new Result(Optional.empty(), List.of(new Problem(
                    ProblemCode.INVALID_JSON, "", exception.getMessage())));
        }

        // A new Parser is created for each call, so problems from earlier calls never leak into
        // this result.
        Parser parser = new Parser();
        Optional<VoicePack> pack = parser.pack(root);
        // A pack can be fully built and still be dropped here. For example, a weight of 0 is
        // reported, but the value is kept in its Voice, so this check alone decides whether such a
        // pack is returned.
        boolean failed = parser.problems.stream().anyMatch(Problem::isError);
        // List.copyOf hands out an unmodifiable snapshot of the problems.
        return new Result(failed ? Optional.empty() : pack, List.copyOf(parser.problems));
    }

    /**
     * Holds the problem list for a single parse. Its methods return empty values instead of
     * throwing, so sibling fields are still checked after one of them fails.
     */
    private static final class Parser {

        private final List<Problem> problems = new ArrayList<>();

        private void report(ProblemCode code, String path, String message) {
            problems.add(new Problem(code, path, message));
        }

        /**
         * Returns empty if the root is not an object, if the format is not supported, or if any
         * required top-level scalar is missing or invalid.
         */
        Optional<VoicePack> pack(JsonElement root) {
            if (!root.isJsonObject()) {
                report(ProblemCode.INVALID_JSON, "", "The manifest must be a JSON object");
                return Optional.empty();
            }
            JsonObject json = root.getAsJsonObject();
            // Unknown keys are reported before the format check, so they show up even when the
            // format is rejected.
            unknownKeys(json, PACK_KEYS, "");

            // The format is checked first. On a mismatch the method returns at once, so no other
            // field is validated against a layout it may not follow.
            Optional<Integer> format = integer(json, "format", "", true);
            if (format.isPresent() && format.get() != VoicePack.FORMAT) {
                // The update hint is added only when the manifest's format number is higher than
                // VoicePack.FORMAT. A lower number gets the plain message.
                String hint = format.get() > VoicePack.FORMAT ? " Update Talking Villagers to use this pack." : "";
                report(ProblemCode.UNSUPPORTED_FORMAT, "format",
                        "Format " + format.get() + " is not supported, expected 2." + hint);
                return Optional.empty();
            }

            // Every remaining field is read even after an earlier one fails, so a single run
            // reports all of their problems.
            Optional<String> id = id(json, "id", "");
            Optional<String> name = nonEmptyString(json, "name", "", MAX_NAME);
            Optional<String> version = version(json, "version", "");
            Optional<String> description = string(json, "description", "", false, MAX_DESCRIPTION);
            List<String> authors = nonEmptyStrings(json, "authors", "");
            Optional<String> language = language(json, "language", "", true);
            List<Voice> voices = voices(json);

            // Description, authors and voices do not block the result here. An empty or missing
            // voices array is reported inside voices() instead.
            if (format.isEmpty() || id.isEmpty() || name.isEmpty() || version.isEmpty() || language.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new VoicePack(format.get(), id.get(), name.get(), version.get(),
                    description, authors, language.get(), voices));
        }

        private List<Voice> voices(JsonObject json) {
            List<Voice> voices = new ArrayList<>();
            // A missing or null "voices" is reported as MISSING_FIELD by value(), and the method
            // then returns an empty list.
            Optional<JsonArray> array = array(json, "voices", "", true);
            if (array.isEmpty()) {
                return voices;
            }
            // An empty array is reported but falls through. The loop then runs zero times, and an
            // empty list is returned.
            if (array.get().isEmpty()) {
                report(ProblemCode.INVALID_VALUE, "voices", "A pack needs at least one voice");
            }
            // Duplicates are detected by the order in which voices appear. The second voice with a
            // repeated id is reported but still added to the list.
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < array.get().size(); i++) {
                String path = "voices[" + i + "]";
                JsonElement element = array.get().get(i);
                if (!element.isJsonObject()) {
                    report(ProblemCode.INVALID_VALUE, path, "Expected an object");
                    continue;
                }
                // An invalid voice is left out of the result. Its own problems have already been
                // recorded by voice().
                Optional<Voice> voice = voice(element.getAsJsonObject(), path);
                if (voice.isPresent()) {
                    if (!ids.add(voice.get().id())) {
                        report(ProblemCode.DUPLICATE_VOICE_ID, path + ".id",
                                "Voice id '" + voice.get().id() + "' is used more than once");
                    }
                    voices.add(voice.get());
                }
            }
            return voices;
        }

        /**
         * Returns empty when id, name, entities or gender is unusable. Language, pitch, weight,
         * lines and legacyIds never block the voice; at worst they fall back to defaults.
         */
        private Optional<Voice> voice(JsonObject json, String path) {
            unknownKeys(json, VOICE_KEYS, path);

            Optional<String> id = id(json, "id", path);
            Optional<String> name = nonEmptyString(json, "name", path, MAX_NAME);

            Set<EntityKind> entities = entities(json, path);
            Optional<Gender> gender = enumValue(json, "gender", path, true, Gender::byId);
            // A missing, null or non-boolean "child" ends up as false. Only the non-boolean case
            // is reported.
            boolean child = bool(json, "child", path).orElse(false);
            // An explicit null and an absent key both leave the voice without a language of its
            // own, and neither one is reported.
            Optional<String> language = json.has("language") && json.get("language").isJsonNull()
                    ? Optional.empty()
                    : language(json, "language", path, false);
            PitchRange pitch = pitch(json, path);
            // A missing or non-integer weight becomes 1. The range check below still runs on
            // whatever value results.
            int weight = integer(json, "weight", path, false).orElse(1);
            // An out-of-range weight is reported, but the value is still passed to the Voice.
            if (weight < 1 || weight > 100) {
                report(ProblemCode.INVALID_VALUE, join(path, "weight"), "Weight must be between 1 and 100");
            }

            // A missing "lines" is reported by object() as required, yet the voice is still built
            // with an empty map.
            Map<String, List<VoiceLine>> lines = lines(json, path);
            List<String> legacyIds = nonEmptyStrings(json, "legacyIds", path);

            if (id.isEmpty() || name.isEmpty() || entities.isEmpty() || gender.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new Voice(id.get(), name.get(), entities, gender.get(), child, language,
                    pitch, weight, lines, legacyIds));
        }

        /**
         * Resolves entity names into a set. One name can stand for several kinds, because resolve
         * returns a set, and repeated names collapse in the EnumSet.
         */
        private Set<EntityKind> entities(JsonObject json, String path) {
            Set<EntityKind> kinds = EnumSet.noneOf(EntityKind.class);
            List<String> values = stringList(json, "entities", path, true, Function.identity());
            // The has() check keeps this extra report away from a missing key, which stringList
            // already reports. A non-array value, an explicit null, or an array with no string
            // elements gets both its own report and this one. For example, "entities": [] gets
            // only this one.
            if (json.has("entities") && values.isEmpty()) {
                report(ProblemCode.INVALID_VALUE, join(path, "entities"), "At least one entity is required");
            }
            for (int i = 0; i < values.size(); i++) {
                Set<EntityKind> resolved = EntityKind.resolve(values.get(i));
                if (resolved.isEmpty()) {
                    report(ProblemCode.UNKNOWN_ENTITY, join(path, "entities") + "[" + i + "]",
                            "Unknown entity '" + values.get(i) + "'");
                }
                // An unknown name resolves to an empty set, so addAll leaves kinds unchanged.
                kinds.addAll(resolved);
            }
            return kinds;
        }

        /**
         * A missing pitch object, a missing bound, an out-of-range bound, or min greater than max
         * each yield PitchRange.DEFAULT. A partial range is never built. For example, min 0.8 with
         * max 0.6 is reported and falls back to the default.
         */
        private PitchRange pitch(JsonObject json, String path) {
            Optional<JsonObject> object = object(json, "pitch", path, false);
            if (object.isEmpty()) {
                return PitchRange.DEFAULT;
            }
            String pitchPath = join(path, "pitch");
            unknownKeys(object.get(), Set.of("min", "max"), pitchPath);
            // Both bounds are required once a pitch object is present.
            Optional<Float> min = number(object.get(), "min", pitchPath, true);
            Optional<Float> max = number(object.get(), "max", pitchPath, true);
            if (min.isEmpty() || max.isEmpty()) {
                return PitchRange.DEFAULT;
            }
            if (outsidePitch(min.get()) || outsidePitch(max.get())) {
                report(ProblemCode.INVALID_VALUE, pitchPath, "Pitch must be between 0.5 and 2.0");
                return PitchRange.DEFAULT;
            }
            // Equal bounds are allowed, so min 1.2 with max 1.2 gives a fixed pitch.
            if (min.get() > max.get()) {
                report(ProblemCode.INVALID_VALUE, pitchPath, "min must not be greater than max");
                return PitchRange.DEFAULT;
            }
            return new PitchRange(min.get(), max.get());
        }

        /**
         * The bounds are inclusive, so exactly PitchRange.LOWEST or PitchRange.HIGHEST is
         * accepted.
         */
        private static boolean outsidePitch(float value) {
            return value < PitchRange.LOWEST || value > PitchRange.HIGHEST;
        }

        /**
         * Builds a map from event id to lines. The LinkedHashMap keeps event keys in manifest
         * order. An event whose lines are all invalid still gets an entry with an empty list.
         */
        private Map<String, List<VoiceLine>> lines(JsonObject json, String path) {
            Map<String, List<VoiceLine>> lines = new LinkedHashMap<>();
            Optional<JsonObject> object = object(json, "lines", path, true);
            if (object.isEmpty()) {
                return lines;
            }
            for (Map.Entry<String, JsonElement> entry : object.get().entrySet()) {
                String eventPath = join(path, "lines") + "." + entry.getKey();
                // An unknown event id is warned about and its whole value is skipped, without
                // looking inside it.
                if (EventCatalog.byId(entry.getKey()).isEmpty()) {
                    report(ProblemCode.UNKNOWN_EVENT, eventPath,
                            "Unknown event '" + entry.getKey() + "', its lines are ignored");
                    continue;
                }
                if (!entry.getValue().isJsonArray()) {
                    report(ProblemCode.INVALID_VALUE, eventPath, "Expected an array of lines");
                    continue;
                }
                JsonArray array = entry.getValue().getAsJsonArray();
                List<VoiceLine> eventLines = new ArrayList<>();
                for (int i = 0; i < array.size(); i++) {
                    String linePath = eventPath + "[" + i + "]";
                    if (!array.get(i).isJsonObject()) {
                        report(ProblemCode.INVALID_VALUE, linePath, "Expected an object");
                        continue;
                    }
                    line(array.get(i).getAsJsonObject(), linePath).ifPresent(eventLines::add);
                }
                // List.copyOf stores an unmodifiable list for each event.
                lines.put(entry.getKey(), List.copyOf(eventLines));
            }
            return lines;
        }

        /**
         * Returns empty when the file is missing or rejected. Text, duration and conditions are
         * still checked first, so their problems are reported even for a dropped line.
         */
        private Optional<VoiceLine> line(JsonObject json, String path) {
            unknownKeys(json, LINE_KEYS, path);
            Optional<String> file = string(json, "file", path, true);
            if (file.isPresent() && !FILE.matcher(file.get()).matches()) {
                report(ProblemCode.INVALID_FILE_PATH, join(path, "file"),
                        "'" + file.get() + "' must be a lower case .ogg path inside the sounds/ folder");
                // Clearing the file makes the map call below drop the line, while the checks that
                // follow still run.
                file = Optional.empty();
            }
            Optional<String> text = string(json, "text", path, false, MAX_TEXT);
            Optional<Float> duration = number(json, "duration", path, false);
            // The range is exclusive at 0 and inclusive at 60, so 0 is rejected and 60 is
            // accepted. A value outside the range is reported but still stored in the line.
            if (duration.isPresent() && (duration.get() <= 0 || duration.get() > 60)) {
                report(ProblemCode.INVALID_VALUE, join(path, "duration"), "Duration must be between 0 and 60 seconds");
            }
            LineConditions conditions = conditions(json, path);
            return file.map(f -> new VoiceLine(f, text, duration, conditions));
        }

        /**
         * Returns LineConditions.NONE when no conditions object is present. Otherwise it returns
         * the professions and the optional weather.
         */
        private LineConditions conditions(JsonObject json, String path) {
            Optional<JsonObject> object = object(json, "conditions", path, false);
            if (object.isEmpty()) {
                return LineConditions.NONE;
            }
            String conditionPath = join(path, "conditions");
            unknownKeys(object.get(), CONDITION_KEYS, conditionPath);
            // Each profession is passed through Professions.normalize before the known-profession
            // check. Both the message and the stored value therefore use the normalized form.
            List<String> professions = stringList(object.get(), "professions", conditionPath, false,
                    Professions::normalize);
            for (int i = 0; i < professions.size(); i++) {
                // An unknown profession is reported but kept in the returned conditions.
                if (!Professions.isKnown(professions.get(i))) {
                    report(ProblemCode.UNKNOWN_PROFESSION, join(conditionPath, "professions") + "[" + i + "]",
                            "Unknown profession '" + professions.get(i)
                                    + "'. Use a namespaced id for professions of other mods.");
                }
            }
            Optional<Weather> weather = enumValue(object.get(), "weather", conditionPath, false, Weather::byId);
            // The LinkedHashSet drops professions that are duplicates after normalization and
            // keeps the first-seen order.
            return new LineConditions(new LinkedHashSet<>(professions), weather);
        }

        /**
         * Only reports unknown keys. The keys stay in the JSON object, and the typed readers
         * simply never look them up.
         */
        private void unknownKeys(JsonObject json, Set<String> known, String path) {
            for (String key : json.keySet()) {
                if (!known.contains(key)) {
                    report(ProblemCode.UNKNOWN_PROPERTY, join(path, key),
                            "Unknown property '" + key + "' is ignored");
                }
            }
        }

        /**
         * A missing key and an explicit JSON null are treated the same way. They are reported as
         * MISSING_FIELD only when the key is required.
         */
        private Optional<JsonElement> value(JsonObject json, String key, String path, boolean required) {
            JsonElement element = json.get(key);
            if (element == null || element.isJsonNull()) {
                if (required) {
                    report(ProblemCode.MISSING_FIELD, join(path, key), "Required property '" + key + "' is missing");
                }
                return Optional.empty();
            }
            return Optional.of(element);
        }

        /**
         * Only JSON strings are accepted, with no coercion. A numeric 1 for a string field is
         * reported as "Expected a string".
         */
        private Optional<String> string(JsonObject json, String key, String path, boolean required) {
            Optional<JsonElement> element = value(json, key, path, required);
            if (element.isEmpty()) {
                return Optional.empty();
            }
            if (element.get() instanceof JsonPrimitive primitive && primitive.isString()) {
                return Optional.of(primitive.getAsString());
            }
            report(ProblemCode.INVALID_VALUE, join(path, key), "Expected a string");
            return Optional.empty();
        }

        /**
         * Length is counted in code points. For example, 256 characters outside the Basic
         * Multilingual Plane pass MAX_TEXT even though they take 512 chars. A string that is too
         * long is reported and returned as empty, which makes a required field fail.
         */
        private Optional<String> string(JsonObject json, String key, String path, boolean required, int maxLength) {
            Optional<String> value = string(json, key, path, required);
            if (value.isPresent() && value.get().codePointCount(0, value.get().length()) > maxLength) {
                report(ProblemCode.INVALID_VALUE, join(path, key), "Must not be longer than " + maxLength + " characters");
                return Optional.empty();
            }
            return value;
        }

        /**
         * The field is always required. isBlank also rejects whitespace-only values such as "  ".
         */
        private Optional<String> nonEmptyString(JsonObject json, String key, String path, int maxLength) {
            Optional<String> value = string(json, key, path, true, maxLength);
            if (value.isPresent() && value.get().isBlank()) {
                report(ProblemCode.INVALID_VALUE, join(path, key), "Must not be empty");
                return Optional.empty();
            }
            return value;
        }

        private Optional<String> version(JsonObject json, String key, String path) {
            Optional<String> value = string(json, key, path, true);
            if (value.isPresent() && !VERSION.matcher(value.get()).matches()) {
                report(ProblemCode.INVALID_VALUE, join(path, key),
                        "'" + value.get() + "' must be at most 32 characters of A-Z, a-z, 0-9,"
                                + " '.', '_', '+' and '-', like '1.2.0'");
                return Optional.empty();
            }
            return value;
        }

        /**
         * Empty elements are reported and filtered out. This uses isEmpty rather than isBlank, so
         * "  " is kept. Non-string elements are reported by stringList, and the returned list is
         * unmodifiable.
         */
        private List<String> nonEmptyStrings(JsonObject json, String key, String path) {
            List<String> values = stringList(json, key, path, false, Function.identity());
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i).isEmpty()) {
                    report(ProblemCode.INVALID_VALUE, join(path, key) + "[" + i + "]", "Must not be empty");
                }
            }
            return values.stream().filter(value -> !value.isEmpty()).toList();
        }

        private Optional<String> id(JsonObject json, String key, String path) {
            Optional<String> value = string(json, key, path, true);
            if (value.isPresent() && !ID.matcher(value.get()).matches()) {
                report(ProblemCode.INVALID_VALUE, join(path, key),
                        "'" + value.get() + "' may only contain a-z, 0-9, _ and -");
                return Optional.empty();
            }
            return value;
        }

        /**
         * A tag that passes Languages.isValid is returned through Languages.normalize, so the
         * stored form may differ from the text in the manifest.
         */
        private Optional<String> language(JsonObject json, String key, String path, boolean required) {
            Optional<String> value = string(json, key, path, required);
            if (value.isPresent() && !Languages.isValid(value.get())) {
                report(ProblemCode.INVALID_VALUE, join(path, key),
                        "'" + value.get() + "' is not a language tag like 'de' or 'en-GB'");
                return Optional.empty();
            }
            return value.map(Languages::normalize);
        }

        private Optional<Boolean> bool(JsonObject json, String key, String path) {
            Optional<JsonElement> element = value(json, key, path, false);
            if (element.isEmpty()) {
                return Optional.empty();
            }
            if (element.get() instanceof JsonPrimitive primitive && primitive.isBoolean()) {
                return Optional.of(primitive.getAsBoolean());
            }
            report(ProblemCode.INVALID_VALUE, join(path, key), "Expected true or false");
            return Optional.empty();
        }

        /**
         * Any JSON number is accepted and narrowed to float.
         */
        private Optional<Float> number(JsonObject json, String key, String path, boolean required) {
            Optional<JsonElement> element = value(json, key, path, required);
            if (element.isEmpty()) {
                return Optional.empty();
            }
            if (element.get() instanceof JsonPrimitive primitive && primitive.isNumber()) {
                return Optional.of(primitive.getAsFloat());
            }
            report(ProblemCode.INVALID_VALUE, join(path, key), "Expected a number");
            return Optional.empty();
        }

        /**
         * The number must equal its rounded value, so 3.0 is accepted as 3 while 2.5 is reported.
         */
        private Optional<Integer> integer(JsonObject json, String key, String path, boolean required) {
            Optional<JsonElement> element = value(json, key, path, required);
            if (element.isEmpty()) {
                return Optional.empty();
            }
            if (element.get() instanceof JsonPrimitive primitive && primitive.isNumber()
                    && primitive.getAsDouble() == Math.rint(primitive.getAsDouble())) {
                return Optional.of(primitive.getAsInt());
            }
            report(ProblemCode.INVALID_VALUE, join(path, key), "Expected a whole number");
            return Optional.empty();
        }

        /**
         * The value is read as a string and then mapped through lookup. A non-string value is
         * reported by string(), and a string that lookup does not know is reported here.
         */
        private <T> Optional<T> enumValue(
                JsonObject json, String key, String path, boolean required, Function<String, Optional<T>> lookup) {
            Optional<String> value = string(json, key, path, required);
            if (value.isEmpty()) {
                return Optional.empty();
            }
            Optional<T> result = lookup.apply(value.get());
            if (result.isEmpty()) {
                report(ProblemCode.INVALID_VALUE, join(path, key), "Unknown value '" + value.get() + "'");
            }
            return result;
        }

        private Optional<JsonObject> object(JsonObject json, String key, String path, boolean required) {
            Optional<JsonElement> element = value(json, key, path, required);
            if (element.isEmpty()) {
                return Optional.empty();
            }
            if (!element.get().isJsonObject()) {
                report(ProblemCode.INVALID_VALUE, join(path, key), "Expected an object");
                return Optional.empty();
            }
            return Optional.of(element.get().getAsJsonObject());
        }

        private Optional<JsonArray> array(JsonObject json, String key, String path, boolean required) {
            Optional<JsonElement> element = value(json, key, path, required);
            if (element.isEmpty()) {
                return Optional.empty();
            }
            if (!element.get().isJsonArray()) {
                report(ProblemCode.INVALID_VALUE, join(path, key), "Expected an array");
                return Optional.empty();
            }
            return Optional.of(element.get().getAsJsonArray());
        }

        /**
         * Elements that are not strings are reported at their manifest index and skipped. Callers
         * that loop over the returned list build their problem paths from its own positions, after
         * mapper has been applied.
         */
        private List<String> stringList(
                JsonObject json, String key, String path, boolean required, Function<String, String> mapper) {
            Optional<JsonArray> array = array(json, key, path, required);
            List<String> values = new ArrayList<>();
            if (array.isEmpty()) {
                return values;
            }
            for (int i = 0; i < array.get().size(); i++) {
                JsonElement element = array.get().get(i);
                if (element instanceof JsonPrimitive primitive && primitive.isString()) {
                    values.add(mapper.apply(primitive.getAsString()));
                } else {
                    report(ProblemCode.INVALID_VALUE, join(path, key) + "[" + i + "]", "Expected a string");
                }
            }
            return values;
        }

        /**
         * At top level, the key alone is the path. For example, "id" at the root stays "id", and
         * "pitch" under "voices[0]" becomes "voices[0].pitch".
         */
        private static String join(String path, String key) {
            return path.isEmpty() ? key : path + "." + key;
        }
    }

    // === Writing ===

    public static String write(VoicePack pack) {
        // Keys are added in a fixed order, which Gson's JsonObject keeps in its output. Optional
        // pack fields are written only when present or non-empty.
        JsonObject json = new JsonObject();
        json.addProperty("format", pack.format());
        json.addProperty("id", pack.id());
        json.addProperty("name", pack.name());
        json.addProperty("version", pack.version());
        pack.description().ifPresent(description -> json.addProperty("description", description));
        if (!pack.authors().isEmpty()) {
            json.add("authors", stringArray(pack.authors()));
        }
        json.addProperty("language", pack.language());

        JsonArray voices = new JsonArray();
        // Voices are written in the order the pack holds them.
        pack.voices().forEach(voice -> voices.add(writeVoice(voice)));
        json.add("voices", voices);

        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(json);
    }

    /**
     * Optional fields are left out when they hold the value parse would default to: child false,
     * pitch equal to PitchRange.DEFAULT, and weight 1. Reading the result back therefore gives the
     * same values.
     */
    private static JsonObject writeVoice(Voice voice) {
        JsonObject json = new JsonObject();
        json.addProperty("id", voice.id());
        json.addProperty("name", voice.name());
        // The entity kinds are sorted by their natural order before being mapped to ids, so the
        // output does not depend on set iteration order.
        json.add("entities", stringArray(voice.entities().stream().sorted().map(EntityKind::id).toList()));
        json.addProperty("gender", voice.gender().id());
        if (voice.child()) {
            json.addProperty("child", true);
        }
        voice.language().ifPresent(language -> json.addProperty("language", language));
        if (!voice.pitch().equals(PitchRange.DEFAULT)) {
            JsonObject pitch = new JsonObject();
            pitch.addProperty("min", voice.pitch().min());
            pitch.addProperty("max", voice.pitch().max());
            json.add("pitch", pitch);
        }
        if (voice.weight() != 1) {
            json.addProperty("weight", voice.weight());
        }

        JsonObject lines = new JsonObject();
        // Events are written in EventCatalog.all() order rather than manifest order. Events with
        // no lines are left out.
        EventCatalog.all().forEach(event -> {
            List<VoiceLine> eventLines = voice.lines(event);
            if (eventLines.isEmpty()) {
                return;
            }
            JsonArray array = new JsonArray();
            eventLines.forEach(line -> array.add(writeLine(line)));
            lines.add(event.id(), array);
        });
        // "lines" is always written, even as an empty object, because parse requires it.
        json.add("lines", lines);

        if (!voice.legacyIds().isEmpty()) {
            json.add("legacyIds", stringArray(voice.legacyIds()));
        }
        return json;
    }

    /**
     * Conditions are written only when not empty, and within them professions are sorted
     * alphabetically so the output is the same whatever the set order.
     */
    private static JsonObject writeLine(VoiceLine line) {
        JsonObject json = new JsonObject();
        json.addProperty("file", line.file());
        line.text().ifPresent(text -> json.addProperty("text", text));
        line.duration().ifPresent(duration -> json.addProperty("duration", duration));
        LineConditions conditions = line.conditions();
        if (!conditions.isEmpty()) {
            JsonObject object = new JsonObject();
            if (!conditions.professions().isEmpty()) {
                object.add("professions", stringArray(conditions.professions().stream().sorted().toList()));
            }
            conditions.weather().ifPresent(weather -> object.addProperty("weather", weather.id()));
            json.add("conditions", object);
        }
        return json;
    }

    /**
     * Copies the strings into a JSON array in the given list order.
     */
    private static JsonArray stringArray(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }
}
