package net.belralia.client;

/**
 * Observer handed to the audio engine with each payload it plays.
 */
public interface IAudioEngineObserver {
}
