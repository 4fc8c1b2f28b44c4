// Stand-in for Minecraft's EntitySelector: @s, @p, @a, @e with [type=...,limit=...,sort=...], a player name or a UUID.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    public static final String NOT_SINGLE = "Only one entity is allowed, but the provided selector allows more than one";

    private final char kind;
    private final String playerName;
    private final UUID uuid;
    private final Identifier type;
    private final boolean typeInverse;
    private final int maxResults;
    private final String sort;

    private EntitySelector(char kind, String playerName, UUID uuid, Identifier type, boolean typeInverse, int maxResults, String sort) {
        this.kind = kind;
        this.playerName = playerName;
        this.uuid = uuid;
        this.type = type;
        this.typeInverse = typeInverse;
        this.maxResults = maxResults;
        this.sort = sort;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.canRead() || reader.peek() != '@') {
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            String word = reader.getString().substring(start, reader.getCursor());
            try {
                return new EntitySelector('u', null, UUID.fromString(word), null, false, 1, "arbitrary");
            } catch (IllegalArgumentException e) {
                if (word.isEmpty() || word.length() > 16) {
                    reader.setCursor(start);
                    throw reader.error("Invalid name or UUID");
                }
                return new EntitySelector('n', word, null, null, false, 1, "arbitrary");
            }
        }
        reader.skip();
        char kind = reader.canRead() ? reader.read() : ' ';
        // Only @s, @p, @a and @e are read here; @r, which the game accepts, fails as an unknown
        // selector type.
        if ("spae".indexOf(kind) < 0) {
            reader.setCursor(start);
            throw reader.error("Unknown selector type '@" + kind + "'");
        }
        int limit = kind == 'a' || kind == 'e' ? Integer.MAX_VALUE : 1;
        Identifier type = null;
        boolean inverse = false;
        String sort = kind == 'p' ? "nearest" : "arbitrary";
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                int optionStart = reader.getCursor();
                String option = reader.readUnquotedString();
                reader.skipWhitespace();
                if (!reader.canRead() || reader.peek() != '=') throw reader.error("Expected value for option '" + option + "'");
                reader.skip();
                reader.skipWhitespace();
                if (option.equals("type")) {
                    inverse = reader.canRead() && reader.peek() == '!';
                    if (inverse) reader.skip();
                    type = IdentifierArgument.id().parse(reader);
                } else if (option.equals("limit") && kind != 's') {
                    int limitStart = reader.getCursor();
                    limit = reader.readInt();
                    if (limit < 1) {
                        reader.setCursor(limitStart);
                        throw reader.error("Limit must be at least 1");
                    }
                } else if (option.equals("sort") && kind != 's') {
                    int sortStart = reader.getCursor();
                    sort = reader.readUnquotedString();
                    if (!List.of("nearest", "furthest", "random", "arbitrary").contains(sort)) {
                        reader.setCursor(sortStart);
                        throw reader.error("Invalid or unknown sort type '" + sort + "'");
                    }
                } else {
                    // Only type, limit and sort are known here, so other options of the game, such
                    // as distance or tag, fail as unknown. A repeated option is not refused and
                    // its last value wins, where the game refuses a second limit, sort or
                    // non-negated type.
                    reader.setCursor(optionStart);
                    throw reader.error("Unknown option '" + option + "'");
                }
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                } else if (reader.canRead() && reader.peek() != ']') {
                    throw reader.error("Expected end of options");
                }
            }
            if (!reader.canRead()) throw reader.error("Expected end of options");
            reader.skip();
        }
        return new EntitySelector(kind, null, null, type, inverse, limit, sort);
    }

    /** The matching entities of the source's level (players of the whole server for @a and names), in the sort's order (nearest first for @p). */
    public List<? extends Entity> findEntities(CommandSourceStack source) {
        List<Entity> found = new ArrayList<>();
        switch (kind) {
            case 's' -> {
                if (source.getEntity() != null) found.add(source.getEntity());
            }
            case 'p' -> found.addAll(source.getLevel().players());
            case 'a' -> found.addAll(source.getServer().getPlayerList().getPlayers());
            case 'n' -> {
                for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                    if (player.getName().getString().equalsIgnoreCase(playerName)) found.add(player);
                }
            }
            // A UUID and @e look only in the source's level here, while the game searches every
            // level for a UUID, and for @e unless a position or distance option limits it.
            default -> {
                for (Entity entity : source.getLevel().getAllEntities()) {
                    if (kind == 'e' ? entity.isAlive() : entity.getUUID().equals(uuid)) found.add(entity);
                }
            }
        }
        if (type != null) {
            String wanted = type.toString();
            found.removeIf(entity -> entity.getType().toString().equals(wanted) == typeInverse);
        }
        Vec3 origin = source.getPosition();
        Comparator<Entity> nearest = Comparator.comparingDouble(entity -> distanceSqr(entity, origin));
        switch (sort) {
            case "nearest" -> found.sort(nearest);
            case "furthest" -> found.sort(nearest.reversed());
            case "random" -> Collections.shuffle(found);
            default -> { }
        }
        return found.size() > maxResults ? found.subList(0, maxResults) : found;
    }

    private static double distanceSqr(Entity entity, Vec3 origin) {
        double dx = entity.getX() - origin.x();
        double dy = entity.getY() - origin.y();
        double dz = entity.getZ() - origin.z();
        return dx * dx + dy * dy + dz * dz;
    }
}
