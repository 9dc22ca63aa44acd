package app.ble.types;

/**
 * Marker for the packet builders; it declares no members.
 */
public interface PacketTypes {
}
