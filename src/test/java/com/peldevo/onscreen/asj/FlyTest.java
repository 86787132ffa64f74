/*
 * Robolectric tests of Fly's frame animation and rotation. frame() turns a fly's background into
 * its drawable's resource name, so frame sequences compare as strings.
 */
package com.peldevo.onscreen.asj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlyTest {

	Context context = RuntimeEnvironment.getApplication();
	Fly fly = new Fly(context, 0, 320, 480);

	static String frame(Fly fly) {
		// Robolectric records the resource id a drawable was created from. OnScreenServerTest
		// reuses this helper.
		int id = shadowOf(fly.getBackground()).getCreatedFromResId();
		return fly.getContext().getResources().getResourceEntryName(id);
	}

	List<String> nextFrames(int count) {
		List<String> frames = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			fly.setFlyFootPosition(fly.getFlyFootPosition() + 1);
			frames.add(frame(fly));
		}
		return frames;
	}

	@Test
	public void framesWrapPerStatusAndStoppedFlyShowsCrawlFrames() {
		// From position 0, positions 1 to 5 show f1_2 to f1_6 and position 6 wraps to f1_1, a
		// six-frame cycle.
		assertEquals(Arrays.asList("f1_2", "f1_3", "f1_4", "f1_5", "f1_6", "f1_1", "f1_2"), nextFrames(7));

		fly.setFlyMoveHandes();
		fly.setFlyFootPosition(1);
		// The g1 set cycles through five frames, so position 5 wraps to g1_1.
		assertEquals(Arrays.asList("g1_2", "g1_3", "g1_4", "g1_5", "g1_1", "g1_2"), nextFrames(6));

		fly.setFlyTempStopped();
		fly.setFlyFootPosition(4);
		// Stopped, the fly reuses f1 frames but wraps after f1_5.
		assertEquals(Arrays.asList("f1_5", "f1_1", "f1_2"), nextFrames(3));
	}

	@Test
	public void rotationStaysWithin360() {
		// Rotation keeps its sign and drops whole turns: 370 gives 10, -370 gives -10, and 300
		// stays.
		fly.setFlyRotation(370);
		assertEquals(10, fly.getRotation(), 0);
		fly.setFlyRotation(-370);
		assertEquals(-10, fly.getFlyRotation(), 0);
		fly.setFlyRotation(300);
		assertEquals(300, fly.getFlyRotation(), 0);
	}
}
