// Stand-in for Fabric API's PacketSender, handed to connection callbacks; nothing of it is used.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
