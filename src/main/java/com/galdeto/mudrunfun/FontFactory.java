/*
 * Loads each font from the app's assets once per process and keeps it in a map keyed by its asset
 * path, so every later request for that path returns the same Typeface object.
 */
package com.galdeto.mudrunfun;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Makes each font of the app's assets once and keeps it.
 */
public class FontFactory {
	private static FontFactory instance = new FontFactory();
	private HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();
	/**
	 * Set by FriendPickerApplication when the process starts; getFont reads it on every cache
	 * miss, so it must be set before the first font is asked for.
	 */
	AssetManager assets;

	private FontFactory() {}

	public static FontFactory getInstance()
	{
		return instance;
	}

	public Typeface getFont(String font)
	{
		Typeface typeface = fonts.get(font);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(assets, font);
			fonts.put(font, typeface);
		}
		return typeface;
	}
}
