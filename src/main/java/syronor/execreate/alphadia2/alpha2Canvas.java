/*
 * Runs the game on its own thread and draws it: ndkGameLib calls back into this view, whose
 * methods draw into a fixed-size back buffer bitmap, load images and sounds from the assets, keep
 * sprites and effects in slot tables, and read and write record files. The thread obeys the static
 * pause and stop flags of alpha2, and each frame it paints, lets frame_end add the soft labels and
 * sprites, and posts an invalidate so onDraw scales the buffer onto the view. Input goes the other
 * way: keys and touches write a code into the int at offset 0 of ndk.shared_mem, which the engine
 * reads. Many methods differ only in name and share one body.
 */
package syronor.execreate.alphadia2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The game's view: the native engine draws through ndkGameLib into the back buffer screen, and
 * onDraw shows it. The game thread runs ndk.init, then one ndk.paint_game a frame, then ndk.end.
 */
public class alpha2Canvas extends View implements Runnable {

	static ndkGameLib ndk;
	static boolean english_mode;
	/**
	 * Milliseconds each loop pass sleeps while the game is paused or its rendering is held.
	 */
	static int pause_wait = 10;
	/**
	 * Becomes 1 once the first frame has been painted; the test reads it to know the game is up.
	 */
	static int one_run_flg = 0;

	Context context;
	alpha2 _parent;
	Thread _thread;
	Paint gpaint = new Paint();
	String web_url;
	byte[] game_center_clear_buff = new byte[256];
	/**
	 * suspend_flg is 1 while the sound is held by a stop; resume_fukki_flg counts the paused
	 * passes left before the loop clears the pause itself.
	 */
	int suspend_flg, resume_fukki_flg, quick_load_enable;
	boolean movie_play1_flg, terminate_flg, destroy_flg;

	App app = new App();
	GameWork gameWork = new GameWork();
	FontID _fontID = new FontID();
	Tex2D tex2d = new Tex2D();

	Bitmap screen;
	Canvas g;
	Paint cpaint = new Paint();	// fills given their own 0xRRGGBB colour
	/**
	 * Null until setGlViewPort; then onDraw maps the buffer to this rect, and onTouchEvent maps
	 * touches back through it.
	 */
	Rect viewport;
	/**
	 * Key id to {left, top, right, bottom, push code, end code} in buffer coordinates; a new
	 * request with the same id replaces the old one.
	 */
	Map<Integer, int[]> sys_key = new HashMap<Integer, int[]>();
	int[] title_end_key;
	/**
	 * Where records and user files are read and written; it starts at the app's files folder and
	 * record_dir_get or doc_dir_get move it.
	 */
	File record_dir;
	/**
	 * Whole asset files kept in memory; file_cash_set returns their index and entries are only
	 * appended.
	 */
	List<byte[]> file_cash = new ArrayList<byte[]>();
	SoundPool pool;
	/**
	 * Sprites by slot; frame_end draws those whose level reaches sort_lv.
	 */
	Draw[] spr = new Draw[256];
	/**
	 * Drawn in the order they were added, on each request_end, until request_data_reset.
	 */
	List<Draw> req = new ArrayList<Draw>();
	/**
	 * Effects by slot; effect_request takes the first empty one.
	 */
	Draw[] efe = new Draw[64];
	/**
	 * spr_font -1 means the next sprite uses an image; sort_lv at its minimum lets every sprite
	 * through; effect n's image sits in slot bmp_st + n.
	 */
	int spr_font = -1, sort_lv = Integer.MIN_VALUE, bmp_st;
	boolean sort_rev;
	/**
	 * Decoded bitmaps must be mutable, or flushTexture's setPixels would throw.
	 */
	static final BitmapFactory.Options MUTABLE = new BitmapFactory.Options();
	static { MUTABLE.inMutable = true; }

	static class App {
		/**
		 * resume_render_stop counts loop passes that skip painting.
		 */
		int resume_render_stop, resume_scrn_timer;
		boolean resume_view_flg;
	}

	static class GameWork {
		GameLib gameLibWork = new GameLib();
	}

	/** The game library's work tables. */
	static class GameLib {
		/**
		 * Images by number; a pattern in ptn under the same number gives {cut x, cut y, cut width,
		 * cut height} for _drawImageNum.
		 */
		Bitmap[] images = new Bitmap[256];
		short[][] ptn = new short[256][];
		/**
		 * Left and right labels, drawn at the bottom of every frame by frame_end.
		 */
		String[] soft_label = {"", ""};
		Map<Integer, Integer> sounds = new HashMap<Integer, Integer>();	// sound num -> SoundPool id
		List<int[]> streams = new ArrayList<int[]>();	// {stream id, sound num}
		/**
		 * The looping stream; the same array sits in streams, so removal by identity drops exactly
		 * it.
		 */
		int[] bgm;
	}

	static class FontID {
		Bitmap[] _textures = new Bitmap[64];
	}

	/** One image draw: a sprite, a request or an effect. */
	static class Draw {
		Bitmap b;
		/**
		 * cx to ch is the cut from the bitmap, dw and dh the drawn size, level the sort key, dx
		 * and dy the move after each frame, frames the lifetime of an effect and no its effect
		 * number.
		 */
		int x, y, cx, cy, cw, ch, dw, dh, level, dx, dy, frames, no;
		/**
		 * Set on an effect to drop it after its next draw.
		 */
		boolean one;

