package com.dalmevik.android.buildacard.fathersday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void splashLeadsToGetStarted() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertNotNull(start.findViewById(R.id.panelSplash));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

		ShadowActivity.IntentForResult next = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(GetStartedActivity.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(Constants.GET_STARTED, next.requestCode);

		GetStartedActivity getStarted = Robolectric.buildActivity(GetStartedActivity.class, next.intent)
				.setup().get();
		assertNotNull(getStarted.findViewById(R.id.btnGetStarted));
	}
}
