package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.shared.BiNuException;

/**
 * Plays audio payloads; Engine loads an implementation by the class name the environment gives.
 */
public interface IAudioEngine {
	/**
	 * Stopping needs no payload and throws nothing, unlike play.
	 */
	public void stop();

	/**
	 * The observer travels with each payload rather than being set once on the engine.
	 */
	public void play(PUPPayloadPacket audioPayload, IAudioEngineObserver observer) throws BiNuException;
}