		Draw(Bitmap b, int x, int y, int cx, int cy, int cw, int ch, int dw, int dh, int level){
			this.b = b; this.x = x; this.y = y; this.cx = cx; this.cy = cy;
			this.cw = cw; this.ch = ch; this.dw = dw; this.dh = dh; this.level = level;
		}
	}

	public alpha2Canvas(Context context, alpha2 parent, int width, int height){
		super(context);
		this.context = context;
		_parent = parent;
		// The buffer has the game's own size; onDraw scales it to whatever size the view has.
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		g = new Canvas(screen);
		record_dir = context.getFilesDir();
		// The last instance's onPause left com_pause_flg set, which would hold this loop for good.
		alpha2.com_pause_flg = 0;
		// Started last, after screen, g and record_dir are set, since run uses them at once.
		_thread = new Thread(this);
		_thread.start();
	}

	public void run(){
		// ndk.init runs on this thread before the first frame, and ndk.end after the last, so the
		// engine sees one thread only.
		ndk.init(this);
		while(!terminate_flg){
			// suspend_flg makes the sound pause once per stop instead of on every pass.
			if(alpha2.stop_flg != 0 && suspend_flg == 0){
				SoundCtrl(0);
				suspend_flg = 1;
			}
			if(alpha2.com_pause_flg != 0){
				// The counter shows the loop is parked in this branch; the test's hold waits for
				// it to move.
				alpha2.com_pause_flg_timer++;
				// Counts down only from a positive value: with 3, the third paused pass clears the
				// pause; with 0 the pause lasts until cleared from outside.
				if(resume_fukki_flg > 0 && --resume_fukki_flg == 0){
					alpha2.com_pause_flg = 0;
				}
				sleep(pause_wait);
			}
			else if(app.resume_render_stop > 0){
				app.resume_render_stop--;
				sleep(pause_wait);
			}
			else{
				if(app.resume_view_flg){
					app.resume_view_flg = false;
					// Visibility must change on the UI thread, so it is posted rather than set
					// here.
					post(new Runnable(){
						public void run(){
							setVisibility(VISIBLE);
						}
					});
				}
				ndk.paint_game(this, gameWork.gameLibWork);
				frame_end();
				one_run_flg = 1;
				// postInvalidate, not invalidate, because this is not the UI thread.
				postInvalidate();
				// About 33 ms between frames, so at most some 30 frames a second, less whatever
				// painting takes.
				sleep(33);
			}
		}
		ndk.end(this);
		// Goes back to false only after ndk.end has returned, so a caller can see the loop has
		// finished.
		terminate_flg = false;
	}

	/** After each frame's paint: the soft-key labels, then the sprites, which then move. */
	void frame_end(){
		GameLib gl = gameWork.gameLibWork;
		// One font line up from the bottom edge, so labels sit on the last text line.
		int y = screen.getHeight() - get_str_heightS();
		text(g, gl.soft_label[0], 0, y, 0);
		// Align 2 right-aligns the second label against the right edge.
		text(g, gl.soft_label[1], screen.getWidth(), y, 2);
		List<Draw> l = new ArrayList<Draw>();
		for(Draw d : spr){
			if(d != null && d.level >= sort_lv) l.add(d);
		}
		// Ascending by default, so higher levels are drawn later and end on top; sort_rev draws
		// the highest first. The sort is stable, so equal levels keep slot order.
		Collections.sort(l, new Comparator<Draw>(){
			public int compare(Draw a, Draw b){
				return sort_rev ? b.level - a.level : a.level - b.level;
			}
		});
		for(Draw d : l){
			draw(d);
			// Moves after drawing: a sprite at x 10 with dx 5 is drawn at 10, then 15, then 20 on
			// the next frames.
			d.x += d.dx;
			d.y += d.dy;
		}
	}

	static void sleep(int ms){
		try{
			// An interrupt is swallowed and its status cleared, so only terminate_flg ends the
			// game loop.
			Thread.sleep(ms);
		}catch(InterruptedException e){}
	}

	@Override
	protected void onDraw(Canvas canvas){
		// The null source takes the whole buffer, scaled to the viewport or the whole view.
		canvas.drawBitmap(screen, null, view_rect(), null);
	}

	Rect view_rect(){
		return viewport != null ? viewport : new Rect(0, 0, getWidth(), getHeight());
	}

	void resume_prog(){
		SoundCtrl(1);
		suspend_flg = 0;
		// onStop set stop_flg; left set, the loop would suspend the sound again at once.
		alpha2.stop_flg = 0;
		// Clears a key that was down at the stop, so it is not read as still held.
		key_reset();
	}

	void key_reset(){
		// 0 in the key word means no key.
		ndk.shared_mem.putInt(0, 0);
	}

	boolean onKeyEventBack(KeyEvent event){
		return key(event);
	}

	boolean onKeyEventMenu(KeyEvent event){
		return key(event);
	}

