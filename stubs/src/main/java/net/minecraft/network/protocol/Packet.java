// Stand-in for Minecraft's Packet: a message for a listener of type T (here only the block-entity data packet).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
