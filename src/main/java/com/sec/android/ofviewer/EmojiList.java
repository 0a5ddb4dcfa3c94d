/*
 * Scans a string code point by code point and reports whether any falls in a fixed set of emoji
 * ranges.
 */
package com.sec.android.ofviewer;

/**
 * Tells whether a text holds an emoji.
 */
public class EmojiList {
	/** Code point ranges of the emoji blocks: {first, last} */
	private static final int[][] EMOJI_RANGES = {
			{0x1F000, 0x1FAFF},	// mahjong, cards, enclosed, pictographs, emoticons, transport, symbols
			{0x2600, 0x27BF},	// miscellaneous symbols and dingbats
			{0x2B00, 0x2BFF},	// arrows and stars
			{0xFE0F, 0xFE0F},	// emoji presentation selector
	};

	public static boolean hasEmojiString(String text) {
		for (int i = 0; i < text.length(); ) {
			// codePointAt joins surrogate pairs, so U+1F600 is tested whole, and charCount of 2
			// then steps past both chars.
			int codePoint = text.codePointAt(i);
			for (int[] range : EMOJI_RANGES) {
				if (codePoint >= range[0] && codePoint <= range[1]) return true;
			}
			i += Character.charCount(codePoint);
		}
		// An empty string gives false; a null one throws on text.length().
		return false;
	}
}
