// Stand-in for Minecraft's ChatFormatting (text colours and styles), for compiling and running the mod without the game.
package net.minecraft;

public enum ChatFormatting {
    AQUA, GRAY, GREEN, RED, YELLOW, BOLD
}
