// Stand-in for FML's IModBusEvent: marker for events fired on a mod's own event bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
