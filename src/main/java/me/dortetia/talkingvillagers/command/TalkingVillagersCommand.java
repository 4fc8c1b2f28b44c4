/*
 * Registers the talking-villagers chat command tree with Brigadier, under a full name and a short
 * alias that redirects to it. Each subcommand calls into the voice pack index, the voice command
 * service, the speech service or the config loader. Each executor reads its parsed arguments,
 * calls one service and reports back through translatable components, returning a count that
 * Brigadier passes on as the command result. Subcommands that act on many entities share
 * forEachLiving, which keeps living entities of a known kind, counts successes and reports skips.
 * Pack reloads run asynchronously and report back on the server thread.
 */
package me.dortetia.talkingvillagers.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.SplittableRandom;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import me.dortetia.talkingvillagers.config.Configs;
import me.dortetia.talkingvillagers.core.catalog.EntityKind;
import me.dortetia.talkingvillagers.core.catalog.EventCatalog;
import me.dortetia.talkingvillagers.core.catalog.VoiceEvent;
import me.dortetia.talkingvillagers.core.io.LoadedPack;
import me.dortetia.talkingvillagers.core.model.Gender;
import me.dortetia.talkingvillagers.core.model.Languages;
import me.dortetia.talkingvillagers.core.model.ResolvedVoice;
import me.dortetia.talkingvillagers.core.model.Voice;
import me.dortetia.talkingvillagers.core.model.VoicePack;
import me.dortetia.talkingvillagers.core.model.VoiceRef;
import me.dortetia.talkingvillagers.core.pack.PackIndex;
import me.dortetia.talkingvillagers.core.voice.VoiceIdentity;
import me.dortetia.talkingvillagers.pack.Voicepacks;
import me.dortetia.talkingvillagers.server.SpeechService;
import me.dortetia.talkingvillagers.server.SpeechWatchers;
import me.dortetia.talkingvillagers.voice.EntityVoices;
import me.dortetia.talkingvillagers.voice.VoiceCommandService;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * The {@code /talkingvillagers} command tree (alias {@code /tv}).
 *
 * <pre>
 *   tv packs list | info &lt;id&gt; | reload
 *   tv reload
 *   tv voice get &lt;entity&gt;
 *   tv voice set &lt;entities&gt; &lt;voice&gt; [force]
 *   tv voice randomize &lt;entities&gt; [newGender]
 *   tv voice clear &lt;entities&gt;
 *   tv voice say &lt;entity&gt; &lt;event&gt; [line]
 *   tv gender get &lt;entity&gt;
 *   tv gender set &lt;entities&gt; male|female
 *   tv language village get [pos] | village set &lt;language&gt; [pos] [reassign]
 *   tv language entity set &lt;entities&gt; &lt;language&gt;
 *   tv debug stats | debug watch | debug say &lt;entities&gt; &lt;voice&gt; &lt;event&gt;
 * </pre>
 *
 * Everything is a thin shell over {@link VoiceCommandService} or the {@code voicepacks} facade;
 * the command itself only parses arguments, calls in, and formats translated components.
 */
public final class TalkingVillagersCommand {

	/**
	 * Shared random source; only debugSay draws from it, sampling one pitch per target entity from
	 * the voice's pitch setting.
	 */
	private static final SplittableRandom RANDOM = new SplittableRandom();

	/**
	 * Private constructor, because the class only holds static builders and handlers.
	 */
	private TalkingVillagersCommand() {
	}

