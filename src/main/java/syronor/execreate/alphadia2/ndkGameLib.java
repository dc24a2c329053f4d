/*
 * Loads a native game library, gives it a 3010-byte direct buffer, and wraps the native calls for
 * setup, teardown, painting and the flag, value, Kakin and battle accessors. Most of the Java
 * methods pass their arguments on to the alpha2Canvas held in canvas, and many add
 * canvas.gameWork.gameLibWork as a first argument. init, end and paint_game set canvas to the
 * given canvas, make one native call and set it back to null. Every forwarder that reads canvas
 * therefore works only while one of those three calls is running; at any other time canvas is null
 * and they throw NullPointerException. The math_ helpers, net_data_save_all, net_data_load_all,
 * disp_fps and get_dl_main do not touch canvas.
 */
package syronor.execreate.alphadia2;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Each instance owns one shared buffer and one short-lived canvas reference, and the constructor
 * loads a native library into the process.
 */
public class ndkGameLib {

	/**
	 * Null after construction and between native calls; only init, end and paint_game assign it,
	 * and each clears it again once its native call returns.
	 */
	alpha2Canvas canvas;
	
	/**
	 * Held in a field so the direct buffer stays reachable; direct-buffer memory is released when
	 * the buffer object is collected, which would free memory the native side was given.
	 */
	ByteBuffer shared_mem;
	
	/**
	 * A flg of 0 selects library "ndkGameLib" and any other value selects "ndkGameLibe";
	 * System.loadLibrary throws UnsatisfiedLinkError if the chosen library cannot be found.
	 */
	ndkGameLib(int flg) {
		if(flg == 0) {
			System.loadLibrary( "ndkGameLib" );
		}
		else {
			System.loadLibrary( "ndkGameLibe" );
		}
		 
		// Allocated direct so JNI code can get a native address for it, and set to native byte
		// order so multi-byte values read through the buffer in Java match the native layout.
		shared_mem = ByteBuffer.allocateDirect(3010);
		shared_mem.order(ByteOrder.nativeOrder());
		
		sharedMemInit(shared_mem); // 常駐共有メモリを確保
		
	}
	/**
	 * Receives the same buffer object kept in shared_mem, so the memory passed here stays valid
	 * for as long as this instance is reachable.
	 */
	public native void sharedMemInit(ByteBuffer shared_mem);
	
	/**
	 * libInit runs with canvas set, so any forwarder below that is called during it can reach the
	 * canvas; canvas is cleared afterwards.
	 */
	public void init(alpha2Canvas _res){
		canvas = _res;
		libInit();
		canvas = null;
	}
	/**
	 * Same set, call and clear pattern as init, around libEnd.
	 */
	public void end(alpha2Canvas _res){
		canvas = _res;
		libEnd();
		canvas = null;
	}
	/**
	 * The canvas is stored in the field and also passed straight to the native paint, so both
	 * routes reach the same object; _gameLib is not passed on.
	 */
	public void paint_game(alpha2Canvas _res, alpha2Canvas.GameLib _gameLib){
		canvas = _res;
		paint(_res);
		canvas = null;
	}
	
	
	
	
	
	/**
	 * Native entry points from the library loaded in the constructor; with JNI's default name
	 * binding they are matched by package, class and method name, so renaming any of them breaks
	 * the link.
	 */
	public native void libInit();
	public native void libEnd();
	/**
	 * Single-entry access by index; getFlgBuf, setFlgBuf, getHensuBuf and setHensuBuf below move
	 * the whole flag or value arrays in one call instead.
	 */
	public native byte getFlg(int idx);
	public native void setFlg(int idx, byte Val);
	public native short getHensu(int idx);
	public native void setHensu(int idx, short Val);
	public native int getKakinReqFlg();
	public native void setKakinReqFlg(int flg);
	public native int BtlNarabiIdxGet(int data_no);
	public native void paint(alpha2Canvas _res);
	
