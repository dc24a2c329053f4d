/*
 * Starts the alpha2 activity under Robolectric and checks the canvas two ways: through the
 * activity's lifecycle and input with the game thread running, and by parking that thread with
 * hold and calling the ndkGameLib wrappers straight from the test. Most checks read single pixels
 * of the back buffer, which hold first clears to black. Game state lives in statics of alpha2 and
 * alpha2Canvas, so quit tears the activity down and clears the pause flag before the next test
 * builds a new one.
 */
package syronor.execreate.alphadia2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSoundPool;

/** The game at work, each part through the running alpha2 and the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	static final int TITLE = 0xff2050c0;	// the colour of the placeholder title.png
	ActivityController<alpha2> game;
	alpha2Canvas c;
	ndkGameLib ndk;

	@Before
	public void start(){
		// setup runs create, start and resume; the activity puts its canvas and library into
		// statics, read next.
		game = Robolectric.buildActivity(alpha2.class).setup();
		c = alpha2.canvas;
		ndk = alpha2Canvas.ndk;
	}

	@After
	public void quit(){
		// Skipped when a test has already destroyed the activity, which leaves alpha2.canvas null.
		if(alpha2.canvas != null) game.pause().stop().destroy();
		// A static flag, so a test ending while paused would hold the next game's loop.
		alpha2.com_pause_flg = 0;
	}

	/** Holds the game loop as onPause does, then lets the test call the wrappers like the engine. */
	void hold(){
		// 0 keeps the loop from ending the pause by itself.
		c.resume_fukki_flg = 0;
		alpha2.com_pause_flg = 1;
		int timer = alpha2.com_pause_flg_timer;
		// A changed timer proves the loop is parked, so no paint_game runs while the test draws.
		until(() -> alpha2.com_pause_flg_timer != timer);
		ndk.canvas = c;
		// Every pixel check starts from a black buffer.
		ndk.backTextureClear();
	}

	static void wait(int ms){
		alpha2Canvas.sleep(ms);
		// Runs what the game posted to the main thread, such as dialogs and the visibility change.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 2 s for the game thread to make done true. */
	static void until(BooleanSupplier done){
		for(int i = 0; i < 200 && !done.getAsBoolean(); i++) wait(10);
	}

	static boolean dialog(){
		return ShadowAlertDialog.getLatestAlertDialog() != null;
	}

	int px(int x, int y){
		return c.screen.getPixel(x, y);
	}

	int key(){
		return ndk.shared_mem.getInt(0);
	}

	boolean press(int code, int action){
		// Goes through the activity, so its own key handling runs first; returns whether the event
		// was consumed.
		return game.get().dispatchKeyEvent(new KeyEvent(action, code));
	}

	void touch(int x, int y, int action){
		long t = SystemClock.uptimeMillis();
		// Scales buffer coordinates up to view ones, the reverse of onTouchEvent, so the canvas
		// sees (x, y) again.
		c.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x * c.getWidth() / c.screen.getWidth(), y * c.getHeight() / c.screen.getHeight(), 0));
	}

	Intent click(int button){
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		wait(0);
		// Null when the button started no activity.
		return shadowOf(game.get()).getNextStartedActivity();
	}

	int record(String name) throws Exception {
		// The first int of the file, in native byte order.
		return ByteBuffer.wrap(Files.readAllBytes(new File(game.get().getFilesDir(), name).toPath())).order(ByteOrder.nativeOrder()).getInt();
	}

	@Test
	public void startPicksLibraryAndShowsEngineFrame(){
		assertFalse(alpha2Canvas.english_mode);
		assertEquals(1, alpha2Canvas.one_run_flg);
		// The first frame is already drawn: title at top left, black at the right edge.
		assertEquals(TITLE, px(2, 2));
		assertEquals(0xff000000, px(c.screen.getWidth() - 2, c.screen.getHeight() / 2));
	}

	@Test
	public void pauseHoldsLoopAndResumeShowsItAgain(){
		game.pause();
		assertEquals(1, alpha2.com_pause_flg);
		until(() -> alpha2.com_pause_flg_timer > 0);
		// Painted while parked; if the loop drew a frame, the red would be covered by the title.
		c.g.drawColor(0xffff0000);
		wait(200);
		assertEquals(0xffff0000, px(2, 2));
		game.resume();
		until(() -> px(2, 2) == TITLE);
		// Lets the posted setVisibility run before it is checked.
		wait(0);
		assertEquals(0, alpha2.com_pause_flg);
		assertEquals(View.VISIBLE, c.getVisibility());
		assertEquals(TITLE, px(2, 2));
	}

	@Test
	public void stopSuspendsSoundOnceAndRestartResumes(){
		game.pause().stop();
		// The byte at 2962 of shared memory reads 1 after a stop and 0 after a restart.
		assertEquals(1, ndk.shared_mem.get(2962));
		until(() -> c.suspend_flg == 1);
		assertEquals(1, c.suspend_flg);
		game.restart();
		assertEquals(0, ndk.shared_mem.get(2962));
		wait(200);
		assertEquals(0, c.suspend_flg);
		// Brings the activity back to resumed, so quit's pause follows a valid lifecycle.
		game.resume();
	}

	@Test
	public void destroyEndsLoopCarriesQuickLoadAndTitleKeyQuits() throws Exception {
		c.quick_load_enable = 1;
		// The quick-load setting is saved as record0 on destroy and read back by the next start.
		game.pause().stop().destroy();
		assertNull(alpha2.canvas);
		assertFalse(c.terminate_flg);
		assertEquals(1, record("record0"));
		// Builds a fresh activity, which loads what the last one saved.
		start();
		assertEquals(1, c.quick_load_enable);
		// A down at (240, 180) lands in the title end key the engine sets.
		touch(240, 180, MotionEvent.ACTION_DOWN);
		assertEquals(1, alpha2.finish_flg);
		assertTrue(game.get().isFinishing());
		game.pause().stop().destroy();
		// A destroy after finish kills the process; the finish flag goes back to 0 and record0 now
		// holds 2.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertEquals(0, alpha2.finish_flg);
		assertEquals(2, record("record0"));
	}

	@Test
	public void keysReachCanvasOrSystem(){
		hold();
		assertTrue(press(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN));
		assertEquals(KeyEvent.KEYCODE_BACK, key());
		press(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP);
		assertEquals(0, key());
		press(KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_DOWN);
		assertEquals(KeyEvent.KEYCODE_MENU, key());
		// The int at 1152 decides the volume keys: 0 keeps them in the app, 1 passes them on to
		// the system.
		ndk.shared_mem.putInt(1152, 0);
		assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN));
		ndk.shared_mem.putInt(1152, 1);
		assertFalse(press(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.ACTION_DOWN));
		c.key_reset();
		// With the dispatch flag set for back, back is consumed but no key code reaches the
		// engine.
		alpha2.dispachKeyFlg = 1;
		alpha2.dispachKeyevent = KeyEvent.KEYCODE_BACK;
		assertTrue(press(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN));
		assertEquals(0, key());
		alpha2.dispachKeyFlg = 0;
		touch(20, 170, MotionEvent.ACTION_DOWN);
		// The key at (20, 170) sends push code 1 on down, then end code 0 on up, overwriting the
		// 7.
		assertEquals(1, key());
		ndk.shared_mem.putInt(0, 7);
		touch(20, 170, MotionEvent.ACTION_UP);
		assertEquals(0, key());
	}

	@Test
	public void menuKeyOpensInquiryByLocale(){
		press(KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_DOWN);
		until(GameTest::dialog);
		// The menu key opens the inquiry dialog; its message names the FAQ.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("FAQ"));
		Intent mail = click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("(" + Build.MODEL + ")alpha2", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The mail text is the language's body, then the app's details on lines of their own.
		assertTrue(text, text.startsWith(new English().MAIL_BODY + "Package:syronor.execreate.alphadia2\nAppID:AD00420000\nVersion:1.0\n"));
		assertTrue(text.contains("PurchaseID:\n"));
		hold();
		// Called again directly, with the loop parked, to try the other two buttons.
		ndk.otoiawase_req();
		wait(0);
		assertEquals(new English().FAQ_URL, click(DialogInterface.BUTTON_NEUTRAL).getDataString());
		// The locale is global to the JVM, so the finally puts it back for later tests.
		Locale.setDefault(Locale.JAPAN);
		try{
			ndk.otoiawase_req();
			wait(0);
			assertEquals(new Japanese().DIALOG_BODY, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			// Cancel starts nothing.
			assertNull(click(DialogInterface.BUTTON_NEGATIVE));
		}finally{
			Locale.setDefault(Locale.US);
		}
	}

	@Test
	public void onScreenKeyJumpsToWebPage(){
		// With the loop running, this press ends in the page dialog, which shows web_url.
		touch(20, 170, MotionEvent.ACTION_DOWN);
		until(GameTest::dialog);
		assertEquals("http://www.example.com/", c.web_url);
		assertEquals(c.web_url, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Intent page = click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(c.web_url, page.getDataString());
		hold();
		// Returns 0 and opens the same dialog for the given page.
		assertEquals(0, ndk.jump_web_page("http://www.example.com/a"));
		wait(0);
		assertNull(click(DialogInterface.BUTTON_NEGATIVE));
	}

	@Test
	public void drawingPrimitives(){
		hold();
		ndk._setColor(0xff0000);
		ndk._fillRect(10, 10, 20, 20);
		// A 20 wide fill from 10 covers x 10 to 29, so 31 stays black.
		assertEquals(0xffff0000, px(15, 15));
		assertEquals(0xff000000, px(31, 15));
		ndk.setColor(0, 255, 0, 255);
		ndk.drawRect(40, 10, 20, 20);
		assertNotEquals(0xff000000, px(40, 15));
		// An outline leaves the centre black.
		assertEquals(0xff000000, px(50, 20));
		ndk.fillRoundRect(70, 10, 20, 20, 20, 20);
		assertEquals(0xff00ff00, px(80, 20));
		// Arcs of 20 on a 20 by 20 rect make a circle, so the corner stays black.
		assertEquals(0xff000000, px(70, 10));
		ndk._drawLine(0, 40, 100, 40);
		assertNotEquals(0xff000000, px(50, 40));
		ndk._draw_ofs_set(100, 0);
		ndk._fillRect(0, 0, 4, 4);
		// Offset by 100, the fill at (0, 0) lands at x 100 to 103.
		assertEquals(0xff00ff00, px(102, 2));
		ndk._draw_ofs_set(0, 0);
		ndk.fillRectRGB(0, 50, 10, 60, 0x0000ff, 0, 0);
		assertEquals(0xff0000ff, px(5, 55));
		// After resetting the offset, the same fill lands at the origin again.
		ndk._fillRect(0, 0, 4, 4);
		assertEquals(0xff00ff00, px(2, 2));
		ndk.drawTriangle_col(new int[]{0, 70, 20, 70, 0, 90, 30, 70, 50, 70, 30, 90}, 2, new int[]{0xff0000, 0xffff00}, 0, 0);
		assertEquals(0xffff0000, px(3, 73));
		assertEquals(0xffffff00, px(33, 73));
		// (17, 87) lies past the first triangle's long side, where x + (y - 70) passes 20.
		assertEquals(0xff000000, px(17, 87));
		ndk.drawPoly_col(100, 100, 200, 90, 0xffffff, new int[]{-10, -2, 10, -2, 10, 2, -10, 2}, 0, 0);
		// The poly rect becomes ±4 by ±20 round (100, 100): y 80 is inside, x 115 outside.
		assertEquals(0xffffffff, px(100, 80));
		assertEquals(0xff000000, px(115, 100));
		ndk.fillRectPolyAng(200, 100, 20, 45, 100, 0xffffff, 0, 0);
		// The square turned 45 degrees reaches about 14 px along each axis, so (200, 111) is
		// inside and the corner point (191, 91) outside.
		assertEquals(0xffffffff, px(200, 111));
		assertEquals(0xff000000, px(191, 91));
		ndk.backTextureClear();
		assertEquals(0xff000000, px(15, 15));
	}

	@Test
	public void text(){
		hold();
		ndk._setColor(0xffffff);
		assertTrue(ndk.get_str_width("AB") > ndk.stringWidth("A"));
		assertEquals(ndk.get_str_widthS("AB"), ndk._drawStringWidthCenter("AB", 100, 0));
		ndk.drawStringS_Right("WWW", 300, 100);
		// Right-aligned, the text ends at x 300 and nothing lies beyond it.
		assertTrue(lit(300 - ndk.stringWidth("WWW"), 300, 100, 100 + ndk.get_str_heightS()));
		assertFalse(lit(300, 320, 100, 100 + ndk.get_str_heightS()));
		assertEquals("  5", ndk.NumKeta(5, 3));
		assertEquals("abc", ndk.StrKeta("abcdef", 3));
		assertEquals(123, ndk.STR2INT_AREA("ab123cd", 2, 5));
		String[] lines = new String[3];
		// "abcde\nf" cut every 2 gives four lines; the buffer of three takes the first three.
		assertEquals(4, ndk.code_drawString_sub("abcde\nf", 0, 200, null, null, 0, 2, 0, 0, 0xffffff, 0, 0, lines));
		assertArrayEquals(new String[]{"ab", "cd", "e"}, lines);
		// The fourth line, "f", lies three line heights below y 200.
		assertTrue(lit(0, 40, 200 + 3 * ndk.get_str_heightS(), 200 + 4 * ndk.get_str_heightS()));
		ndk.backTextureClear();
		ndk._setSoftLabel(1, "OK");
		c.frame_end();
		// The right label is drawn flush with the buffer's right edge on the bottom line.
		assertTrue(lit(c.screen.getWidth() - ndk.stringWidth("OK"), c.screen.getWidth(), 440, 470));
		ndk.ver_draw(300, 300);
		assertTrue(lit(300 - ndk.stringWidth("00/00 00:00:00"), 300, 300, 330));
	}

	/** Whether any pixel of the area is not black. */
	boolean lit(int x0, int x1, int y0, int y1){
		for(int y = y0; y < y1; y++){
			for(int x = x0; x < x1; x++){
				if(px(x, y) != 0xff000000) return true;
			}
		}
		return false;
	}

	@Test
	public void imagesAndTextures() throws Exception {
		hold();
		assertEquals(-1, ndk.file_image_set("none.png", 1));
		assertEquals(0, ndk.file_image_set("title.png", 1));
		assertEquals(160, ndk.Iget_image_width(1));
		assertEquals(48, ndk.Iget_image_height(1));
		ndk.IdrawImageNumCutZoom(1, 0, 100, 0, 0, 10, 10, 20, 30);
		// A 10 by 10 cut zoomed to 20 by 30 at (0, 100) reaches x 19, not 21.
		assertEquals(TITLE, px(19, 129));
		assertEquals(0xff000000, px(21, 129));
		byte[] png = new byte[200];
		// Decodes from the bytes that file_read put into png, with the count it returned.
		assertEquals(0, ndk.image_set(png, 2, ndk.file_read("title.png", png, 200)));
		ndk.image_ptn_set_sub(0, 0, new short[]{0, 0, 5, 6}, 0, 0, 2, 0, 0);
		ndk._drawImageNum(2, 200, 200);
		assertEquals(TITLE, px(204, 205));
		// The pattern cuts 5 wide, so x 205 is past the image.
		assertEquals(0xff000000, px(205, 205));
		ndk.Iimage_free(2);
		assertEquals(0, ndk.Iget_image_width(2));
		int f = ndk.file_cash_set("title.png");
		assertEquals(-1, ndk.file_cash_set("none.png"));
		assertEquals(0, ndk.tex_image_set2(0, f, null, 0, 3, 0, 0));
		// The key colour is the title's own, so every pixel turns transparent and the draw leaves
		// black.
		ndk.flushTexture(3, 0x2050c0, 0, 0);
		ndk.IdrawImageNum(3, 200, 250);
		assertEquals(0xff000000, px(210, 260));
		assertEquals(5, ndk.FontReq(5, 4));
		ndk._setColor(0xffffff);
		// Right-aligned at x 100 of the texture, so only the far end of the 100 px cut is lit.
		ndk._drawString_sub("I", 100, 5, 2);
		ndk.tex_req_start(5);
		ndk.enableAlpha(0, 128);
		ndk.drawAtPointMapBuff_Write(5, 0, 300, 100, 100, 100, 30);
		ndk.tex_req_end();
		assertFalse(lit(0, 80, 300, 330));
		assertTrue(lit(80, 100, 300, 330));
		ndk.FontFree(5);
		assertNull(c._fontID._textures[5]);
	}

	@Test
	public void spritesAndRequests(){
		hold();
		ndk.file_image_set("title.png", 1);
		ndk.SprReq(0, 1, 10, 100, 0, 0, 10, 10, 2, 0, 0, 0, 0, 0);
		ndk.SprReqTrans(0, 5, 0);
		c.frame_end();
		// Drawn at x 10 first, then moved by 5 after the draw.
		assertEquals(TITLE, px(10, 100));
		c.frame_end();
		ndk.SprTransStop(0);
		int[] pos = new int[2];
		ndk.spr_rotate2(0, 0, 0, pos);
		// After two frames the sprite is at (20, 100), which turns to (-100, 20) about the origin.
		assertArrayEquals(new int[]{-100, 20}, pos);
		ndk.backTextureClear();
		c.frame_end();
		assertEquals(0xff000000, px(19, 100));
		// Stopped at x 20, it stays there on the next frame.
		assertEquals(TITLE, px(20, 100));
		ndk.FontReq(6, 2);
		ndk._setColor(0xffffff);
		ndk.spr_req_font_set(6);
		ndk.SprReq(1, 1, 20, 100, 0, 0, 40, 40, 1, 0, 0, 0, 0, 0);
		ndk.SprReqSort(0, 1);
		ndk.backTextureClear();
		ndk._drawString_sub("W", 40, 6, 0);
		c.frame_end();
		// Sorting down from level 0 draws both sprites, the highest level first.
		assertEquals(TITLE, px(21, 101));
		ndk.SprReqSort(2, 0);
		ndk.backTextureClear();
		c.frame_end();
		// With the lowest level at 2, only sprite 0 is drawn.
		assertEquals(TITLE, px(21, 101));
		ndk.backTextureClear();
		ndk.request_si_data(1, 100, 200, 4, 4, 0);
		// request_si_data only records; nothing shows until request_end.
		assertEquals(0xff000000, px(101, 201));
		ndk.request_end();
		assertEquals(TITLE, px(101, 201));
		ndk.request_data_reset();
		ndk.backTextureClear();
		ndk.request_end();
		// After the reset, request_end has nothing to draw.
		assertEquals(0xff000000, px(101, 201));
	}

	@Test
	public void effects(){
		hold();
		ndk.efe_all_reset(10, 0);
		ndk.effect_data_set(9);
		// efe9.png is missing, so slot 10 + 9 stays empty.
		assertEquals(0, ndk.Iget_image_width(19));
		ndk.file_image_set("title.png", 12);
		int set = ndk.effect_request(2, 0, 100, 0, 2);
		assertEquals(1, ndk.one_draw_efe_chk(2));
		ndk.draw_req_effect(set, 0);
		// Effect 2 uses slot 12: the 160 by 48 title at (0, 100) reaches (159, 147).
		assertEquals(TITLE, px(159, 147));
		ndk.efe_control();
		assertEquals(1, ndk.one_draw_efe_chk(2));
		ndk.efe_control();
		// A lifetime of 2 lasts one tick and goes on the second.
		assertEquals(0, ndk.one_draw_efe_chk(2));
		ndk.efe_kill(ndk.efe_req(2, 5, 0, 0, 0, 0, 0));
		assertEquals(0, ndk.one_draw_efe_chk(2));
		ndk.one_draw_efe_no_set(2);
		set = ndk.effect_request(2, 0, 0, 0, 5);
		// The mark before the request had no effect; this one makes the next draw the last.
		ndk.one_draw_efe_no_set(2);
		ndk.draw_req_effect(set, 0);
		assertEquals(0, ndk.one_draw_efe_chk(2));
		ndk.effect_request(2, 0, 0, 0, 0);
		// A tick of 0 removes the effect requested with lifetime 0.
		ndk.end_efe_parts_tbl_reset();
		assertEquals(0, ndk.one_draw_efe_chk(2));
		ndk.effect_work_init();
	}

	@Test
	public void sound(){
		hold();
		ShadowSoundPool pool = shadowOf(c.pool);
		String snd0 = new File(c.context.getCacheDir(), "snd0.wav").getPath();
		pool.clearPlayed();
		ndk.bgm_req(0);
		ndk.snd_req_sub(1, 0);
		ndk.snd_req_sub(1, 9);
		// The background plays looping for ever, the sound effect once; sound 9 has no asset and
		// plays nothing.
		assertEquals(-1, pool.getPathPlaybacks(snd0).get(0).loop);
		assertEquals(0, pool.getPathPlaybacks(snd0).get(1).loop);
		assertEquals(1, ndk.SoundStop(1));
		assertEquals(0, ndk.SoundStop(1));
		// Background stopped first, so stopping all finds only the sound effect.
		assertEquals(1, ndk.SoundStop(0));
		ndk.snd_req_sub(0, 0);
		ndk.snd_stop(0);
		// snd_stop of sound 0 also stopped the background playing it.
		assertEquals(0, ndk.SoundStop(1));
		ndk.snd_resource_init();
		assertTrue(c.gameWork.gameLibWork.sounds.isEmpty());
	}

	@Test
	public void filesAndRecords() throws Exception {
		hold();
		byte[] buf = new byte[400];
		assertEquals(8, ndk.file_read("title.png", buf, 8));
		assertEquals(new File("src/main/assets/title.png").length(), ndk.file_read_sub("title.png", buf, 400, 0));
		assertEquals(-1, ndk.file_read("none", buf, 8));
		assertEquals(-1, ndk.getRecord(5, buf, 4));
		// Only the first 2 of the 3 bytes are written.
		assertEquals(0, ndk.setRecord(5, new byte[]{1, 2, 3}, 2));
		assertEquals(2, ndk.getRecord(5, buf, 4));
		assertEquals(2, buf[1]);
		ndk.record_dir_get("save");
		// The new save folder has no record5 yet.
		assertEquals(-1, ndk.user_file_read("record5", buf));
		ndk.setRecord(5, new byte[]{7}, 1);
		assertTrue(new File(c.context.getFilesDir(), "save/record5").exists());
		assertEquals(1, ndk.file_read_sub("record5", buf, 400, 1));
		assertEquals(1, ndk.clear_save_read("record5"));
		// clear_save_read fills the canvas's clear buffer with the file's bytes.
		assertEquals(7, c.game_center_clear_buff[0]);
		ndk.doc_dir_get();
		// Back in the files folder, the 2-byte record5 written first.
		assertEquals(2, ndk.user_file_read("record5", buf));
	}

	@Test
	public void numbersAndDate(){
		hold();
		// cos 60 is 0.5, which is 2048 in twelfths of a 4096 scale.
		assertEquals(2048, ndk.cos_get(60));
		assertEquals(-4096, ndk.sin_get(270));
		assertEquals(4096, ndk.IMICRO3D_Util3D_sin12(null, 1024));
		assertEquals(-4096, ndk.IMICRO3D_Util3D_cos12(null, 2048));
		assertEquals(4, ndk.get_sqrt(24));
		assertEquals(20, ndk.abs_deg_ofs_calc(350, 10));
		assertEquals(180, ndk.abs_deg_ofs_calc(-90, 90));
		int[] date = new int[6];
		ndk.get_date(date);
		Calendar now = Calendar.getInstance();
		assertEquals(now.get(Calendar.YEAR), date[0]);
		assertEquals(now.get(Calendar.MONTH) + 1, date[1]);
	}

	@Test
	public void device(){
		hold();
		ndk.vib_set();
		assertEquals(100, shadowOf((android.os.Vibrator) c.context.getSystemService(android.content.Context.VIBRATOR_SERVICE)).getMilliseconds());
		ndk.movie_play_req("none.mp4", 1, 0);
		assertFalse(c.movie_play1_flg);
		// Any asset works, so the flag and the added view can be checked.
		ndk.movie_play_req("title.png", 1, 0);	// Robolectric's VideoView decodes nothing: any asset plays
		assertTrue(c.movie_play1_flg);
		ViewGroup content = game.get().findViewById(android.R.id.content);
		// Child 0 is the game's view; the video comes after it.
		VideoView v = (VideoView) content.getChildAt(1);
		assertTrue(shadowOf(v).getVideoPath().endsWith("title.png"));
		shadowOf(v).getOnCompletionListener().onCompletion(null);
		assertFalse(c.movie_play1_flg);
		assertEquals(1, content.getChildCount());
		assertFalse(ndk.isCracked());
		alpha2.crack_flg = 1;
		assertTrue(ndk.isCracked());
		// A static, so it is reset for later tests.
		alpha2.crack_flg = 0;
	}
}
