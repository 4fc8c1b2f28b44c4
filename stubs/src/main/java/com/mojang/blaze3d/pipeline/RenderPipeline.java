// Stand-in for Blaze3D's RenderPipeline, for compiling and running the mod without the game.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
}