	public native byte[] getFlgBuf();
	public native void setFlgBuf(byte[] buf);
	public native short[] getHensuBuf();
	public native void setHensuBuf(short[] buf);
	public native short[] GetBtlPtnStart();
	public native void setSuspendTime(long time);
	public native void setKakinAns(int flg);
	public native void setKakinCancelFlg(int flg);
	
	
	/**
	 * Adds canvas.gameWork.gameLibWork as the first argument; the other forwarders in this class
	 * that pass gameLibWork follow the same pattern.
	 */
	public void _drawImageNum(int num, int x, int y){
		canvas._drawImageNum(canvas.gameWork.gameLibWork, num, x, y);
	}
	
	void image_ptn_set_sub(int name, int files, short[] _p_ptntbl, int ptn_files, int pwork, int num, int pal, int men){
		canvas.image_ptn_set_sub(canvas.gameWork.gameLibWork, name, files, _p_ptntbl, ptn_files, pwork, num, pal, men);
	}
	
	/**
	 * One-line forwarders like these keep the argument order exactly as received, so the
	 * native-side argument order must match the canvas method's.
	 */
	void drawRoundRect( int x , int y  , int sx , int sy  , int arcWidth  , int arcHeight){canvas.drawRoundRect( x , y  , sx , sy  , arcWidth  , arcHeight);}
	void drawPoly_col( int map_x , int map_y ,int disp_size_work ,int angle_work ,int wc ,int[] xy_no, int flg, int mode)
	{canvas.drawPoly_col(map_x, map_y, disp_size_work, angle_work, wc, xy_no, flg, mode);}
	void drawTriangle_col(int[] p_point, int size, int[] kind, int flag, int mode)
	{canvas.drawTriangle_col(p_point, size, kind, flag, mode);}
	
	void setColor(int R , int G , int B , int alpha){canvas.setColor(R , G , B , alpha);}
	void _drawLine(int sx, int sy, int ax, int ay){canvas._drawLine(sx, sy, ax, ay);}
	
	
	int cos_get(int radian){return canvas.cos_get(radian);}
	int sin_get(int radian){return canvas.sin_get(radian);}
	
	void SoundInit() { canvas.SoundInit(); }
	void SoundEngine_Teardown() { canvas.SoundEngine_Teardown(); }
	void SoundCtrl(int flg) { canvas.SoundCtrl(flg); }
	
	int STR2INT_AREA( String str, int start, int end )
	{return canvas.STR2INT_AREA(str, start, end);}
	
	
	int _drawStringWidthCenter(String string, int x, int y)
	{return canvas._drawStringWidthCenter(string, x, y);}
	void _drawStringWidth(String string, int x, int y) {canvas._drawStringWidth(string, x, y);}
	
	void _setColor(int color){canvas._setColor(color);}
	
	void _fillRect( int x, int y , int sx ,int sy )
	{canvas._fillRect(x, y, sx, sy);}
	
	/**
	 * number is an index into canvas._fontID._textures, so a value outside that array throws
	 * ArrayIndexOutOfBoundsException before any drawing happens.
	 */
	void drawAtPointMapBuff_Write(int number , int x, int y, int scaleX,
			int scaleY, int cut_x, int cut_y){
		canvas.tex2d.drawAtPointMapBuff_Write(canvas._fontID._textures[number], x, y, scaleX, scaleY, cut_x, cut_y);
	}
	
	/**
	 * Takes a long and returns an int, with the work done by the canvas using gameLibWork.
	 */
	int  get_sqrt( long val ){return canvas.get_sqrt(canvas.gameWork.gameLibWork, val);}
	
	int get_str_width(String str){return canvas.get_str_width(str);}
	
	int get_bar_data(int prog_mode,byte[] dat,int p, int select_work )
	{return canvas.get_bar_data(canvas.gameWork.gameLibWork,prog_mode , dat , p , select_work);}
	
	int file_read(String _NAME,byte[] p_imgBuf , int p_imgSiz)
	{return canvas.file_read(_NAME, p_imgBuf ,p_imgSiz);}
	
	int image_set(byte[] p_imgBuf , int fileNo , int p_imgSiz)
	{return canvas.image_set(canvas.gameWork.gameLibWork, p_imgBuf, fileNo, p_imgSiz);}
	
	int file_image_set(String file_name , int img_num)
	{return canvas.file_image_set(canvas.gameWork.gameLibWork, file_name, img_num);}
	
