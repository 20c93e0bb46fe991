/* Stand-in for Minecraft's Font; nothing is rendered here. */
package net.minecraft.client.gui;

public class Font {}
