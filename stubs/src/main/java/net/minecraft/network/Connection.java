// Stand-in for Minecraft's network Connection: client and server share one process here, so it carries nothing itself.
package net.minecraft.network;

public class Connection {
}