	void drawStringS(String string, int x, int y)
	{canvas.drawStringS(string, x, y);}
	
	void _drawString(String string, int x, int y)
	{canvas._drawString(string, x, y);}
	
	void get_date(int[] date)
	{canvas.get_date(date);}
	
	void drawStringCenterS(String string, int x, int y)
	{canvas.drawStringCenterS(string, x, y);}
	
	void sys_key_reqS(int id, int offset_x, int offset_y, int end_code, int x, int y, int push_code)
	{canvas.sys_key_reqS(id, offset_x, offset_y, end_code, x, y, push_code);}
	
	void _setSoftLabel(int label_id , String string)
	{canvas._setSoftLabel(canvas.gameWork.gameLibWork, label_id, string);}
	
	void SprReqSub(int argv0, int argv1, int argv2, int argv3, int argv4,
			int argv5, int argv6, int argv7, int argv8, int argv9, int argv10,
			int argv11, int argv12, int argv13, int argv14, int argv15)
	{canvas.SprReqSub(argv0,argv1,argv2,argv3,argv4,argv5,argv6,argv7,argv8,argv9,argv10, argv11, argv12, argv13, argv14, argv15);}
	
	void IdrawImageNumCut(int num, int x, int y,
			int cut_x, int cut_y,int cut_sx,int cut_sy) 
	{canvas.IdrawImageNumCut(num, x, y, cut_x, cut_y, cut_sx, cut_sy);}
	
	void setFont(int face , int style)
	{canvas.setFont(face, style);}
	
	void sys_scree_turn(int no,int x,int y)
	{canvas.sys_scree_turn(no, x, y);}
	
	void movie_play_req(String name,int set,int select_val)
	{canvas.movie_play_req(name, set, select_val);}
	
	void drawStringCenter(String string, int x, int y)
	{canvas.drawStringCenter(string, x, y);}
	
	void bgm_stop()
	{canvas.bgm_stop(canvas.gameWork.gameLibWork);}
	
	void SoundAllStop()
	{canvas.SoundAllStop();}
	
	void SoundAllRelease()
	{canvas.SoundAllRelease();}
	
	void snd_resource_init()
	{canvas.snd_resource_init();}
	
	void _drawString_sub(String string, int width, int id, int align)
	{canvas._drawString_sub(string, width, id, align);}
	
	int file_cash_set(String name)
	{return canvas.file_cash_set(name);}
	
	int SoundStop(int flg)
	{return canvas.SoundStop(flg);}
	
	String NumKeta(int val , int Keta)
	{return canvas.NumKeta(canvas.gameWork.gameLibWork, val, Keta);}
	
	String StrKeta(String string , int max_len)
	{return canvas.StrKeta(canvas.gameWork.gameLibWork, string, max_len);}
	
	int Iget_image_width(int num)
	{return canvas.Iget_image_width(num);}
	
	int Iget_image_height(int num)
	{return canvas.Iget_image_height(num);}
	
	void draw_req_effect(int set , int req_mode)
	{canvas.draw_req_effect(set, req_mode);}
	
	void efe_control()
	{canvas.efe_control();}
	
	//効果終了時にエフェクトリストをリセットする
	void end_efe_parts_tbl_reset(){canvas.end_efe_parts_tbl_reset();}
	
	void Iimage_free(int num)
	{canvas.Iimage_free(num);}
	
	void fillRectS(int x, int y, int sx, int sy)
	{canvas.fillRectS(x, y, sx, sy);}
	
	void string_width_make(){canvas.string_width_make();}
	
	void IdrawImageNumCutZoom(int num, int x, int y,
			int cut_x, int cut_y, int cut_sx, int cut_sy, int disp_sx, int disp_sy)
	{canvas.IdrawImageNumCutZoom(num, x, y, cut_x, cut_y, cut_sx, cut_sy, disp_sx, disp_sy);}
	
	int abs_deg_ofs_calc(int deg0, int deg1)
	{return canvas.abs_deg_ofs_calc(deg0,deg1);}
	
	int get_str_widthS(String string)
	{return canvas.get_str_widthS(string);}
	
