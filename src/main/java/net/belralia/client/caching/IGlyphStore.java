package net.belralia.client.caching;

import net.belralia.shared.BiNuException;

/**
 * Responsible for persisting and retrieving glyphs, and
 * managing the complete dataset.
 *
 */
public interface IGlyphStore extends IStorageManager{

	/**
	 * Scan the glyph cache and persist any unpersisted glyphs
	 * as determined by the glyph cache commit pointer.
	 * @return The new commit pointer.
	 * @throws BiNuException on IO exception.
	 */
	public int persistGlyphs() throws BiNuException;
	
}
