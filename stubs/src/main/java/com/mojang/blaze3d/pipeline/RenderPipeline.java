// Stand-in for the game's RenderPipeline: names how a GUI quad is drawn (Java2D draws them all alike).
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