	int get_str_heightS()
	{return canvas.get_str_heightS();}
	
	void record_dir_get(String dir_name)
	{canvas.record_dir_get(dir_name);}
	
	void doc_dir_get()
	{canvas.doc_dir_get();}
	
	int user_file_read(String _NAME , byte[] p_imgBuf)
	{return canvas.user_file_read(_NAME, p_imgBuf);}
	
	void backTextureClear() {canvas.backTextureClear();}
	
	void flushTexture(int tex_no, int key_color,int pal0,int pal1){canvas.flushTexture(tex_no, key_color,pal0,pal1);}
	
	void spr_req_font_set(int fontNo){canvas.spr_req_font_set(fontNo);}
	
	void disp_fps(){
	}
	
	int stringWidth(String string){return canvas.stringWidth(string);}
	
	void net_data_save_all(){}
	
	void net_data_load_all(){}
	
	/**
	 * The caller supplies only the name; the buffer is always the canvas field
	 * game_center_clear_buff.
	 */
	int clear_save_read(String string){
		return canvas.clear_save_read(string, canvas.game_center_clear_buff);
	}
	
	void str_canvas_flush(){canvas.tex2d.str_canvas_flush();}
	
	void set_tex_pofs(float pri_ofs){canvas.tex2d.set_tex_pofs( pri_ofs);}
	
	/**
	 * Uses the same tex_no to texture lookup as drawAtPointMapBuff_Write, so the same index range
	 * applies.
	 */
	void tex_req_start(int tex_no){canvas.tex2d.tex_req_start(canvas._fontID._textures[tex_no]);}
	
	void tex_req_end(){canvas.tex2d.tex_req_end();}
	
	void drawAtPointMapBuffFlush(){canvas.tex2d.drawAtPointMapBuffFlush();}
	
	void enableAlpha(int alpha_type, int rgb_alpha){canvas.tex2d.enableAlpha(alpha_type, rgb_alpha);}
	
	void disableAlpha(){canvas.tex2d.disableAlpha();}
	
	int code_drawString_sub( String info , int x, int y ,int[] len_,int[] ofs,int set,int max,int code, int code_draw_mode, int color, int mode, int wno ,String[] p_line_buf){
		return canvas.code_drawString_sub( info , x, y ,len_, ofs, set, max, code, code_draw_mode, color, mode, wno , p_line_buf);
	}
	
	int FontReq( int fontNo, int textNum){
		return canvas.FontReq( fontNo, textNum);
	}
	
	void efe_kill(int set_no){canvas.efe_kill( set_no );}
	
	int effect_request(int efe_no ,int x ,int y ,int mode ,int wait){
		return canvas.effect_request( efe_no , x , y , mode , wait);
	}
	
	void FontFree(int no){canvas.FontFree( no);}
	
	/**
	 * Draws the last-modified time of the installed package file at publicSourceDir, formatted in
	 * the default time zone and right-aligned so the text ends at x.
	 */
	void ver_draw(int x, int y){
		String fname = canvas._parent.getApplicationInfo().publicSourceDir;
		File file = new File(fname);
		// If the file cannot be read, lastModified returns 0 and the date shown is the epoch.
		Date date = new Date(file.lastModified()); // ファイルの最終変更時刻を取得
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss");
		// The start x is x minus the text width; for example, a width of 60 with x = 300 starts
		// the text at 240. Both format calls give the same text because date does not change
		// between them.
		_drawString( sdf.format(date),
				x - stringWidth( sdf.format(date) ), y);
	}
	
	/**
	 * Thin wrappers over java.lang.Math: cos, sin and atan2 work in radians, toRadians and
	 * toDegrees convert between radians and degrees, and none of them reads canvas.
	 */
	double math_toRadians(double f)
	{return java.lang.Math.toRadians(f);}
	
	double math_cos(double a)
	{return java.lang.Math.cos(a);}
	
	double math_sin(double a)
	{return java.lang.Math.sin(a);}
	
	/**
	 * The arguments keep Math.atan2's order, so a is y and b is x, and the result lies in -π to π;
	 * for example, math_atan2(1, 0) gives π/2.
	 */
	double math_atan2(double a , double b )
	{return java.lang.Math.atan2(a, b);}
	
