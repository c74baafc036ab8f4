/*
 * Picks a random int in [howsmall, howbig) by scaling a float; an empty or reversed range returns
 * howsmall.
 */
package com.galdador.c5music.utility;

import java.util.Random;

public class MathUtils {
	private static final Random sRandom = new Random();
	public static int random(int howsmall, int howbig) {
		int diff;
		if (howsmall < howbig) {
			diff = howbig - howsmall;
			return (int) (howsmall + sRandom.nextFloat() * diff);
		}
		return howsmall;
	}
}
