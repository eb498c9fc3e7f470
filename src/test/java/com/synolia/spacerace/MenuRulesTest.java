/*
 * Checks the menu rules two ways: panels built directly on a PlainGL context and laid out at 800
 * by 480, and a GameHost started by the tests that need taps or the back action. backFrom() sends
 * mode 4 and checks that the live texture count returns to what the screen being reopened had when
 * first shown, so leaving a screen frees its textures.
 */
package com.synolia.spacerace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;

import com.synolia.render.PlainGL;
import com.synolia.render.TextSprite;
import com.synolia.render.TextureSprite;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules of the menus: unlocking of systems and levels, bonus icons, taps that must change
 * nothing and back navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuRulesTest {
	final Context context = RuntimeEnvironment.getApplication();
	final GL10 gl = PlainGL.create();
	final GameHost host = new GameHost();

	static int icon(TextSprite button) {
		return (Integer) getField(button, "icon");
	}

	@Test
	public void oneMoreSystemOpensPerTenUnlockedLevels() {
		// Pairs of unlocked level and open systems: one below level 10, then one more per ten
		// levels, never past four.
		int[][] openFor = { { 0, 1 }, { 9, 1 }, { 10, 2 }, { 29, 3 }, { 30, 4 }, { 39, 4 } };
		for (int[] c : openFor) {
			// A new panel for each case, each laid out with that case's level.
			SystemSelectPanel panel = new SystemSelectPanel(context, 1);
			panel.layoutLevels(gl, 800, 480, c[0]);
			for (int i = 1; i <= 4; i++)
				assertEquals("level " + c[0] + ", system " + i, i <= c[1], panel.buttons[i].isActive());
		}
	}

	@Test
	public void levelsUpToTheProgressLevelAreOpenAndShowTheirBonus() {
		UserInfo user = new UserInfo();
		// Level 12 unlocked, so in the second system (offset 10) levels 10, 11 and 12 are open.
		user.level = 12;
		user.scores[11] = 800;
		user.scores[12] = 950;
		user.scores[13] = 950; // a score past the progress level stays locked
		LevelScreen screen = new LevelScreen(context, 1);
		screen.layoutLevels(gl, 800, 480, user, 10);
		// buttons[1] is level index 10, labelled 11; it has no score, so it shows the plain icon.
		assertEquals("11", getField(screen.buttons[1], "text"));
		assertEquals(R.drawable.level_ico, icon(screen.buttons[1]));
		// 800 earns bonus2 and 950 bonus3, by the thresholds checked below.
		assertEquals(R.drawable.bonus2, icon(screen.buttons[2]));
		assertEquals(R.drawable.bonus3, icon(screen.buttons[3]));
		for (int i = 1; i <= 10; i++)
			assertEquals("level " + (9 + i), i <= 3, screen.buttons[i].isActive());
		assertEquals(R.drawable.level_locked_ico, icon(screen.buttons[4]));
	}

	@Test
	public void bonusIconThresholdsAreExclusive() {
		// Each threshold belongs to the lower icon: 300 is still bonus0 and 301 is bonus1.
		int[][] cases = { { 0, R.drawable.bonus0 }, { 300, R.drawable.bonus0 }, { 301, R.drawable.bonus1 },
				{ 750, R.drawable.bonus1 }, { 751, R.drawable.bonus2 }, { 900, R.drawable.bonus2 },
				{ 901, R.drawable.bonus3 } };
		for (int[] c : cases)
			assertEquals("score " + c[0], c[1], LevelScreen.getBonusDrawable(c[0]));
	}

	@Test
	public void tapsBesideEveryButtonChangeNothing() throws Exception {
		host.start();
		host.tap(438, 240);
		// A tap where there is no button leaves the screen as it was.
		host.tap(790, 20); // no button there
		assertEquals(8, host.renderer.getState());
		host.tap(184, 300);
		host.tap(790, 20);
		assertEquals(7, host.renderer.getState());
		host.tap(96, 160);
		assertEquals(0, host.renderer.getState());
		assertEquals(0, (int) (Integer) getField(host.renderer, "level"));
	}

	int backFrom(int textures) throws Exception {
		// Mode 4 is the back action; two frames give the next screen time to come up.
		host.view.setMode(4);
		host.frames(2);
		assertEquals("textures", textures, TextureSprite.liveTextureCount);
		return host.renderer.getState();
	}

	@Test
	public void backLeadsRaceToLevelsToSystemsToStartAndFreesWhatItLeaves() throws Exception {
		host.start();
		int start = TextureSprite.liveTextureCount;
		assertEquals(1, backFrom(start));
		host.tap(438, 240);
		int systems = TextureSprite.liveTextureCount;
		host.tap(184, 300);
		int levels = TextureSprite.liveTextureCount;
		host.tap(96, 160);
		// 300 frames into the race before going back from it.
		host.frames(300);
		assertEquals(7, backFrom(levels));
		assertEquals(8, backFrom(systems));
		assertEquals(1, backFrom(start));
	}
}