	double math_toDegrees(double f)
	{return java.lang.Math.toDegrees(f);}
	
	/**
	 * Returns a value in the range 0.0 inclusive to 1.0 exclusive.
	 */
	double math_random()
	{return java.lang.Math.random();}
	
	/**
	 * A negative argument gives NaN.
	 */
	double math_sqrt( double f )
	{return java.lang.Math.sqrt(f);}
	
	double math_abs( double f )
	{return java.lang.Math.abs(f);}
		
	int get_dl_main()
	{return 0;}
		
	boolean isCracked()
	{return canvas.isCracked();}
	
	void SprReqSort( int lv, int select )
	{canvas.SprReqSort( lv, select);}
	
	void SprReqTrans( int argv0, int argv1, int argv2 ){
		canvas.SprReqTrans( argv0, argv1, argv2);
	}
	
	void vib_set(){canvas.vib_set();}
	
	/**
	 * setRecord and getRecord both pass gameLibWork ahead of the id, buffer and size arguments.
	 */
	int setRecord(int id, byte[] out_bak, int bak_size ){
		return canvas.setRecord(canvas.gameWork.gameLibWork, id, out_bak, bak_size );
	}
	int getRecord(int id, byte[] out_bak, int bak_size ){
		return canvas.getRecord(canvas.gameWork.gameLibWork, id, out_bak, bak_size );
	}
	
	void snd_stop(int num)
	{canvas.snd_stop(canvas.gameWork.gameLibWork, num);}
	
	void bgm_req(int num)
	{canvas.bgm_req(canvas.gameWork.gameLibWork, num);}
	void snd_req_sub(int kind, int num)
	{canvas.snd_req_sub(canvas.gameWork.gameLibWork, kind, num);}
	
	
	void drawString(String byteString, int x, int y, int dirP, int Type)
	{canvas.drawString(byteString, x, y, dirP, Type);}
	void _draw_ofs_set(int x, int y) {canvas._draw_ofs_set(x, y);}
	void setGlViewPort(int sx,int sy,int width,int height) {canvas.setGlViewPort(sx, sy, width, height);}
	
	void sys_key_req(int id, int offset_x, int offset_y, int end_code, int x, int y, int push_code){
		canvas.sys_key_req( id, offset_x, offset_y, end_code, x, y, push_code);
	}
	void SprReq(int argv0,int argv1,int argv2,int argv3,int argv4,int argv5,
			int argv6,int argv7,int argv8,int argv9,int argv10,
			int argv11,int argv12, int argv13)
	{  canvas.SprReq(argv0, argv1, argv2, argv3, argv4, argv5,
			 argv6, argv7, argv8, argv9, argv10, argv11, argv12, argv13);}
		
	int IMICRO3D_Util3D_sin12(int[] micro3d, int ang) { return canvas.IMICRO3D_Util3D_sin12(micro3d, ang);}
	int IMICRO3D_Util3D_cos12(int[] micro3d, int ang) { return canvas.IMICRO3D_Util3D_cos12(micro3d, ang);}
	
	void fillRectRGB(int sx, int sy, int r, int b, int color, int z, int flg){
		canvas.fillRectRGB(sx, sy, r, b, color, z, flg);
	}
	void SprTransStop(int argv0)
	{canvas.SprTransStop(argv0);}
	
	void spr_rotate2(int no, int cx, int cy, int[] out_pos)
	{canvas.spr_rotate2(no, cx, cy, out_pos);}
	
	void request_si_data(int argv0, int argv1, int argv2, int argv3, int argv4, int argv5)
	{canvas.request_si_data(argv0, argv1, argv2, argv3, argv4, argv5);}
	
	void request_end() { canvas.request_end();}
	
	void effect_work_init(){canvas.effect_work_init();}
	
	void effect_data_set(int num){canvas.effect_data_set(canvas.gameWork.gameLibWork,num);}
	