	boolean key(KeyEvent event){
		// Down writes the key code; up and any other action write 0. The event is always consumed.
		ndk.shared_mem.putInt(0, event.getAction() == KeyEvent.ACTION_DOWN ? event.getKeyCode() : 0);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		Rect v = view_rect();
		// Maps view coordinates to buffer ones: with a view twice the buffer's width, a touch at
		// 40 becomes 20.
		int x = (int) ((event.getX() - v.left) * screen.getWidth() / v.width());
		int y = (int) ((event.getY() - v.top) * screen.getHeight() / v.height());
		int action = event.getAction();
		for(int[] k : sys_key.values()){
			// Down sends the key's push code, up or any other action but a move its end code; if
			// keys overlap, the last one iterated wins.
			if(inside(k, x, y) && action != MotionEvent.ACTION_MOVE) ndk.shared_mem.putInt(0, action == MotionEvent.ACTION_DOWN ? k[4] : k[5]);
		}
		// No action check here: any touch inside the title end key, moves too, ends the activity.
		if(title_end_key != null && inside(title_end_key, x, y)){
			alpha2.finish_flg = 1;
			_parent.finish();
		}
		return true;
	}

	static boolean inside(int[] k, int x, int y){
		// Half-open: a key from 0 to 40 takes x 0 to 39.
		return x >= k[0] && x < k[2] && y >= k[1] && y < k[3];
	}

	void sys_key_req(int id, int offset_x, int offset_y, int end_code, int x, int y, int push_code){
		// Offsets are sizes: x 0, y 160, offsets 40 and 20 give {0, 160, 40, 180}.
		sys_key.put(id, new int[]{x, y, x + offset_x, y + offset_y, push_code, end_code});
	}

	void sys_key_reqS(int id, int offset_x, int offset_y, int end_code, int x, int y, int push_code){
		sys_key_req(id, offset_x, offset_y, end_code, x, y, push_code);
	}

	void title_game_end_key_pos_set(int x, int y, int dispx, int dispy, int mode){
		title_end_key = new int[]{x, y, x + dispx, y + dispy};
	}

	void title_game_end_key_reset(){
		title_end_key = null;
	}