	/**
	 * Registers the full tree once under talkingvillagers and then adds tv as a redirect to the
	 * returned root node, so both names parse the same children and carry the same permission
	 * checks. The top-level reload is gated to game masters; every other branch sets its own
	 * requirements in its builder.
	 */
	public static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
		final LiteralCommandNode<CommandSourceStack> root = dispatcher.register(Commands.literal("talkingvillagers")
				.then(Commands.literal("reload")
						.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
						.executes(TalkingVillagersCommand::reloadAll))
				.then(packs())
				.then(voice())
				.then(gender())
				.then(language())
				.then(debug()));
		// The alias has no children of its own; Brigadier follows the redirect and keeps parsing
		// at the root node, so a subcommand added to root serves both spellings.
		dispatcher.register(Commands.literal("tv").redirect(root));
	}

	// ---------------------------------------------------------------------------
	// packs
	// ---------------------------------------------------------------------------

	private static LiteralArgumentBuilder<CommandSourceStack> packs() {
		// List and info are open to every source; only reload needs game-master permission.
		return Commands.literal("packs")
				.then(Commands.literal("list")
						.executes(TalkingVillagersCommand::listPacks))
				.then(Commands.literal("info")
						.then(Commands.argument("pack", StringArgumentType.word())
								.suggests((context, builder) -> SharedSuggestionProvider.suggest(Voicepacks.index().active().keySet(), builder))
								.executes(TalkingVillagersCommand::packInfo)))
				.then(Commands.literal("reload")
						.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
						.executes(TalkingVillagersCommand::reloadPacks));
	}

	/**
	 * Prints one line per loaded pack file: broken ones in red, active ones in green and clickable
	 * to open their info, the rest in gray. Returns the number of active packs, or 0 when no pack
	 * file was found, in which case the pack directory is shown instead.
	 */
	private static int listPacks(final CommandContext<CommandSourceStack> context) {
		final PackIndex index = Voicepacks.index();
		final CommandSourceStack source = context.getSource();

		if (index.all().isEmpty()) {
			source.sendSuccess(() -> Component.translatable("commands.talkingvillagers.packs.none",
					Voicepacks.repository().directory().toString()), false);
			return 0;
		}

		source.sendSuccess(() -> Component.translatable("commands.talkingvillagers.packs.header",
				index.active().size(), index.all().size()), false);

		for (final LoadedPack loaded : index.all()) {
			final String file = loaded.source().getFileName().toString();

			if (loaded.pack().isEmpty()) {
				// getFirst would throw on an empty list, so a broken pack with no recorded errors
				// passes an empty string as the third argument instead.
				final String firstError = loaded.errors().isEmpty() ? "" : loaded.errors().getFirst().toString();
				source.sendSuccess(() -> Component.translatable("commands.talkingvillagers.packs.broken",
						file, loaded.errors().size(), firstError).withStyle(ChatFormatting.RED), false);
				continue;
			}

			final VoicePack pack = loaded.pack().get();
			// Active means the index picked this very loaded object for the id, compared by
			// reference: when two files declare the same pack id, only the one mapped in active()
			// is green and the other is listed as inactive.
			final boolean active = index.active().get(pack.id()) == loaded;
			MutableComponent line = Component.translatable(active
							? "commands.talkingvillagers.packs.entry"
							: "commands.talkingvillagers.packs.inactive",
					pack.name(), pack.version(), pack.voices().size(), pack.language(), file)
					.withStyle(active ? ChatFormatting.GREEN : ChatFormatting.GRAY);

			if (active) {
				line = clickable(line, "/tv packs info " + pack.id());
			}

			// line may be reassigned above, so it is copied into a final local before the lambda
			// captures it.
			final MutableComponent message = line;
			source.sendSuccess(() -> message, false);
		}

		return index.active().size();
	}

	/**
	 * Looks the id up in the index, and an unknown id fails with 0. Otherwise it sends a header
	 * with name, version and language, appending authors and description when present. It then
	 * sends one line per resolved voice and returns the pack's voice count.
	 */
	private static int packInfo(final CommandContext<CommandSourceStack> context) {
		final String id = StringArgumentType.getString(context, "pack");
		final CommandSourceStack source = context.getSource();
		final Optional<VoicePack> pack = Voicepacks.index().pack(id);

		if (pack.isEmpty()) {
			source.sendFailure(Component.translatable("commands.talkingvillagers.packs.unknown", id));
			return 0;
		}

		final VoicePack p = pack.get();
		final MutableComponent header = Component.translatable("commands.talkingvillagers.packs.info",
				p.name(), p.version(), p.language());

		if (!p.authors().isEmpty()) {
			header.append(" ").append(Component.translatable("commands.talkingvillagers.packs.info.authors",
					String.join(", ", p.authors())));
		}
		p.description().ifPresent(description -> header.append(Component.literal(" – " + description).withStyle(ChatFormatting.GRAY)));
		source.sendSuccess(() -> header, false);

		for (final ResolvedVoice voice : p.resolvedVoices()) {
			final Voice v = voice.voice();
			// Total number of lines over all events of the voice; for example, events with 3 and 2
			// lines give 5.
			final int lines = v.lines().values().stream().mapToInt(List::size).sum();
			// Entity kinds are sorted before they are mapped to ids, so the listing order is the
			// same between calls.
			final String entities = String.join(", ", v.entities().stream().sorted().map(EntityKind::id).toList());
			final MutableComponent line = Component.translatable("commands.talkingvillagers.packs.info.voice",
					v.name(), voice.ref().toString(), entities, gender(v.gender()), age(v.child()),
					voice.language(), lines);
			source.sendSuccess(() -> line, false);
		}

		return p.voices().size();
	}

	// ---------------------------------------------------------------------------
	// reload
	// ---------------------------------------------------------------------------

	private static int reloadAll(final CommandContext<CommandSourceStack> context) {
		// Config is reloaded synchronously before the pack reload starts. The confirmation is
		// broadcast to operators because the second argument is true.
		Configs.load();
		context.getSource().sendSuccess(() -> Component.translatable("commands.talkingvillagers.config.reloaded",
				Configs.serverFile().toString()), true);
		// Passes on the pack reload's result, which is always 1.
		return reloadPacks(context);
	}

	/**
	 * Starts the reload and returns 1 at once, before the new index exists, so the result message
	 * arrives later. thenAcceptAsync runs the report on the server executor, so the source is
	 * messaged from the server thread and not from the loader's thread.
	 */
	private static int reloadPacks(final CommandContext<CommandSourceStack> context) {
		final CommandSourceStack source = context.getSource();
		source.sendSuccess(() -> Component.translatable("commands.talkingvillagers.packs.reloading"), false);

		Voicepacks.reloadAsync().thenAcceptAsync(index -> {
			// Counts files that loaded but are not usable. For example, 5 files with 2 unusable
			// report 2 broken, next to the active pack and voice totals.
			final long broken = index.all().stream().filter(pack -> !pack.isUsable()).count();
			source.sendSuccess(() -> Component.translatable("commands.talkingvillagers.packs.reloaded",
					index.active().size(), index.voices().size(), broken), true);
		}, source.getServer());

		return 1;
	}

	// ---------------------------------------------------------------------------
	// voice
	// ---------------------------------------------------------------------------

	private static LiteralArgumentBuilder<CommandSourceStack> voice() {
		// get is open to every source; set, randomize, clear and say need game-master permission.
		// The optional force and newGender literals and the optional line argument each add a
		// second executes path that passes a different flag or value into the same handler.
		return Commands.literal("voice")
				.then(Commands.literal("get")
						.then(Commands.argument("target", EntityArgument.entity())
								.executes(TalkingVillagersCommand::getVoice)))
				.then(Commands.literal("set")
						.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
						.then(Commands.argument("targets", EntityArgument.entities())
								.then(Commands.argument("voice", IdentifierArgument.id())
										.suggests(TalkingVillagersCommand::suggestFittingVoices)
										.executes(context -> setVoice(context, false))
										.then(Commands.literal("force")
												.executes(context -> setVoice(context, true))))))
				.then(Commands.literal("randomize")
						.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
						.then(Commands.argument("targets", EntityArgument.entities())
								.executes(context -> randomize(context, true))
								.then(Commands.literal("newGender")
										.executes(context -> randomize(context, false)))))
				.then(Commands.literal("clear")
						.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
						.then(Commands.argument("targets", EntityArgument.entities())
								.executes(TalkingVillagersCommand::clearVoice)))
				.then(Commands.literal("say")
						.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
						.then(Commands.argument("target", EntityArgument.entity())
								.then(Commands.argument("event", StringArgumentType.word())
										.suggests(TalkingVillagersCommand::suggestEventsOfTarget)
										.executes(context -> say(context, OptionalInt.empty()))
										.then(Commands.argument("line", IntegerArgumentType.integer(0))
												.executes(context -> say(context,
														OptionalInt.of(IntegerArgumentType.getInteger(context, "line"))))))));
	}

	/**
	 * Non-living entities, and living ones without an identity, fail as unsupported. Otherwise it
	 * reports voice, gender, age, pitch, language and state. An entity with an identity but no
	 * resolvable voice still gets the message with '-' yet returns 0, so the result is 1 only when
	 * a voice resolved.
	 */
	private static int getVoice(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		final Entity entity = EntityArgument.getEntity(context, "target");
		final CommandSourceStack source = context.getSource();
		final Optional<VoiceIdentity> identity = entity instanceof LivingEntity living
				? VoiceCommandService.identity(living) : Optional.empty();

		if (identity.isEmpty()) {
			source.sendFailure(Component.translatable("commands.talkingvillagers.voice.unsupported", entity.getDisplayName()));
			return 0;
		}

		final VoiceIdentity id = identity.get();
		final Optional<ResolvedVoice> voice = id.voice().flatMap(VoiceCommandService::resolve);
		// The voice name is shown with its ref in parentheses, and a missing voice shows as '-'.
		final String voiceName = voice.map(v -> v.voice().name() + " (" + v.ref() + ")").orElse("-");
		final MutableComponent message = Component.translatable("commands.talkingvillagers.voice.get",
				entity.getDisplayName(),
				voiceName,
				gender(id.gender()),
				age(id.child()),
				String.format(Locale.ROOT, "%.2f", id.pitch()),
				id.language().orElse("-"),
				state(id));

		// When the voice offers a sample event, a clickable play link is appended that runs voice
		// say with the entity's UUID, so the click targets this exact entity whatever its name or
		// position.
		final Optional<VoiceEvent> sample = voice.flatMap(VoiceCommandService::sampleEvent);
		if (sample.isPresent()) {
			message.append(" ").append(clickable(
					Component.translatable("commands.talkingvillagers.voice.play").withStyle(ChatFormatting.AQUA),
					"/tv voice say " + entity.getStringUUID() + " " + sample.get().id()));
		}

		source.sendSuccess(() -> message, false);
		return voice.isPresent() ? 1 : 0;
	}

	/**
	 * Resolves the voice once, before touching any entity, and an unknown id fails without
	 * changes. Each target then lands in one outcome. OK counts as changed, and UNSUPPORTED, which
	 * covers every non-living entity, counts as skipped. WRONG_KIND and WRONG_AGE each send their
	 * own failure line but count as neither.
	 */
	private static int setVoice(final CommandContext<CommandSourceStack> context, final boolean force) throws CommandSyntaxException {
		final Collection<? extends Entity> targets = EntityArgument.getEntities(context, "targets");
		final Identifier id = IdentifierArgument.getId(context, "voice");
		final CommandSourceStack source = context.getSource();

		final Optional<ResolvedVoice> voice = VoiceCommandService.resolve(new VoiceRef(id.getNamespace(), id.getPath()));
		if (voice.isEmpty()) {
			source.sendFailure(Component.translatable("commands.talkingvillagers.say.unknown_voice", id.toString()));
			return 0;
		}

		int changed = 0;
		int skipped = 0;
		for (final Entity entity : targets) {
			final VoiceCommandService.SetResult result = entity instanceof LivingEntity living
					? VoiceCommandService.setVoice(living, voice.get(), force)
					: VoiceCommandService.SetResult.UNSUPPORTED;

			switch (result) {
				case OK -> changed++;
				case UNSUPPORTED -> skipped++;
				// The failure lists the voice's allowed entity kinds in sorted order, so the user
				// sees which targets would fit.
				case WRONG_KIND -> source.sendFailure(Component.translatable("commands.talkingvillagers.voice.set.wrong_kind",
						entity.getDisplayName(), voice.get().ref().toString(),
						String.join(", ", voice.get().voice().entities().stream().sorted().map(EntityKind::id).toList())));
				// The failure names the age the voice requires, taken from the voice's child flag.
				case WRONG_AGE -> source.sendFailure(Component.translatable("commands.talkingvillagers.voice.set.wrong_age",
						entity.getDisplayName(), voice.get().ref().toString(), age(voice.get().voice().child())));
			}
		}

		// Example: five targets with three OK, one non-living and one of the wrong kind give one
		// failure line, a skipped notice for 1 of 5 and a broadcast success for 3, and the command
		// returns 3.
		reportSkipped(source, skipped, targets.size());
		// count is a final copy of the loop counter for the lambda; nothing is broadcast when no
		// entity changed.
		final int count = changed;
		if (count > 0) {
			source.sendSuccess(() -> Component.translatable("commands.talkingvillagers.voice.set.success",
					count, voice.get().ref().toString()), true);
		}
		return count;
	}

	/**
	 * keepGender is true for the plain form and false when the newGender literal follows the
	 * targets. An entity counts as changed when the service returns a value.
	 */
	private static int randomize(final CommandContext<CommandSourceStack> context, final boolean keepGender) throws CommandSyntaxException {
		return forEachLiving(context, "targets",
				entity -> VoiceCommandService.randomize(entity, keepGender).isPresent(),
				count -> Component.translatable("commands.talkingvillagers.voice.randomize.success", count));
	}

	/**
	 * The boolean returned by mute decides whether an entity counts as changed; entities that
	 * forEachLiving filters out count as skipped.
	 */
	private static int clearVoice(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		return forEachLiving(context, "targets",
				VoiceCommandService::mute,
				count -> Component.translatable("commands.talkingvillagers.voice.clear.success", count));
	}

	/**
	 * The event id is checked against the catalog before the entity, so an unknown id fails even
	 * for an unsupported target. line is empty when the optional argument is left out, and the
	 * argument parser rejects negative values. A non-living target and a false result from the
	 * service end in the same nothing-to-say failure.
	 */
	private static int say(final CommandContext<CommandSourceStack> context, final OptionalInt line) throws CommandSyntaxException {
		final Entity entity = EntityArgument.getEntity(context, "target");
		final String eventId = StringArgumentType.getString(context, "event");
		final CommandSourceStack source = context.getSource();

		final Optional<VoiceEvent> event = EventCatalog.byId(eventId);
		if (event.isEmpty()) {
			source.sendFailure(Component.translatable("commands.talkingvillagers.say.unknown_event", eventId));
			return 0;
		}

		if (entity instanceof LivingEntity living && VoiceCommandService.say(living, event.get(), line)) {
			source.sendSuccess(() -> Component.translatable("commands.talkingvillagers.voice.say.success",
					entity.getDisplayName(), eventId), false);
			return 1;
		}

		source.sendFailure(Component.translatable("commands.talkingvillagers.voice.say.nothing", entity.getDisplayName(), eventId));
		return 0;
	}

	// ---------------------------------------------------------------------------
	// gender
	// ---------------------------------------------------------------------------

	private static LiteralArgumentBuilder<CommandSourceStack> gender() {
		// The targets argument is built first so that one literal per gender can hang beneath it,
		// as in gender set <targets> female; the literal text comes from each gender's id.
		final RequiredArgumentBuilder<CommandSourceStack, EntitySelector> set =
				Commands.argument("targets", EntityArgument.entities());

		// The list fixes which genders are offered as literals. Each lambda captures its own loop
		// variable, so each literal applies its own gender.
		for (final Gender gender : List.of(Gender.MALE, Gender.FEMALE)) {
			// An entity counts as changed when setGender returns a value or, failing that, when it
			// still has an identity, so only entities without one are reported as skipped.
			set.then(Commands.literal(gender.id())
					.executes(context -> forEachLiving(context, "targets",
							entity -> VoiceCommandService.setGender(entity, gender).isPresent()
									|| hasIdentity(entity),
							count -> Component.translatable("commands.talkingvillagers.gender.set.success",
									count, gender(gender)))));
		}

		// get is open to every source and only reads the identity; set is gated to game masters.
		return Commands.literal("gender")
				.then(Commands.literal("get")
						.then(Commands.argument("target", EntityArgument.entity())
								.executes(context -> {
									final Entity entity = EntityArgument.getEntity(context, "target");
									final Optional<VoiceIdentity> identity = entity instanceof LivingEntity living
											? VoiceCommandService.identity(living) : Optional.empty();
									if (identity.isEmpty()) {
										context.getSource().sendFailure(Component.translatable(
												"commands.talkingvillagers.voice.unsupported", entity.getDisplayName()));
										return 0;
									}
									// Unlike voice get, this returns 1 for any entity with an
									// identity, whether or not it has a voice.
									context.getSource().sendSuccess(() -> Component.translatable("commands.talkingvillagers.gender.get",
											entity.getDisplayName(), gender(identity.get().gender())), false);
									return 1;
								})))
				.then(Commands.literal("set")
						.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
						.then(set));
	}

	// ---------------------------------------------------------------------------
	// language
	// ---------------------------------------------------------------------------

	private static LiteralArgumentBuilder<CommandSourceStack> language() {
		// village get and village set take an optional position that defaults to the source's
		// block. set also accepts an optional reassign literal, either right after the language or
		// after the position. The whole entity branch needs game-master permission, while village
		// get is open.
		return Commands.literal("language")
				.then(Commands.literal("village")
						.then(Commands.literal("get")
								.executes(context -> villageLanguage(context, here(context)))
								.then(Commands.argument("pos", BlockPosArgument.blockPos())
										.executes(context -> villageLanguage(context, BlockPosArgument.getBlockPos(context, "pos")))))
						.then(Commands.literal("set")
								.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
								.then(Commands.argument("language", StringArgumentType.word())
										.suggests(TalkingVillagersCommand::suggestLanguages)
										.executes(context -> setVillageLanguage(context, here(context), false))
										.then(Commands.literal("reassign")
												.executes(context -> setVillageLanguage(context, here(context), true)))
										.then(Commands.argument("pos", BlockPosArgument.blockPos())
												.executes(context -> setVillageLanguage(context,
														BlockPosArgument.getBlockPos(context, "pos"), false))
												.then(Commands.literal("reassign")
														.executes(context -> setVillageLanguage(context,
																BlockPosArgument.getBlockPos(context, "pos"), true)))))))
				.then(Commands.literal("entity")
						.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
						.then(Commands.literal("set")
								.then(Commands.argument("targets", EntityArgument.entities())
										.then(Commands.argument("language", StringArgumentType.word())
												.suggests(TalkingVillagersCommand::suggestLanguages)
												.executes(TalkingVillagersCommand::setEntityLanguage)))));
	}

	/**
	 * BlockPos.containing floors each coordinate, so a source at (10.7, 64.0, -3.2) maps to block
	 * (10, 64, -4).
	 */
	private static BlockPos here(final CommandContext<CommandSourceStack> context) {
		return BlockPos.containing(context.getSource().getPosition());
	}

	/**
	 * Reports the village language at the position together with the configured language mode.
	 * Returns 1 when a language is found and 0 when none is, though the none message is still sent
	 * as a success.
	 */
	private static int villageLanguage(final CommandContext<CommandSourceStack> context, final BlockPos pos) {
		final CommandSourceStack source = context.getSource();
		final Optional<String> language = VoiceCommandService.villageLanguage(source.getLevel(), pos);
		final String mode = Configs.server().languageMode().id();

		if (language.isEmpty()) {
			source.sendSuccess(() -> Component.translatable("commands.talkingvillagers.language.village.none",
					pos.toShortString(), mode), false);
			return 0;
		}
		source.sendSuccess(() -> Component.translatable("commands.talkingvillagers.language.village.get",
				pos.toShortString(), language.get(), mode), false);
		return 1;
	}

	/**
	 * An invalid language returns 0 after parseLanguage has already sent the failure. The village
	 * language is set whatever the flag is; the service's returned count is reported only when
	 * reassign was asked for.
	 */
	private static int setVillageLanguage(final CommandContext<CommandSourceStack> context,
										  final BlockPos pos,
										  final boolean reassign) {
		final CommandSourceStack source = context.getSource();
		final Optional<String> language = parseLanguage(source, StringArgumentType.getString(context, "language"));
		if (language.isEmpty()) {
			return 0;
		}

		final int reassigned = VoiceCommandService.setVillageLanguage(source.getLevel(), pos, language.get(), reassign);
		source.sendSuccess(() -> Component.translatable("commands.talkingvillagers.language.village.set",
				pos.toShortString(), language.get()), true);
		// Both this message and the one above it are broadcast to operators.
		if (reassign) {
			source.sendSuccess(() -> Component.translatable("commands.talkingvillagers.language.village.reassigned",
					reassigned, language.get()), true);
		}
		return 1;
	}

	/**
	 * The language is parsed once, before the entities are read. An entity counts as changed when
	 * setLanguage returns a value or when it still has an identity.
	 */
	private static int setEntityLanguage(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		final Optional<String> language = parseLanguage(context.getSource(), StringArgumentType.getString(context, "language"));
		if (language.isEmpty()) {
			return 0;
		}

		return forEachLiving(context, "targets",
				entity -> VoiceCommandService.setLanguage(entity, language.get()).isPresent()
						|| hasIdentity(entity),
				count -> Component.translatable("commands.talkingvillagers.language.entity.set", count, language.get()));
	}

	/**
	 * A value that Languages rejects fails and yields empty. A valid value is normalized and
	 * returned even when no installed pack matches it; that case only adds a yellow warning, so a
	 * language can be assigned before a pack for it is installed.
	 */
	private static Optional<String> parseLanguage(final CommandSourceStack source, final String value) {
		if (!Languages.isValid(value)) {
			source.sendFailure(Component.translatable("commands.talkingvillagers.language.invalid", value));
			return Optional.empty();
		}

		final String language = Languages.normalize(value);
		// Each installed language is compared with the normalized value through Languages.matches,
		// not by plain equality.
		if (Voicepacks.index().languages().stream().noneMatch(installed -> Languages.matches(installed, language))) {
			source.sendSuccess(() -> Component.translatable("commands.talkingvillagers.language.not_installed", language)
					.withStyle(ChatFormatting.YELLOW), false);
		}
		return Optional.of(language);
	}

	// ---------------------------------------------------------------------------
	// debug
	// ---------------------------------------------------------------------------

	private static LiteralArgumentBuilder<CommandSourceStack> debug() {
		// The requirement sits on the debug literal itself, so stats, watch and say all need
		// game-master permission.
		return Commands.literal("debug")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.literal("stats")
						.executes(TalkingVillagersCommand::stats))
				.then(Commands.literal("watch")
						.executes(context -> {
							final CommandSourceStack source = context.getSource();
							// A player source toggles watching for that player, and any other
							// source toggles the single console flag. The command returns 1 when
							// watching is now on and 0 when it was turned off.
							final boolean watching = source.getPlayer() != null
									? SpeechWatchers.toggle(source.getPlayer())
									: SpeechWatchers.toggleConsole();
							source.sendSuccess(() -> Component.translatable(watching
									? "commands.talkingvillagers.watch.on"
									: "commands.talkingvillagers.watch.off"), false);
							return watching ? 1 : 0;
						}))
				.then(Commands.literal("say")
						.then(Commands.argument("targets", EntityArgument.entities())
								.then(Commands.argument("voice", IdentifierArgument.id())
										.suggests((context, builder) -> SharedSuggestionProvider.suggestResource(
												Voicepacks.index().voices().keySet().stream().map(TalkingVillagersCommand::toId).toList(), builder))
										.then(Commands.argument("event", StringArgumentType.word())
												.suggests((context, builder) -> SharedSuggestionProvider.suggest(
														EventCatalog.all().stream().map(VoiceEvent::id).toList(), builder))
												.executes(TalkingVillagersCommand::debugSay)))));
	}

	/**
	 * Sums the per-voice usage counts in the source's level; with a total of 0 it sends a plain
	 * notice and returns 0. Otherwise the header shows the total and the number of distinct
	 * voices, and entries are sorted by count in descending order, with ties broken by the ref's
	 * string. For example, refs A=3, B=3, C=5 list C first, then A and B in string order. Returns
	 * the total.
	 */
	private static int stats(final CommandContext<CommandSourceStack> context) {
		final CommandSourceStack source = context.getSource();
		final Map<VoiceRef, Integer> usage = VoiceCommandService.usage(source.getLevel());
		final int total = usage.values().stream().mapToInt(Integer::intValue).sum();

		if (total == 0) {
			source.sendSuccess(() -> Component.translatable("commands.talkingvillagers.stats.none"), false);
			return 0;
		}

		source.sendSuccess(() -> Component.translatable("commands.talkingvillagers.stats.header", total, usage.size()), false);
		usage.entrySet().stream()
				.sorted(Map.Entry.<VoiceRef, Integer>comparingByValue(Comparator.reverseOrder())
						.thenComparing(entry -> entry.getKey().toString()))
				.forEach(entry -> source.sendSuccess(() -> Component.translatable("commands.talkingvillagers.stats.entry",
						entry.getValue(), entry.getKey().toString()), false));
		return total;
	}

	/**
	 * Plays an event with an explicitly chosen voice on every selected entity, living or not,
	 * without looking at any voice the entity has assigned. The voice is looked up in the index
	 * directly and the event in the catalog, and either being unknown fails with 0. Returns how
	 * many entities actually spoke.
	 */
	private static int debugSay(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		final Collection<? extends Entity> targets = EntityArgument.getEntities(context, "targets");
		final Identifier voiceId = IdentifierArgument.getId(context, "voice");
		final String eventId = StringArgumentType.getString(context, "event");
		final CommandSourceStack source = context.getSource();

		final Optional<ResolvedVoice> voice = Voicepacks.index().voice(new VoiceRef(voiceId.getNamespace(), voiceId.getPath()));
		if (voice.isEmpty()) {
			source.sendFailure(Component.translatable("commands.talkingvillagers.say.unknown_voice", voiceId.toString()));
			return 0;
		}
		final Optional<VoiceEvent> event = EventCatalog.byId(eventId);
		if (event.isEmpty()) {
			source.sendFailure(Component.translatable("commands.talkingvillagers.say.unknown_event", eventId));
			return 0;
		}

		int spoken = 0;
		for (final Entity entity : targets) {
			// Pitch is sampled once per entity, so several targets speaking the same event can
			// sound different.
			final float pitch = voice.get().voice().pitch().sample(RANDOM);
			if (SpeechService.speak(entity, EntityVoices.state(entity), voice.get(), event.get(),
					EntityVoices.context(entity), pitch, 1.0F, true, null)) {
				spoken++;
			}
		}

		final int count = spoken;
		// A failure is sent only when no entity spoke at all; a partial result reports spoken and
		// total, for example 2 of 3.
		if (count == 0) {
			source.sendFailure(Component.translatable("commands.talkingvillagers.say.nothing", voiceId.toString(), eventId));
		} else {
			source.sendSuccess(() -> Component.translatable("commands.talkingvillagers.say.success", count, targets.size()), false);
		}
		return count;
	}

	// ---------------------------------------------------------------------------
	// suggestions
	// ---------------------------------------------------------------------------

	/**
	 * Voices fitting the kind and age of at least one selected entity, or every voice when the
	 * selector cannot be resolved yet. {@code set} rejects the mismatches per entity.
	 */
	private static CompletableFuture<Suggestions> suggestFittingVoices(final CommandContext<CommandSourceStack> context,
																	   final SuggestionsBuilder builder) {
		// A selector that fails to resolve while typing becomes an empty list, and an empty list
		// turns the filter off so that every voice is offered.
		Collection<? extends Entity> targets;
		try {
			targets = EntityArgument.getEntities(context, "targets");
		} catch (final CommandSyntaxException | RuntimeException e) {
			targets = List.of();
		}

		final Collection<? extends Entity> entities = targets;
		// A voice is kept when some target's kind is among the voice's entities and, for a living
		// target, its baby flag equals the voice's child flag; a non-living target matches on kind
		// alone. Example: a single baby villager keeps child villager voices and drops adult ones.
		final List<Identifier> ids = Voicepacks.index().voices().values().stream()
				.filter(voice -> entities.isEmpty() || entities.stream().anyMatch(entity -> EntityVoices.kindOf(entity)
						.filter(kind -> voice.voice().entities().contains(kind))
						.filter(kind -> !(entity instanceof LivingEntity living) || living.isBaby() == voice.voice().child())
						.isPresent()))
				.map(voice -> toId(voice.ref()))
				.toList();
		return SharedSuggestionProvider.suggestResource(ids, builder);
	}

	/** Events the target has lines for, falling back to the full catalog (tab completion must not throw). */
	private static CompletableFuture<Suggestions> suggestEventsOfTarget(final CommandContext<CommandSourceStack> context,
																		final SuggestionsBuilder builder) {
		// A non-living target, or one with no voice, yields an empty Optional, and that lets every
		// event pass the filter.
		List<String> events;
		try {
			final Entity entity = EntityArgument.getEntity(context, "target");
			final Optional<ResolvedVoice> voice = entity instanceof LivingEntity living
					? EntityVoices.voice(living) : Optional.empty();
			events = EventCatalog.all().stream()
					.filter(event -> voice.map(v -> v.voice().hasLines(event)).orElse(true))
					.map(VoiceEvent::id)
					.toList();
		} catch (final CommandSyntaxException | RuntimeException e) {
			events = EventCatalog.all().stream().map(VoiceEvent::id).toList();
		}
		return SharedSuggestionProvider.suggest(events, builder);
	}

	/** Every installed language. */
	private static CompletableFuture<Suggestions> suggestLanguages(final CommandContext<CommandSourceStack> context,
																   final SuggestionsBuilder builder) {
		// Offers the index's languages as stored; parseLanguage still checks whatever the user
		// actually types.
		return SharedSuggestionProvider.suggest(Voicepacks.index().languages(), builder);
	}

	// ---------------------------------------------------------------------------
	// helpers
	// ---------------------------------------------------------------------------

	/**
	 * Applies {@code action} to every living entity of a known kind in the selector, counts the
	 * successes and reports how many were skipped.
	 */
	private static int forEachLiving(final CommandContext<CommandSourceStack> context,
									 final String argument,
									 final EntityAction action,
									 final Function<Integer, Component> success) throws CommandSyntaxException {
		// An entity is skipped when it is not living, when its kind is unknown, or when the action
		// returns false, and the action runs only for entities that pass the first two checks. The
		// success message is built and broadcast only when at least one entity changed, and the
		// count becomes the command result.
		final Collection<? extends Entity> targets = EntityArgument.getEntities(context, argument);
		final CommandSourceStack source = context.getSource();
		int changed = 0;
		int skipped = 0;

		for (final Entity entity : targets) {
			if (entity instanceof LivingEntity living && EntityVoices.kindOf(living).isPresent()
					&& action.apply(living)) {
				changed++;
			} else {
				skipped++;
			}
		}

		reportSkipped(source, skipped, targets.size());
		final int count = changed;
		if (count > 0) {
			source.sendSuccess(() -> success.apply(count), true);
		}
		return count;
	}

	/**
	 * Single-method callback for forEachLiving, so both lambdas and method references such as
	 * VoiceCommandService::mute fit it.
	 */
	private interface EntityAction {
		boolean apply(LivingEntity entity);
	}

	/**
	 * Fallback for gender set and language set: an entity whose setter returned empty still counts
	 * as changed when it has an identity.
	 */
	private static boolean hasIdentity(final LivingEntity entity) {
		return VoiceCommandService.identity(entity).isPresent();
	}

	/**
	 * Sends the skipped and total counts, for example 2 and 7, in yellow, only when something was
	 * skipped; unlike the success lines it is not broadcast.
	 */
	private static void reportSkipped(final CommandSourceStack source, final int skipped, final int total) {
		if (skipped > 0) {
			source.sendSuccess(() -> Component.translatable("commands.talkingvillagers.skipped", skipped, total)
					.withStyle(ChatFormatting.YELLOW), false);
		}
	}

	/**
	 * Returns the text styled so that a click makes the viewer run the given command.
	 */
	private static MutableComponent clickable(final MutableComponent text, final String command) {
		// The hover text repeats the command that a click runs.
		return text.withStyle(style -> style
				.withClickEvent(new ClickEvent.RunCommand(command))
				.withHoverEvent(new HoverEvent.ShowText(Component.literal(command))));
	}

	private static Component age(final boolean child) {
		return Component.translatable(child ? "commands.talkingvillagers.word.child" : "commands.talkingvillagers.word.adult");
	}

	/**
	 * The translation key is built from the gender's id, so every gender id needs a matching word
	 * key.
	 */
	private static Component gender(final Gender gender) {
		return Component.translatable("commands.talkingvillagers.word." + gender.id());
	}

	/**
	 * Muted takes precedence over manual, and an identity that is neither shows as auto.
	 */
	private static Component state(final VoiceIdentity identity) {
		return Component.translatable("commands.talkingvillagers.word."
				+ (identity.muted() ? "muted" : identity.manual() ? "manual" : "auto"));
	}

	/**
	 * Reverse of the VoiceRef built from an identifier in setVoice and debugSay: the pack id
	 * becomes the namespace and the voice id becomes the path.
	 */
	private static Identifier toId(final VoiceRef ref) {
		return Identifier.fromNamespaceAndPath(ref.packId(), ref.voiceId());
	}
}
