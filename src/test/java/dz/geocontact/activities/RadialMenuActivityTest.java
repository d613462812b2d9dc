/*
 * Tests the radial main menu in native graphics mode, so drawing into a Bitmap gives real pixels.
 * Signed out, the connection bar shows a Connexion button; after sign-in it shows the user's name.
 * Wedge colours are sampled at fixed angles, a tap on one wedge must open the survey list, and an
 * EXIT intent must finish the screen before any menu is built.
 */
package dz.geocontact.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import dz.geocontact.R;
import dz.geocontact.TestServer;
import dz.geocontact.newui.activity.SurveyListeActivity;
import server.Server;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadialMenuActivityTest {

	private Server server;

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void menuIsDrawnAroundItsCentreAndHistoriqueOpensTheSurveyList() throws Exception {
		server = TestServer.start();
		RadialMenuActivity signedOut = Robolectric.buildActivity(RadialMenuActivity.class).setup().get();
		LinearLayout bar = (LinearLayout) signedOut.findViewById(R.id.connectionLayout);
		assertEquals("Connexion", ((Button) bar.getChildAt(1)).getText().toString());

		TestServer.signIn(server, "agent", "agent-pass");
		RadialMenuActivity menu = Robolectric.buildActivity(RadialMenuActivity.class).setup().visible().get();
		bar = (LinearLayout) menu.findViewById(R.id.connectionLayout);
		assertEquals("agent", ((TextView) bar.getChildAt(1)).getText().toString());

		RadialMenuWidget pie = (RadialMenuWidget) ((LinearLayout) menu.findViewById(R.id.container)).getChildAt(0);
		assertTrue(pie.getWidth() > 0);
		Bitmap drawn = Bitmap.createBitmap(pie.getWidth(), pie.getHeight(), Bitmap.Config.ARGB_8888);
		pie.draw(new Canvas(drawn));
		// r is half the smaller side. Samples at 0.85 r from the centre stay inside the pie, and
		// since screen y grows downward, positive angles turn clockwise from the right, so -80
		// degrees lies just right of the top.
		float cx = pie.getWidth() / 2f, cy = pie.getHeight() / 2f, r = Math.min(cx, cy);
		// The first entry's wedge is on top, in its colour; five entries of 72 degrees follow clockwise.
		assertEquals(Color.rgb(7, 105, 167), drawn.getPixel((int) (cx + 0.85f * r * Math.cos(Math.toRadians(-80))),
				(int) (cy + 0.85f * r * Math.sin(Math.toRadians(-80)))));
		assertEquals(Color.rgb(75, 135, 17), drawn.getPixel((int) (cx + 0.85f * r * Math.cos(Math.toRadians(64))),
				(int) (cy + 0.85f * r * Math.sin(Math.toRadians(64)))));

		// The tap point sits 54 degrees clockwise from the right at 0.7 r, on the wedge whose
		// entry opens the survey list.
		float x = cx + 0.7f * r * (float) Math.cos(Math.toRadians(54)), y = cy + 0.7f * r * (float) Math.sin(Math.toRadians(54));
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart make a tap.
		pie.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		pie.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(SurveyListeActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		// started to close the application, it builds no menu
		RadialMenuActivity exit = Robolectric.buildActivity(RadialMenuActivity.class,
				new Intent(menu, RadialMenuActivity.class).putExtra("EXIT", true)).create().get();
		// Only create() ran, and the EXIT extra must finish the activity there without inflating
		// the menu container.
		assertTrue(exit.isFinishing());
		assertNull(exit.findViewById(R.id.container));
	}
}
