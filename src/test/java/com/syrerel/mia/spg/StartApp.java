/*
 * Runs the app from its first screen against the test server and prints each new thing the user
 * would see, until Main loads bin/index.htm. Once the agreement dialog is accepted, it polls
 * Load's tip text, the latest toast and any newer dialog while the main looper moves on. It then
 * builds Main from the intent that Load started.
 */
package com.syrerel.mia.spg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.syrerel.mia.spg.webkit.TestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): the app as on a new install, with the host setting pointing at the
 * server stand-in. Prints what each screen shows until Main shows bin/index.htm.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/**
	 * The last printed line, so a value seen again on a later poll is printed only once.
	 */
	private String shown = "";

	private void print(String line) {
		// A null line, as when no toast has been shown yet, prints nothing.
		if (line != null && !line.equals(shown)) System.out.println(shown = line);
	}

	@Test
	public void start() {
		TestKit.host();
		System.out.println("server: " + TestKit.server().url());
		Load load = Robolectric.buildActivity(Load.class).setup().get();
		print("screen: Load");
		Dialog agreement = ShadowDialog.getLatestDialog();
		print("dialog: " + ((TextView) agreement.findViewById(R.id.weight_dialog_title)).getText() + " / "
				+ ((TextView) agreement.findViewById(R.id.weight_dialog_message)).getText());
		print("click: 同意");
		agreement.findViewById(R.id.bottom_right).performClick();
		TextView tip = load.findViewById(R.id.logintip);
		TestKit.waitFor(() -> {
			print("tip: " + tip.getText());
			print(ShadowToast.getLatestToast() == null ? null : "toast: " + ShadowToast.getTextOfLatestToast());
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The agreement dialog is skipped so it isn't printed again after it closes; only a
			// later dialog that is still showing gets printed.
			if (dialog != agreement && dialog.isShowing()) {
				print("dialog: " + ((TextView) dialog.findViewById(R.id.weight_dialog_message)).getText());
			}
			// Load finishing marks the hand-over to the next screen.
			return load.isFinishing();
		});
		Intent intent = shadowOf(load).getNextStartedActivity();
		print("screen: " + intent.getComponent().getShortClassName());
		Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		String url = shadowOf(TestKit.page(main)).getLastLoadedUrl();
		print("page: " + url);
		assertTrue(url.endsWith("bin/index.htm"));
	}
}