	int tex_image_set2(int sta_pos, int fileIdx, short[] out_data, int cst, int img_no, int siz_out, int _z_2d){
		return canvas.tex_image_set2(canvas.gameWork.gameLibWork,sta_pos, fileIdx, out_data, cst, img_no, siz_out, _z_2d);
	}
	void image_ptn_set_file(String _NAME, int num, short[] p_data, int siz, int num2, int _num){
		canvas.image_ptn_set_file(canvas.gameWork.gameLibWork, _NAME, num, p_data, siz, num2, _num);
	}
	
	void fillRoundRect( int x,  int y,  int sx,  int sy,  int arcWidth,  int arcHeight){
		canvas.fillRoundRect( x,  y,  sx,  sy,  arcWidth,  arcHeight);
	}
	void drawStringS_Right(String string, int x, int y){canvas.drawStringS_Right(string, x, y);}
	void drawRectS(int x, int y, int sx, int sy){canvas.drawRectS(x, y, sx, sy);}
	void IdrawImageNum(int num, int x, int y){canvas.IdrawImageNum(num, x, y);}
	void drawRect(int x, int y, int sx, int sy){canvas.drawRect(x, y, sx, sy);}
	int  efe_req(int file_no, int _efe_data, int set_x,int set_y,int func_no, int func_no_sub,int code_mode){
		return canvas.efe_req( file_no, _efe_data, set_x, set_y, func_no, func_no_sub, code_mode);
	}
	void efe_all_reset (int bmp_st, int cut_st){
		canvas.efe_all_reset( bmp_st, cut_st);
	}
	void one_draw_efe_no_set(int _no){
		canvas.one_draw_efe_no_set(_no);
	}
	int one_draw_efe_chk (int efe_no){
		return canvas.one_draw_efe_chk( efe_no);
	}
	void request_data_reset(){
		canvas.request_data_reset();
	}
	int file_read_sub( String _NAME, byte[] p_imgBuf , int p_imgSiz
			, int read_mode ){
		return canvas.file_read_sub( _NAME, p_imgBuf , p_imgSiz
				, read_mode);
	}
	void _drawRect( int x , int y , int sx , int sy ){
		canvas._drawRect(x , y , sx , sy);
	}
	void fillRectPolyAng(int sx, int sy, int sz, int angle_work,
			int disp_size_work, int col, int set_mode, int _cal_ofs_set){
		canvas.fillRectPolyAng(sx, sy, sz, angle_work,
				disp_size_work, col, set_mode, _cal_ofs_set);
	}
	
	void set_glLight(int nDegRot){
		canvas.tex2d.set_glLight(nDegRot);
	}
	
	/**
	 * The URL is stored in the static alpha2.canvas before posting, because the runnable reads its
	 * state from there and not from this object.
	 */
	int jump_web_page( String base_url ){
		alpha2.canvas.web_url = base_url;
			
		// runs later on the UI handler, after this object's canvas has been cleared
		Runnable myRunnable = new Runnable() {
			public void run() {

				try{ 
					// Any exception from the dialog is caught inside the runnable, so none escapes
					// the handler.
					alpha2.canvas.exe_page_dialog(); 
				}catch(Exception e){}
			}
		};
		// This line still reads this object's canvas, so the method must be called while canvas is
		// set; it returns 0 at once, before the posted dialog runs.
		canvas._parent.handler.post(myRunnable);
		return 0;
	}
	
	/**
	 * Like jump_web_page, this posts work to the handler and returns at once; canvas must be set
	 * only for the post itself.
	 */
	void otoiawase_req(){

		Runnable myRunnable = new Runnable() {
			public void run() {

				try{
					// Built from the static alpha2.canvas handler and context, with the fixed code
					// string and an empty second string; any exception is caught and dropped.
					new SendMail( alpha2.canvas._parent.handler , alpha2.canvas.context , "AD00420000" , "");
				}catch(Exception e){}
			}
		};
		canvas._parent.handler.post(myRunnable);
	}
	
	/**
	 * Both title_game_end_key methods pass their arguments unchanged, so they need canvas set like
	 * the other forwarders.
	 */
	void title_game_end_key_pos_set(int x, int y , int dispx, int dispy,int mode)
	{canvas.title_game_end_key_pos_set(x, y ,dispx, dispy,mode);}
	void title_game_end_key_reset()
	{canvas.title_game_end_key_reset();}
}
