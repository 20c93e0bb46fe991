/* Stand-in for Minecraft's ServerLevel: a dimension players stand in; nothing of the world is simulated. */
package net.minecraft.server.level;

public class ServerLevel {}
