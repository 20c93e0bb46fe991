/* Stand-in for Minecraft's ConnectionProtocol: only the play phase exists here. */
package net.minecraft.network;

public enum ConnectionProtocol { PLAY }
