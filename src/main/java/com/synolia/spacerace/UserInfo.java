/*
 * Holds one player's progress as plain public fields, and restore copies a saved one in. The
 * three-argument constructor keeps the given scores array itself, while restore clones it.
 */
package com.synolia.spacerace;

/**
 * The player's progress: the highest unlocked level (zero-based), the selected weapon and the
 * best score of each of the 40 levels.
 */
public class UserInfo {

	public int level;
	public int weapons;
	public int[] scores;

	/**
	 * A first run: level 0, weapon 1 and no scores, as MainActivity's defaults.
	 */
	public UserInfo() {
		this(0, 1, new int[40]);
	}

	public UserInfo(int level, int weapons, int[] scores) {
		this.level = level;
		this.weapons = weapons;
		this.scores = scores;
	}

	/**
	 * Copies the saved progress into this one; the scores are copied, not shared.
	 */
	public void restore(UserInfo saved) {
		level = saved.level;
		weapons = saved.weapons;
		scores = saved.scores.clone();
	}
}
