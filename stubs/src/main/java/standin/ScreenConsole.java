// The host's window, mouse, keyboard and mod list (ModMenu's or NeoForge's config button), standing in for them as text in the launcher's console.
package standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Console lines starting with {@code :} act on the client's screen as a player would, and print it
 * once it has settled: {@code :menu} (the mod list's config button), {@code :screen},
 * {@code :press N}, {@code :type N text}, {@code :slide N 0..1}, {@code :drop path...},
 * {@code :tick [n]} (game ticks), {@code :close} (Escape), {@code :use selector} (a right click on a villager
 * or wandering trader: trading until the screen is closed). N is a widget's number in the print.
 */
public final class ScreenConsole {
    private static final Map<Integer, String> COLORS = Map.of(0xFFFF5555, "red", 0xFF808080, "grey", 0xFFFFFF55, "yellow");

    private ScreenConsole() {
    }

    public static void run(Launcher game, String line) {
        String[] words = line.substring(1).trim().split("\\s+", 3);
        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = minecraft.gui.screen();
        try {
            switch (words[0]) {
                case "menu" -> {
                    Screen mods = new ModList(game);
                    minecraft.gui.setScreen(mods);
                    ((Button) mods.children().getFirst()).onPress();
                }
                case "screen" -> { }
                case "press" -> {
                    AbstractWidget widget = widget(words);
                    if (widget instanceof CycleButton<?> cycle) cycle.onPress();
                    else ((Button) widget).onPress();
                }
                case "type" -> ((EditBox) widget(words)).setValue(words.length > 2 ? words[2] : "");
                case "slide" -> ((AbstractSliderButton) widget(words)).setValue(Double.parseDouble(words[2]));
                case "drop" -> screen.onFilesDrop(Arrays.stream(line.substring(1).trim().split("\\s+"))
                        .skip(1).map(file -> Path.of(file).toAbsolutePath()).toList());
                case "tick" -> game.ticks(words.length > 1 ? Integer.parseInt(words[1]) : 20);
                case "close" -> screen.onClose();
                case "use" -> use(game, words.length > 1 ? words[1] : "");
                default -> System.out.println("[host] :menu :screen :press N :type N text :slide N 0..1 :drop path... :tick [n] :close :use selector");
            }
        } catch (RuntimeException e) {
            System.out.println("[host] cannot do " + line + ": " + e);
        }
        settle(game);
        System.out.print(print());
    }

    /** The player right-clicks the first entity the selector finds (singleplayer); a merchant trades with them. */
    private static void use(Launcher game, String selector) {
        try {
            if (!(EntitySelector.parse(new StringReader(selector)).findEntities(game.source(4)).stream().findFirst().orElse(null)
                    instanceof AbstractVillager merchant)) throw new IllegalStateException("no villager or wandering trader: " + selector);
            merchant.setTradingPlayer(game.player);
            Minecraft.getInstance().gui.setScreen(new Trade(merchant));
        } catch (CommandSyntaxException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /** The player waits until the screen stops changing. */
    private static void settle(Launcher game) {
        String last = print();
        for (int i = 0, same = 0; i < 400 && same < 8; i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
            game.ticks(1);
            String now = print();
            same = now.equals(last) && ((ThreadPoolExecutor) Util.ioPool()).getActiveCount() == 0 ? same + 1 : 0;
            last = now;
        }
    }

    /** The widget the mouse or keyboard reaches: an inactive one takes no input. */
    private static AbstractWidget widget(String[] words) {
        AbstractWidget widget = widgets().get(Integer.parseInt(words[1]));
        if (!widget.active) throw new IllegalStateException("#" + words[1] + " is inactive");
        return widget;
    }

    /** Every widget of the screen in the printed order, the list rows' own widgets in their place. */
    private static List<AbstractWidget> widgets() {
        List<AbstractWidget> widgets = new ArrayList<>();
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen == null) return widgets;
        for (AbstractWidget widget : screen.children()) {
            if (widget instanceof ContainerObjectSelectionList<?> list) {
                for (ContainerObjectSelectionList.Entry<?> row : list.children()) {
                    row.children().forEach(child -> widgets.add((AbstractWidget) child));
                }
            } else {
                widgets.add(widget);
            }
        }
        return widgets;
    }

    /** The screen as text: its title, then each widget and list row with its text, value and state. */
    private static String print() {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen == null) return "[screen] none\n";
        StringBuilder out = new StringBuilder("[screen] " + screen.getTitle().getString() + "\n");
        int[] number = {0};
        for (AbstractWidget widget : screen.children()) {
            if (!(widget instanceof ContainerObjectSelectionList<?> list)) {
                out.append(describe(number[0]++, widget));
                continue;
            }
            for (ContainerObjectSelectionList.Entry<?> row : list.children()) {
                Drawn drawn = new Drawn();
                row.extractContent(drawn, -1, -1, false, 0);
                out.append("  |").append(drawn.icon == null ? "" : " [icon " + drawn.icon + "]");
                for (int i = 0; i < drawn.texts.size(); i++) {
                    String text = drawn.texts.get(i);
                    if (text.endsWith("…")) {
                        // Truncated: the mouse over the line shows all of it.
                        Drawn hovered = new Drawn();
                        row.extractContent(hovered, drawn.xs.get(i), drawn.ys.get(i), true, 0);
                        if (hovered.tooltip != null) text = hovered.tooltip;
                    }
                    String color = COLORS.get(drawn.colors.get(i));
                    out.append(i == 0 ? " " : "\n  |   ").append(text).append(color == null ? "" : " (" + color + ")");
                }
                out.append("\n");
                row.children().forEach(child -> out.append("  |").append(describe(number[0]++, (AbstractWidget) child)));
            }
        }
        return out.toString();
    }

    private static String describe(int number, AbstractWidget widget) {
        String kind = widget instanceof Button ? "button" : widget instanceof CycleButton ? "cycle"
                : widget instanceof AbstractSliderButton ? "slider" : widget instanceof EditBox ? "box" : "text";
        String text = widget.getMessage().getString();
        if (widget instanceof EditBox box) text += " = \"" + box.getValue() + "\"";
        return " #" + number + " " + kind + ": " + text.replace("\n", "\n       ")
                + (widget.active ? "" : " (inactive)")
                + (widget.getTooltip() == null ? "" : " — " + widget.getTooltip().message().getString()) + "\n";
    }

    /** What a row would draw: its icon and lines of text, and the tooltip the mouse brings up. */
    private static final class Drawn extends GuiGraphicsExtractor {
        Identifier icon;
        String tooltip;
        final List<String> texts = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();
        final List<Integer> xs = new ArrayList<>();
        final List<Integer> ys = new ArrayList<>();

        @Override
        public void blit(com.mojang.blaze3d.pipeline.RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                         int width, int height, int textureWidth, int textureHeight) {
            icon = texture;
        }

        @Override
        public void text(Font font, Component text, int x, int y, int color) {
            text(font, text.getString(), x, y, color);
        }

        @Override
        public void text(Font font, String text, int x, int y, int color) {
            texts.add(text);
            colors.add(color);
            xs.add(x);
            ys.add(y);
        }

        @Override
        public void centeredText(Font font, Component text, int x, int y, int color) {
            text(font, text, x, y, color);
        }

        @Override
        public void setTooltipForNextFrame(Component text, int x, int y) {
            tooltip = text.getString();
        }
    }

    /** The merchant's trade screen; closing it ends the trade. */
    private static final class Trade extends Screen {
        private final AbstractVillager merchant;

        Trade(AbstractVillager merchant) {
            super(merchant.getDisplayName());
            this.merchant = merchant;
        }

        @Override
        public void onClose() {
            merchant.setTradingPlayer(null);
            super.onClose();
        }
    }

    /** The mod list: a config button for each mod that offers a config screen. */
    private static final class ModList extends Screen {
        private final Launcher game;

        ModList(Launcher game) {
            super(Component.literal("Mods"));
            this.game = game;
        }

        @Override
        protected void init() {
            for (Object mod : game.modList) {
                // As in the mod list, the screen is made when the button is pressed.
                if (mod instanceof ModMenuApi api) {
                    configButton(() -> api.getModConfigScreenFactory().create(this));
                } else if (mod instanceof ModContainer container) {
                    container.getCustomExtension(IConfigScreenFactory.class)
                            .ifPresent(factory -> configButton(() -> factory.createScreen(container, this)));
                }
            }
        }

        private void configButton(Supplier<Screen> config) {
            addRenderableWidget(Button.builder(Component.literal("Configure"),
                    button -> minecraft.gui.setScreen(config.get())).build());
        }
    }
}
