package net.belralia.shared;

/**
 * An object that ObjectPool creates by class name and hands out again after reset() clears it.
 */
public interface IPoolable {
	/**
	 * Must clear every field, since a pooled object is handed out again.
	 */
	public void reset();
}