	void exe_page_dialog(){
		new AlertDialog.Builder(context).setMessage(web_url)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					// Reads web_url when clicked, not when the dialog was built.
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(web_url)));
				}
			})
			.setNegativeButton(android.R.string.cancel, null).show();
	}

	boolean isCracked(){
		return alpha2.crack_flg != 0;
	}

	// Drawing

	void setColor(int R, int G, int B, int alpha){
		gpaint.setColor(Color.argb(alpha, R, G, B));
	}

	void _setColor(int color){
		// Forces full alpha: 0xff0000 becomes opaque red.
		gpaint.setColor(0xff000000 | color);
	}

	void _draw_ofs_set(int x, int y){
		// Resets the matrix first, so offsets replace each other; (0, 0) restores the plain
		// buffer.
		g.setMatrix(null);
		g.translate(x, y);
	}

	/** Rects of every kind: filled or outlined, with arcs or without. */
	void rect(int x, int y, int sx, int sy, int arcWidth, int arcHeight, Paint.Style style){
		gpaint.setStyle(style);
		// Canvas takes radii, hence the halving: a 20 by 20 rect with arcs of 20 becomes a circle.
		g.drawRoundRect(new RectF(x, y, x + sx, y + sy), arcWidth / 2f, arcHeight / 2f, gpaint);
	}

	void _fillRect(int x, int y, int sx, int sy){rect(x, y, sx, sy, 0, 0, Paint.Style.FILL);}
	void fillRectS(int x, int y, int sx, int sy){rect(x, y, sx, sy, 0, 0, Paint.Style.FILL);}
	void drawRect(int x, int y, int sx, int sy){rect(x, y, sx, sy, 0, 0, Paint.Style.STROKE);}
	void drawRectS(int x, int y, int sx, int sy){rect(x, y, sx, sy, 0, 0, Paint.Style.STROKE);}
	void _drawRect(int x, int y, int sx, int sy){rect(x, y, sx, sy, 0, 0, Paint.Style.STROKE);}

	void fillRoundRect(int x, int y, int sx, int sy, int arcWidth, int arcHeight){
		rect(x, y, sx, sy, arcWidth, arcHeight, Paint.Style.FILL);
	}

	void drawRoundRect(int x, int y, int sx, int sy, int arcWidth, int arcHeight){
		rect(x, y, sx, sy, arcWidth, arcHeight, Paint.Style.STROKE);
	}

	void _drawLine(int sx, int sy, int ax, int ay){
		gpaint.setStyle(Paint.Style.STROKE);
		g.drawLine(sx, sy, ax, ay, gpaint);
	}

	void fill(Path p, int color){
		// Its own Paint, so gpaint's colour and style survive; the default fill style applies.
		cpaint.setColor(0xff000000 | color);
		g.drawPath(p, cpaint);
	}

	void fillRectRGB(int sx, int sy, int r, int b, int color, int z, int flg){
		Path p = new Path();
		// Unlike rect, r and b are the right and bottom edges, not sizes.
		p.addRect(sx, sy, r, b, Path.Direction.CW);
		fill(p, color);
	}

	void drawTriangle_col(int[] p_point, int size, int[] kind, int flag, int mode){
		for(int i = 0; i < size; i++){
			Path p = new Path();
			// Six ints a triangle, three corners, with kind giving one colour per triangle.
			p.moveTo(p_point[6 * i], p_point[6 * i + 1]);
			p.lineTo(p_point[6 * i + 2], p_point[6 * i + 3]);
			p.lineTo(p_point[6 * i + 4], p_point[6 * i + 5]);
			p.close();
			fill(p, kind[i]);
		}
	}

	void drawPoly_col(int map_x, int map_y, int disp_size_work, int angle_work, int wc, int[] xy_no, int flg, int mode){
		Path p = new Path();
		p.moveTo(xy_no[0], xy_no[1]);
		// Pairs after the first; an odd last value is skipped.
		for(int i = 2; i + 1 < xy_no.length; i += 2){
			p.lineTo(xy_no[i], xy_no[i + 1]);
		}
		p.close();
		Matrix m = new Matrix();
		// Scales by percent and rotates in degrees around the polygon's own origin before moving
		// it to map_x, map_y. A rect of ±10 by ±2 at 200% and 90 degrees becomes ±4 by ±20,
		// spanning y 80 to 120 at (100, 100).
		m.setScale(disp_size_work / 100f, disp_size_work / 100f);
		m.postRotate(angle_work);
		m.postTranslate(map_x, map_y);
		p.transform(m);
		fill(p, wc);
	}

	void fillRectPolyAng(int sx, int sy, int sz, int angle_work, int disp_size_work, int col, int set_mode, int _cal_ofs_set){
		// A square centred on the origin, so it turns about (sx, sy); for sz 20 it spans -10 to
		// 10.
		int h = sz / 2;
		drawPoly_col(sx, sy, disp_size_work, angle_work, col, new int[]{-h, -h, sz - h, -h, sz - h, sz - h, -h, sz - h}, 0, 0);
	}

	void backTextureClear(){
		g.drawColor(Color.BLACK);
	}

	void setGlViewPort(int sx, int sy, int width, int height){
		viewport = new Rect(sx, sy, sx + width, sy + height);
	}

	void sys_scree_turn(int no, int x, int y){
		g.save();
		// Mirrors about the image's centre column, so the image is flipped in place; save and
		// restore keep the flip from later draws.
		g.scale(-1, 1, x + Iget_image_width(no) / 2f, 0);
		IdrawImageNum(no, x, y);
		g.restore();
	}

	// Text

	void setFont(int face, int style){
		// Face 32 selects monospace; style keeps only its bold and italic bits.
		gpaint.setTypeface(Typeface.create(face == 32 ? Typeface.MONOSPACE : Typeface.DEFAULT, style & Typeface.BOLD_ITALIC));
	}

	void string_width_make(){
		// Text height follows the buffer: 480 high gives 30 px.
		gpaint.setTextSize(screen.getHeight() / 16f);
	}

	int stringWidth(String s){
		return (int) gpaint.measureText(s);
	}

	int get_str_width(String s){return stringWidth(s);}
	int get_str_widthS(String s){return stringWidth(s);}

	int get_str_heightS(){
		return (int) gpaint.getFontSpacing();
	}

	/** Text with its top at y; align 0: x is the left edge, 1: the centre, 2: the right edge. */
	int text(Canvas c, String s, int x, int y, int align){
		gpaint.setStyle(Paint.Style.FILL);
		int w = stringWidth(s);
		// Ascent is negative, so subtracting it puts the top at y. Align shifts by half the width
		// per step: width 60, align 2, x 300 starts the text at 240.
		c.drawText(s, x - w * align / 2, y - gpaint.ascent(), gpaint);
		return w;
	}

	void _drawString(String s, int x, int y){text(g, s, x, y, 0);}
	void drawStringS(String s, int x, int y){text(g, s, x, y, 0);}
	void _drawStringWidth(String s, int x, int y){text(g, s, x, y, 0);}
	void drawStringCenter(String s, int x, int y){text(g, s, x, y, 1);}
	void drawStringCenterS(String s, int x, int y){text(g, s, x, y, 1);}
	void drawStringS_Right(String s, int x, int y){text(g, s, x, y, 2);}
	int _drawStringWidthCenter(String s, int x, int y){return text(g, s, x, y, 1);}
	void drawString(String s, int x, int y, int dirP, int Type){text(g, s, x, y, dirP);}

	int code_drawString_sub(String info, int x, int y, int[] len_, int[] ofs, int set, int max, int code, int code_draw_mode, int color, int mode, int wno, String[] p_line_buf){
		List<String> lines = new ArrayList<String>();
		// The -1 keeps empty and trailing lines; each line is then cut every max characters, an
		// empty one giving one empty piece. "abcde\nf" with max 2 gives ab, cd, e and f, so 4. max
		// must be above 0.
		for(String l : info.split("\n", -1)){
			for(int i = 0; i == 0 || i < l.length(); i += max){
				lines.add(l.substring(i, Math.min(l.length(), i + max)));
			}
		}
		int c = gpaint.getColor();
		_setColor(color);
		for(int i = 0; i < lines.size(); i++){
			// Fills p_line_buf only as far as it is long.
			if(p_line_buf != null && i < p_line_buf.length) p_line_buf[i] = lines.get(i);
			text(g, lines.get(i), x, y + i * get_str_heightS(), 0);
		}
		// Puts back the caller's colour after drawing in the given one.
		gpaint.setColor(c);
		return lines.size();
	}

	void _setSoftLabel(GameLib gl, int label_id, String s){
		gl.soft_label[label_id] = s;
	}

	String NumKeta(GameLib gl, int val, int Keta){
		String s = String.valueOf(val);
		// Pads on the left to Keta width; a longer number stays whole: 5 in 3 gives "  5".
		return " ".repeat(Math.max(0, Keta - s.length())) + s;
	}

	String StrKeta(GameLib gl, String s, int max_len){
		return s.length() > max_len ? s.substring(0, max_len) : s;
	}

	int STR2INT_AREA(String s, int start, int end){
		// start inclusive, end exclusive; spaces around the digits are trimmed, and anything else
		// not a number throws NumberFormatException.
		return Integer.parseInt(s.substring(start, end).trim());
	}

	// Images and textures

	byte[] asset(String name){
		// Reads the whole asset into memory; a missing one gives null.
		try(InputStream in = context.getAssets().open(name)){
			return in.readAllBytes();
		}catch(IOException e){
			return null;
		}
	}

	int decode(GameLib gl, int no, byte[] buf, int off, int len){
		gl.images[no] = BitmapFactory.decodeByteArray(buf, off, len, MUTABLE);
		// A failed decode still writes null into the slot, so the old image there is gone.
		return gl.images[no] == null ? -1 : 0;
	}

	int file_image_set(GameLib gl, String name, int img_num){
		byte[] b = asset(name);
		// A missing asset returns -1 and leaves the slot as it was.
		return b == null ? -1 : decode(gl, img_num, b, 0, b.length);
	}

	int image_set(GameLib gl, byte[] buf, int fileNo, int siz){
		return decode(gl, fileNo, buf, 0, siz);
	}

	int file_cash_set(String name){
		byte[] b = asset(name);
		if(b == null) return -1;
		file_cash.add(b);
		return file_cash.size() - 1;
	}

	int tex_image_set2(GameLib gl, int sta_pos, int fileIdx, short[] out_data, int cst, int img_no, int siz_out, int _z_2d){
		byte[] b = file_cash.get(fileIdx);
		// Decodes from sta_pos to the end of the cached file.
		return decode(gl, img_no, b, sta_pos, b.length - sta_pos);
	}

	void image_ptn_set_file(GameLib gl, String name, int num, short[] p_data, int siz, int num2, int _num){
		byte[] b = asset(name);
		if(b == null) return;
		// Reads big-endian shorts, as many as the smallest of siz, the array and the file allow.
		ByteBuffer.wrap(b).asShortBuffer().get(p_data, 0, Math.min(Math.min(siz, p_data.length), b.length / 2));
		// Keeps the array itself, so later writes to p_data change the pattern.
		gl.ptn[num] = p_data;
	}

	void image_ptn_set_sub(GameLib gl, int name, int files, short[] _p_ptntbl, int ptn_files, int pwork, int num, int pal, int men){
		gl.ptn[num] = _p_ptntbl;
	}

	void _drawImageNum(GameLib gl, int num, int x, int y){
		short[] p = gl.ptn[num];
		// A pattern {0, 0, 5, 6} draws a 5 by 6 cut from the image's corner at full scale.
		if(p != null && p.length >= 4) IdrawImageNumCut(num, x, y, p[0], p[1], p[2], p[3]);
		else IdrawImageNum(num, x, y);
	}

	/** The cut (cx, cy, cw, ch) of b drawn at (x, y), dw wide and dh high. */
	void image(Bitmap b, int x, int y, int cx, int cy, int cw, int ch, int dw, int dh, Paint p){
		// A missing bitmap draws nothing, so freed slots are harmless to draw.
		if(b != null) g.drawBitmap(b, new Rect(cx, cy, cx + cw, cy + ch), new Rect(x, y, x + dw, y + dh), p);
	}

	void draw(Draw d){
		image(d.b, d.x, d.y, d.cx, d.cy, d.cw, d.ch, d.dw, d.dh, null);
	}

	Bitmap img(int num){
		return gameWork.gameLibWork.images[num];
	}

	void IdrawImageNum(int num, int x, int y){
		// A missing image has width and height 0, so it draws nothing.
		IdrawImageNumCut(num, x, y, 0, 0, Iget_image_width(num), Iget_image_height(num));
	}

	void IdrawImageNumCut(int num, int x, int y, int cut_x, int cut_y, int cut_sx, int cut_sy){
		IdrawImageNumCutZoom(num, x, y, cut_x, cut_y, cut_sx, cut_sy, cut_sx, cut_sy);
	}

	void IdrawImageNumCutZoom(int num, int x, int y, int cut_x, int cut_y, int cut_sx, int cut_sy, int disp_sx, int disp_sy){
		image(img(num), x, y, cut_x, cut_y, cut_sx, cut_sy, disp_sx, disp_sy, null);
	}

	int Iget_image_width(int num){
		return img(num) == null ? 0 : img(num).getWidth();
	}

	int Iget_image_height(int num){
		return img(num) == null ? 0 : img(num).getHeight();
	}

	void Iimage_free(int num){
		gameWork.gameLibWork.images[num] = null;
	}

	void flushTexture(int tex_no, int key_color, int pal0, int pal1){
		Bitmap b = img(tex_no);
		// Alpha must be on, or the cleared pixels would show as black.
		b.setHasAlpha(true);
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		for(int i = 0; i < px.length; i++){
			// Compares RGB only; the key colour wins over pal0, turning such pixels fully
			// transparent, while pal0 pixels become pal1 at full alpha.
			int c = px[i] & 0xffffff;
			if(c == key_color) px[i] = 0;
			else if(c == pal0) px[i] = 0xff000000 | pal1;
		}
		b.setPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
	}

	int FontReq(int fontNo, int textNum){
		// Room for textNum characters at one text size each, and one line high; it uses the
		// current text size.
		_fontID._textures[fontNo] = Bitmap.createBitmap((int) gpaint.getTextSize() * textNum, get_str_heightS(), Bitmap.Config.ARGB_8888);
		return fontNo;
	}

	void _drawString_sub(String s, int width, int id, int align){
		Bitmap t = _fontID._textures[id];
		t.eraseColor(0);
		// The anchor is at width times align over 2: with width 100 and align 2, the text ends at
		// x 100 of the texture.
		text(new Canvas(t), s, width * align / 2, 0, align);
	}

	void FontFree(int no){
		_fontID._textures[no] = null;
	}

	/** Draws font textures into the back buffer. */
	class Tex2D {
		Paint paint = new Paint();
		float pofs;

		/**
		 * Save and restore bracket the texture draws, so any matrix change between them is undone.
		 */
		void tex_req_start(Bitmap tex){g.save();}
		void tex_req_end(){g.restore();}

		void drawAtPointMapBuff_Write(Bitmap tex, int x, int y, int scaleX, int scaleY, int cut_x, int cut_y){
			// Scales are percent: a 100 by 30 cut at 200 becomes 200 by 60.
			image(tex, x, y, 0, 0, cut_x, cut_y, cut_x * scaleX / 100, cut_y * scaleY / 100, paint);
		}

		void enableAlpha(int alpha_type, int rgb_alpha){
			paint.setAlpha(rgb_alpha);
			// Type 1 blends by adding colours; any other type draws normally.
			paint.setXfermode(alpha_type == 1 ? new PorterDuffXfermode(PorterDuff.Mode.ADD) : null);
		}

		void disableAlpha(){
			enableAlpha(0, 255);
		}

		void set_tex_pofs(float p){pofs = p;}

		void set_glLight(int deg){
			// Brightness (1 + cos)/2 of full: 0 degrees gives 255, 90 gives 127, 180 gives 0,
			// multiplied into each RGB channel.
			int l = (int) (255 * (1 + Math.cos(Math.toRadians(deg))) / 2);
			paint.setColorFilter(new LightingColorFilter(Color.rgb(l, l, l), 0));
		}

		void drawAtPointMapBuffFlush(){postInvalidate();}
		void str_canvas_flush(){postInvalidate();}
	}

	// Sprites, requests, effects

	void SprReq(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9, int a10, int a11, int a12, int a13){
		// The cut width and height double as the drawn size, so the sprite is drawn unscaled.
		SprReqSub(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a6, a7);
	}

	void SprReqSub(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9, int a10, int a11, int a12, int a13, int a14, int a15){
		// A pending font texture takes the place of image a1 for this one sprite, then spr_font
		// resets.
		spr[a0] = new Draw(spr_font >= 0 ? _fontID._textures[spr_font] : img(a1), a2, a3, a4, a5, a6, a7, a14, a15, a8);
		spr_font = -1;
	}

	void spr_req_font_set(int fontNo){
		spr_font = fontNo;
	}

	void SprReqSort(int lv, int select){
		sort_lv = lv;
		// lv is the lowest level drawn; select other than 0 draws the highest level first.
		sort_rev = select != 0;
	}

	void SprReqTrans(int no, int dx, int dy){
		spr[no].dx = dx;
		spr[no].dy = dy;
	}

	void SprTransStop(int no){
		SprReqTrans(no, 0, 0);
	}

	void spr_rotate2(int no, int cx, int cy, int[] out_pos){
		// Turns the sprite's position 90 degrees about (cx, cy): x 20, y 100 about the origin
		// gives (-100, 20).
		out_pos[0] = cx - (spr[no].y - cy);
		out_pos[1] = cy + (spr[no].x - cx);
	}

	void request_si_data(int img, int x, int y, int w, int h, int level){
		// A full-size cut from the image's corner; level is kept but request_end draws in
		// insertion order.
		req.add(new Draw(img(img), x, y, 0, 0, w, h, w, h, level));
	}

	void request_end(){
		// Leaves the list in place, so each call draws the same requests again.
		for(Draw d : req) draw(d);
	}

	void request_data_reset(){
		req.clear();
	}

	void effect_work_init(){
		efe = new Draw[efe.length];
	}

	void efe_all_reset(int bmp_st, int cut_st){
		effect_work_init();
		this.bmp_st = bmp_st;
	}

	void effect_data_set(GameLib gl, int num){
		// Effect num's image goes to slot bmp_st + num; a missing asset leaves that slot
		// unchanged.
		file_image_set(gl, "efe" + num + ".png", bmp_st + num);
	}

	int effect_request(int efe_no, int x, int y, int mode, int wait){
		// The size is taken now, so an image loaded later does not resize this effect.
		int w = Iget_image_width(bmp_st + efe_no), h = Iget_image_height(bmp_st + efe_no);
		for(int i = 0; i < efe.length; i++){
			if(efe[i] == null){
				efe[i] = new Draw(img(bmp_st + efe_no), x, y, 0, 0, w, h, w, h, 0);
				// wait is the lifetime in ticks.
				efe[i].frames = wait;
				efe[i].no = efe_no;
				return i;
			}
		}
		// -1 when all 64 slots are in use.
		return -1;
	}

	int efe_req(int file_no, int _efe_data, int set_x, int set_y, int func_no, int func_no_sub, int code_mode){
		// _efe_data is the lifetime.
		return effect_request(file_no, set_x, set_y, 0, _efe_data);
	}

	/** Every effect loses tick frames; those with none left go. */
	void efe_tick(int tick){
		for(int i = 0; i < efe.length; i++){
			// A lifetime of 2 survives one tick of 1 and goes on the second; a tick of 0 only
			// drops effects already at 0 or below.
			if(efe[i] != null && (efe[i].frames -= tick) <= 0) efe[i] = null;
		}
	}

	void efe_control(){efe_tick(1);}
	void end_efe_parts_tbl_reset(){efe_tick(0);}

	void draw_req_effect(int set, int req_mode){
		if(efe[set] == null) return;
		draw(efe[set]);
		if(efe[set].one) efe[set] = null;
	}

	void efe_kill(int set_no){
		efe[set_no] = null;
	}

	void one_draw_efe_no_set(int no){
		for(Draw d : efe){
			// Marks only effects live now; later ones of the same number are not marked.
			if(d != null && d.no == no) d.one = true;
		}
	}

	int one_draw_efe_chk(int efe_no){
		for(Draw d : efe){
			if(d != null && d.no == efe_no) return 1;
		}
		return 0;
	}

	// Sound: sound num is asset snd<num>.wav

	void SoundInit(){
		// Must run before any other sound call, which all use pool.
		pool = new SoundPool.Builder().setMaxStreams(8).build();
	}

	void SoundEngine_Teardown(){
		SoundAllRelease();
	}

	void SoundAllRelease(){
		snd_resource_init();
		// The pool cannot be used after release; SoundInit makes a new one.
		pool.release();
	}

	void snd_resource_init(){
		// Unloading and clearing the map makes the next play load each sound again.
		for(int id : gameWork.gameLibWork.sounds.values()) pool.unload(id);
		gameWork.gameLibWork.sounds.clear();
	}

	/** Plays sound num loop times more (-1: for ever); null when the sound is missing. */
	int[] play(GameLib gl, int num, int loop){
		Integer id = gl.sounds.get(num);
		if(id == null){
			// SoundPool loads from a path, so the asset is first copied to the cache folder.
			File f = cache_copy("snd" + num + ".wav");
			if(f == null) return null;
			// Loading is asynchronous, so a play right after the first load may get stream id 0.
			id = pool.load(f.getPath(), 1);
			gl.sounds.put(num, id);
		}
		// Full volume both sides, priority 1, normal rate; loop 0 plays once.
		int[] s = {pool.play(id, 1, 1, 1, loop, 1), num};
		gl.streams.add(s);
		return s;
	}

	void bgm_req(GameLib gl, int num){
		// Only one background stream at a time: the old one stops first.
		bgm_stop(gl);
		gl.bgm = play(gl, num, -1);
	}

	void bgm_stop(GameLib gl){
		if(gl.bgm == null) return;
		pool.stop(gl.bgm[0]);
		gl.streams.remove(gl.bgm);
		gl.bgm = null;
	}

	void snd_req_sub(GameLib gl, int kind, int num){
		// Kind 0 loops as background music; any other kind plays once.
		if(kind == 0) bgm_req(gl, num);
		else play(gl, num, 0);
	}

	/** Stops the streams of sound num, or all for -1; returns how many. */
	int stop(GameLib gl, int num){
		int n = 0;
		// Entries leave the list only here and in bgm_stop, so n also counts streams that have
		// ended by themselves.
		for(Iterator<int[]> i = gl.streams.iterator(); i.hasNext();){
			int[] s = i.next();
			if(num < 0 || s[1] == num){
				pool.stop(s[0]);
				i.remove();
				if(s == gl.bgm) gl.bgm = null;
				n++;
			}
		}
		return n;
	}

	void snd_stop(GameLib gl, int num){
		stop(gl, num);
	}

	int SoundStop(int flg){
		GameLib gl = gameWork.gameLibWork;
		// Flag 0 stops everything; any other flag only the background stream, giving 1 or 0.
		if(flg == 0) return stop(gl, -1);
		int n = gl.bgm == null ? 0 : 1;
		bgm_stop(gl);
		return n;
	}

	void SoundAllStop(){
		SoundStop(0);
	}

	void SoundCtrl(int flg){
		// 0 pauses all active streams; any other value resumes the ones paused that way.
		if(flg == 0) pool.autoPause();
		else pool.autoResume();
	}

	// Files and records

	// Streams, not java.nio.file: alpha2.onDestroy interrupts the game thread as it exits, and an
	// interrupt closes an NIO channel in the middle of a read or write.
	static byte[] read(File f){
		try(InputStream in = new FileInputStream(f)){
			return in.readAllBytes();
		}catch(IOException e){
			return null;
		}
	}

	/** Up to siz bytes of b into buf; the count, or -1 when there is no b. */
	static int copy(byte[] b, byte[] buf, int siz){
		if(b == null) return -1;
		// buf must hold the smaller of the file's length and siz.
		int n = Math.min(b.length, siz);
		System.arraycopy(b, 0, buf, 0, n);
		return n;
	}

	File cache_copy(String name){
		byte[] b = asset(name);
		if(b == null) return null;
		// Same name in the cache folder, overwritten on every call.
		File f = new File(context.getCacheDir(), name);
		try(FileOutputStream out = new FileOutputStream(f)){
			out.write(b);
			return f;
		}catch(IOException e){
			return null;
		}
	}

	int file_read(String name, byte[] buf, int siz){
		return copy(asset(name), buf, siz);
	}

	int file_read_sub(String name, byte[] buf, int siz, int read_mode){
		// Mode 0 reads an asset; any other mode a file in record_dir.
		return read_mode == 0 ? file_read(name, buf, siz) : copy(read(new File(record_dir, name)), buf, siz);
	}

	int user_file_read(String name, byte[] buf){
		return copy(read(new File(record_dir, name)), buf, buf.length);
	}

	void record_dir_get(String dir_name){
		record_dir = new File(context.getFilesDir(), dir_name);
		// Later records go into this subfolder until doc_dir_get goes back to the files folder.
		record_dir.mkdirs();
	}

	void doc_dir_get(){
		record_dir = context.getFilesDir();
	}

	int setRecord(GameLib gl, int id, byte[] buf, int size){
		// Overwrites record id in full with the first size bytes of buf; 0 on success, -1 on
		// failure.
		try(FileOutputStream out = new FileOutputStream(new File(record_dir, "record" + id))){
			out.write(buf, 0, size);
			return 0;
		}catch(IOException e){
			return -1;
		}
	}

	int getRecord(GameLib gl, int id, byte[] buf, int size){
		return copy(read(new File(record_dir, "record" + id)), buf, size);
	}

	int clear_save_read(String name, byte[] buff){
		return user_file_read(name, buff);
	}

	/** The unsigned byte at p of the bar data dat. */
	int get_bar_data(GameLib gl, int prog_mode, byte[] dat, int p, int select_work){
		// Masked so a byte -1 reads as 255.
		return dat[p] & 0xff;
	}

	// Numbers, device

	static int fixed(double v){
		// A 12-bit fraction: 1.0 becomes 4096 and 0.5 becomes 2048.
		return (int) Math.round(v * 4096);
	}

	int cos_get(int deg){return fixed(Math.cos(Math.toRadians(deg)));}
	int sin_get(int deg){return fixed(Math.sin(Math.toRadians(deg)));}
	/**
	 * Here a turn is 4096 units: 1024 is 90 degrees, 2048 is 180.
	 */
	int IMICRO3D_Util3D_sin12(int[] micro3d, int ang){return fixed(Math.sin(ang * Math.PI / 2048));}
	int IMICRO3D_Util3D_cos12(int[] micro3d, int ang){return fixed(Math.cos(ang * Math.PI / 2048));}

	int get_sqrt(GameLib gl, long val){
		// Truncates: 24 gives 4.
		return (int) Math.sqrt(val);
	}

	int abs_deg_ofs_calc(int deg0, int deg1){
		// The shortest distance round the circle, 0 to 180: 350 and 10 give floorMod 340, then 20;
		// -90 and 90 give 180.
		int d = Math.floorMod(deg0 - deg1, 360);
		return Math.min(d, 360 - d);
	}

	void get_date(int[] date){
		Calendar c = Calendar.getInstance();
		date[0] = c.get(Calendar.YEAR);
		// Calendar counts months from 0, so 1 makes January 1.
		date[1] = c.get(Calendar.MONTH) + 1;
		date[2] = c.get(Calendar.DAY_OF_MONTH);
		date[3] = c.get(Calendar.HOUR_OF_DAY);
		date[4] = c.get(Calendar.MINUTE);
		date[5] = c.get(Calendar.SECOND);
	}

	void vib_set(){
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
	}

	void movie_play_req(String name, int set, int select_val){
		// set 0 or a missing asset plays nothing and leaves the flag unset.
		final File f = set == 0 ? null : cache_copy(name);
		if(f == null) return;
		movie_play1_flg = true;
		// Views may only be added on the UI thread, and this is called from the game thread.
		_parent.runOnUiThread(new Runnable(){
			public void run(){
				final VideoView v = new VideoView(context);
				v.setVideoPath(f.getPath());
				v.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
					public void onCompletion(MediaPlayer mp){
						// Cleared only when playback completes; the video view then leaves the
						// content.
						movie_play1_flg = false;
						((ViewGroup) v.getParent()).removeView(v);
					}
				});
				_parent.addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				v.start();
			}
		});
	}
}
