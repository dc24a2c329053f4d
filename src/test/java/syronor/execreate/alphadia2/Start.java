/*
 * Has no assertions, so the test passes unless launching, drawing or writing the image throws.
 */
package syronor.execreate.alphadia2;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game with Robolectric as its Android host: launches alpha2, lets the game thread draw
 * for about two seconds, writes the back buffer to target/screen.png, then pauses, stops and
 * destroys the activity. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		ActivityController<alpha2> game = Robolectric.buildActivity(alpha2.class).setup();
		// 20 rounds of 100 ms give about two seconds; idling the main looper each round runs work
		// posted to the UI thread.
		for(int i = 0; i < 20; i++){
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Without this, FileOutputStream fails when target does not exist yet.
		new File("target").mkdirs();
		try(FileOutputStream out = new FileOutputStream("target/screen.png")){
			// PNG is lossless, so the quality argument 100 has no effect.
			alpha2.canvas.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Follows Android's lifecycle order, so the activity's shutdown callbacks run.
		game.pause().stop().destroy();
	}
}
