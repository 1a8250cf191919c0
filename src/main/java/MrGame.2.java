import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class MrGame extends GameCanvas implements Runnable {
	public static int p_pngsize;
	public static byte[] p_pngtable = new byte[6090];
	public static int p_pngloader_palindex;
	public static boolean p_pngloader_swapxy;
	public static int p_pngloader_xres;
	public static int p_pngloader_yres;
	public static byte[] p_tempimage = new byte[6090];
	public static int p_pngloader_spos;
	public static Image[] p_allImages = new Image[191];
	public static int[] p_gfx_typetable_fake = new int[191];
	public static int p_pngloader_imagedatapos;
	public static Font hack_font_b1 = Font.getFont(0, 0, 8);
	public static Font hack_font_b2 = Font.getFont(64, 1, 0);
	public static Font hack_font_b3 = Font.getFont(64, 1, 16);
	public static Font hack_font_sm = Font.getFont(0, 0, 8);

	public static int p_bgColor;
	public static int p_fonts_activeFont = -1;
	public static int p_fonts_activeFrame = -1;
	public static Graphics p_fonts_activeGraphics = null;
	public static int p_clip_x;
	public static int p_clip_y;
	public static int p_clip_width;
	public static int p_clip_height;
	public static int frameNum;
	public static int smoothtime;
	public static int gametime;
	public static int timedelta;
	public static boolean cursorBlink;
	public static int p_lastCursorBlink;
	public static boolean gametimePaused;
	public static int p_realtime;
	public static int p_lasttime;
	public static int p_timebufferlen;
	public static int p_mspf;
	public static int p_starttime;
	public static int[] p_timebuffer = new int[4];
	public static byte[] p_options;
	public static byte[] p_indexTable1;
	public static short[] p_indexTable2;
	public static int[] p_indexTable3;
	public static boolean mainTextLoaded;
	public static boolean p_lb_fillScreen;
	public static int p_loadingBoxCounter;
	public static DataInputStream p_currentFile;
	public static String[] p_allTexts = new String[88];
	public static Graphics p_activeGraphics;
	public static boolean p_gameDisplay = false;
	public static boolean p_forcedPaint;
	public static boolean p_paused;
	public static boolean repaintScreen;
	public static boolean repaintAll;
	public static MrGame p_mrgame;
	public static boolean p_em_introMode;
	public static boolean p_em_confirming;
	public static boolean p_textinputDisplay;

	/**
	 * Copies p_pngloader_imagedatapos bytes from p_tempimage back into p_pngtable at
	 * p_pngloader_spos before applying the transform. Codes 1, 3, 6 and 7 rotate; 2, 4 and 5 flip.
	 */
	public static void reEncodeWithModifier(int modifier) throws Exception {
		for (int i = 0; i < p_pngloader_imagedatapos; ++i) {
			p_pngtable[i + p_pngloader_spos] = p_tempimage[i];
		}
		switch (modifier) {
			case 1: {
				pngloader_rotate(true, false);

				break;
			}
			case 2: {
				pngloader_flip(true, true);
				break;
			}
			case 3: {
				pngloader_rotate(false, true);
				break;
			}
			case 4: {
				pngloader_flip(true, false);
				break;
			}
			case 5: {
				pngloader_flip(false, true);
				break;
			}
			case 6: {
				pngloader_rotate(false, false);
				break;
			}
			case 7: {
				pngloader_rotate(true, true);
			}
		}

		p_encodePngFromBuf(p_pngloader_spos);
	}

	/**
	 * Index layout: p_gfx_typetable_fake[i] holds the transform code of the image stored at i + 1,
	 * and 15 ends a base image's run of variants. The loop steps past each entry and stops one
	 * slot after a matching code, which is that variant's image slot. Transform 0 always returns
	 * the base slot from p_indexTable2[64 + image].
	 */
	public static int getTransImageNum(int image, int transform) {
		int transformed = MrGame.p_indexTable2[64 + image];
		if (transform != 0) {
			int type;
			while ((type = MrGame.p_gfx_typetable_fake[transformed]) != 15) {
				++transformed;
				if (type != transform) {
					continue;
				}

				break;
			}
		}

		return transformed;
	}

	public static int gfx_getImageHeight(int image) {
		int i = getTransImageNum(image, 0);
		return MrGame.p_allImages[i].getHeight();
	}

	public static int gfx_getImageWidth(int image) {
		int i = getTransImageNum(image, 0);
		return MrGame.p_allImages[i].getWidth();
	}

	/**
	 * Group g spans slots p_indexTable2[61 + g] up to p_indexTable2[62 + g]. A non-null first slot
	 * counts as loaded. Palettes are loaded even then.
	 */
	public static void gfx_loadGroup(int group) {
		int i = MrGame.p_indexTable2[61 + group];
		p_p_loadGlobalPalettes();
		if (MrGame.p_allImages[i] != null) {
			return;
		}

		try {
			data_openFile("g" + group, 0);
			while (i < MrGame.p_indexTable2[61 + (group + 1)]) {
				mrg_loading(2, i);
				i = loadImage(i);
			}

			data_closeFile();
		} catch (Exception localException) {
		}
	}

	public static void gfx_unloadGroup(int group) {
		int i = MrGame.p_indexTable2[61 + group];
		while (i < MrGame.p_indexTable2[61 + (group + 1)]) {
			MrGame.p_allImages[i] = null;
			++i;
		}

	}

	/**
	 * Reads one image record from p_currentFile: xres, yres and palette index, the raw pixels,
	 * then a count byte and that many transform codes. Each code yields an extra image in the next
	 * slot. Returns the first slot after this image and its variants, so callers must advance by
	 * the return value rather than by one.
	 */
	public static int loadImage(int image) {
		try {
			MrGame.p_pngloader_xres = MrGame.p_currentFile.readUnsignedShort();
			MrGame.p_pngloader_yres = MrGame.p_currentFile.readUnsignedShort();
			MrGame.p_pngloader_palindex = MrGame.p_currentFile.readUnsignedByte();

			int j = MrGame.p_pngloader_xres * MrGame.p_pngloader_yres;
			if (MrGame.p_pngloader_palindex == 255) {
				// Palette index 255 means 4 bytes per pixel; otherwise 1. For example, 10x8 at
				// index 255 takes 320 bytes.
				j *= 4;
			}

			// raw image data goes to the end of the png buffer
			int spos = 6090 - j - 1;
			data_readToByteArray(spos, j, MrGame.p_pngtable);
			MrGame.p_pngloader_swapxy = false;
			pngloader_start(spos, j);
			p_encodePngFromBuf(spos);
			MrGame.p_allImages[image] = pngencoder_getImage(MrGame.p_pngtable, 0, MrGame.p_pngsize);
			// Only the low 4 bits count, so at most 15 variants.
			int k = MrGame.p_currentFile.readByte() & 0xF;
			if (k < 1) {
				return image + 1;
			}

			int[] aint = new int[k];
			for (int i = 0; i < k; ++i) {
				aint[i] = MrGame.p_currentFile.readByte();
			}

			for (int l = 0; l < k; ++l) {
				reEncodeWithModifier(aint[l]);
				MrGame.p_allImages[image + 1] = pngencoder_getImage(MrGame.p_pngtable, 0, MrGame.p_pngsize);
				// The code is written at the slot before the variant, matching the layout
				// getTransImageNum expects.
				MrGame.p_gfx_typetable_fake[image] = aint[l];
				++image;
			}

			// The end marker goes on the last variant's slot. When there are no variants, the
			// early return above writes none.
			MrGame.p_gfx_typetable_fake[image] = 15;
		} catch (Exception localException) {
		}

		return image + 1;
	}

	public static void gfx_drawSubImage(int image, int x, int y, int align, int w, int h, int xoffset, int yoffset) {
		x -= gfx_getAlignX(align, w);
		y -= gfx_getAlignY(align, h);
		// Culled against the 240x299 drawing area.
		if ((x >= 240) || (y >= 299) || (x + w < 0) || (y + h < 0)) {
			return;
		}

		p_setSubClip(x, y, w, h);
		// The whole image is drawn shifted by the offsets; the sub-clip limits output to the w x h
		// window.
		gfx_drawImage(image, x - xoffset, y - yoffset, 0, 0);
		p_resumeClip();
	}

	public static void gfx_drawImage(int image, int x, int y, int align, int transform) {
		int w = gfx_getImageWidth(image);
		int h = gfx_getImageHeight(image);
		// These are the rotating transform codes, so the stored variant has width and height
		// exchanged.
		if ((transform == 1) || (transform == 3) || (transform == 6) || (transform == 7)) {
			int t = w;
			w = h;
			h = t;
		}

		x -= gfx_getAlignX(align, w);
		y -= gfx_getAlignY(align, h);
		int imagenum = getTransImageNum(image, transform);

		MrGame.p_activeGraphics.drawImage(MrGame.p_allImages[imagenum], x, y, 0);
	}

	public static Image m3d_getImage(int image) {
		int imagenum = getTransImageNum(image, 0);
		return MrGame.p_allImages[imagenum];
	}

	/**
	 * Bit 1 centres and bit 8 right-aligns, as in the Graphics anchor constants. For example, w =
	 * 31 centred returns 15.
	 */
	public static int gfx_getAlignX(int align, int w) {
		if ((align & 1) != 0) {
			return w >> 1;
		}

		if ((align & 8) != 0) {
			return w;
		}

		return 0;
	}

	public static int gfx_getAlignY(int align, int h) {
		if ((align & 2) != 0) {
			return h >> 1;
		}

		if ((align & 32) != 0) {
			return h;
		}

		return 0;
	}

	/**
	 * Low 7 bits select the font; 3 and up are bitmap fonts aligned here, while lower ones pass
	 * align to Graphics. Bit 0x400 first draws a four-way outline in p_bgColor.
	 */
	public static void gfx_drawString(int font, String string, int x, int y, int align) {
		if ((font & 0x7F) >= 3) {
			x -= gfx_getAlignX(align, gfx_stringWidth(font, string));
			y -= gfx_getAlignY(align, gfx_getFontHeight(font));
		}

		p_setFont(MrGame.p_activeGraphics, font & 0x7F);
		int oldcolor = MrGame.p_activeGraphics.getColor();
		MrGame.p_activeGraphics.setColor(MrGame.p_bgColor);
		if ((font & 0x400) != 0) {
			if ((font & 0x7F) >= 3) {
				p_bmfont_drawString(font & 0x7F, string, x - 1, y);
			} else
				MrGame.p_activeGraphics.drawString(string, x - 1, y, align);

			if ((font & 0x7F) >= 3) {
				p_bmfont_drawString(font & 0x7F, string, x, y - 1);
			} else
				MrGame.p_activeGraphics.drawString(string, x, y - 1, align);

			if ((font & 0x7F) >= 3) {
				p_bmfont_drawString(font & 0x7F, string, x + 1, y);
			} else
				MrGame.p_activeGraphics.drawString(string, x + 1, y, align);

			if ((font & 0x7F) >= 3) {
				p_bmfont_drawString(font & 0x7F, string, x, y + 1);
			} else {
				MrGame.p_activeGraphics.drawString(string, x, y + 1, align);
			}
		}

		MrGame.p_activeGraphics.setColor(oldcolor);
		if ((font & 0x7F) >= 3) {
			p_bmfont_drawString(font & 0x7F, string, x, y);
		} else
			MrGame.p_activeGraphics.drawString(string, x, y, align);
	}

	public static int gfx_stringWidth(int font, String s) {
		if ((font & 0x7F) >= 3) {
			return p_bmfont_stringWidth(font & 0x7F, s);
		}

		Font _font = p_getFont(font);
		return _font.stringWidth(s);
	}

	public static Font p_getFont(int font) {
		switch (font & 0x7F) {
			case 0:
				return MrGame.hack_font_b1;
			case 1:
				return MrGame.hack_font_b2;
			case 2:
				return MrGame.hack_font_b3;
			case 16:
				return MrGame.hack_font_sm;
		}

		return null;
	}

	public static void p_setFont(Graphics g, int font) {
		font &= 0x7F;
		// Font is reapplied when the graphics, font or frame changes, so each frame sets it at
		// least once.
		if ((MrGame.p_fonts_activeGraphics == g) && (MrGame.p_fonts_activeFrame == frameNum)
				&& (MrGame.p_fonts_activeFont == font)) {
			return;
		}

		MrGame.p_fonts_activeGraphics = g;
		MrGame.p_fonts_activeFrame = frameNum;
		MrGame.p_fonts_activeFont = font;
		Font ourfont = p_getFont(font);
		MrGame.p_fonts_activeGraphics.setFont(ourfont);
	}

	public static int gfx_getFontHeight(int font) {
		font &= 0x7F;
		if (font >= 3) {
			// Bitmap font heights start at p_indexTable1[86] for font 3. Unknown system fonts give
			// -1.
			return MrGame.p_indexTable1[86 + (font - 3)];
		}

		switch (font) {
			case 0:
				return MrGame.hack_font_b1.getHeight();
			case 1:
				return MrGame.hack_font_b2.getHeight();
			case 2:
				return MrGame.hack_font_b3.getHeight();
			case 16:
				return MrGame.hack_font_sm.getHeight();
		}

		return -1;
	}

	public static void gfx_setClip(int x, int y, int w, int h) {
		MrGame.p_clip_x = x;
		MrGame.p_clip_y = y;
		MrGame.p_clip_width = w;
		MrGame.p_clip_height = h;
		p_resumeClip();
	}

	public static void p_resumeClip() {
		MrGame.p_activeGraphics.setClip(MrGame.p_clip_x, MrGame.p_clip_y, MrGame.p_clip_width, MrGame.p_clip_height);
	}

	/**
	 * Intersects the requested box with the stored clip. p_resumeClip restores the stored one
	 * afterwards.
	 */
	public static void p_setSubClip(int x, int y, int w, int h) {
		int maxx = x + w;
		int maxy = y + h;
		if (x < MrGame.p_clip_x) {
			x = MrGame.p_clip_x;
		}

		if (y < MrGame.p_clip_y) {
			y = MrGame.p_clip_y;
		}

		if (maxx > MrGame.p_clip_width + MrGame.p_clip_x) {
			maxx = MrGame.p_clip_width + MrGame.p_clip_x;
		}

		if (maxy > MrGame.p_clip_height + MrGame.p_clip_y) {
			maxy = MrGame.p_clip_height + MrGame.p_clip_y;
		}

		MrGame.p_activeGraphics.setClip(x, y, maxx - x, maxy - y);
	}

	public static void gfx_drawHLine(int sx, int y, int ex) {
		if (ex < sx) {
			int t = sx;
			sx = ex;
			ex = t;
		}

		MrGame.p_activeGraphics.fillRect(sx, y, ex - sx, 1);
	}

	public static void gfx_drawVLine(int x, int sy, int ey) {
		if (ey < sy) {
			int t = sy;
			sy = ey;
			ey = t;
		}

		MrGame.p_activeGraphics.fillRect(x, sy, 1, ey - sy);
	}

	public static void gfx_fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		if (y2 < y1) {
			int t = y2;
			y2 = y1;
			y1 = t;
			t = x2;
			x2 = x1;
			x1 = t;
		}

		if (y3 < y2) {
			int t = y3;
			y3 = y2;
			y2 = t;
			t = x3;
			x3 = x2;
			x2 = t;
		}

		if (y2 < y1) {
			int t = y2;
			y2 = y1;
			y1 = t;
			t = x1;
			x1 = x2;
			x2 = t;
		}

		// Skips triangles entirely above the screen or starting below its last row.
		if ((y3 < 0) || (y1 > 299)) {
			return;
		}

		int ya = y2 - y1;
		int yb = y3 - y1;
		int yc = y3 - y2;

		int xa = 0;
		int xb = 0;
		int xc = 0;

		int xas;
		if (ya != 0) {
			// Edge slopes are in 8.8 fixed point; (x2 - x1) << 8 is shifted before dividing. For
			// example, 10 px over 4 rows gives 640, i.e. 2.5 px per row.
			xas = ((x2 - x1 << 8) / ya);
		} else
			xas = 0;

		int xbs;
		if (yb != 0) {
			xbs = ((x3 - x1 << 8) / yb);
		} else
			xbs = 0;

		int xcs;
		if (yc != 0) {
			xcs = ((x3 - x2 << 8) / yc);
		} else {
			xcs = 0;
		}

		for (int i = y1; i < y2; ++i) {
			gfx_drawHLine(x1 + (xa >> 8), i, x1 + (xb >> 8));
			xa += xas;
			xb += xbs;
		}

		// The second half keeps stepping the long edge x1 + xb from where the first half stopped.
		// A flat-top triangle (ya == 0) skips the first loop.
		for (int i = y2; i < y3; ++i) {
			gfx_drawHLine(x2 + (xc >> 8), i, x1 + (xb >> 8));
			xc += xcs;
			xb += xbs;
		}

	}

	public static void gfx_drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		MrGame.p_activeGraphics.drawLine(x1, y1, x2, y2);
		MrGame.p_activeGraphics.drawLine(x2, y2, x3, y3);
		MrGame.p_activeGraphics.drawLine(x3, y3, x1, y1);
	}

	/**
	 * Fills the right triangle with one rectangle per step along the shorter axis, each reaching
	 * back to the corner edge at x1 or y1. A zero width or height draws nothing.
	 */
	public static void gfx_fillRightTriangle(int x1, int y1, int x2, int y2) {
		int yd = y2 - y1;
		int xd = x2 - x1;
		if ((xd == 0) || (yd == 0)) {
			return;
		}

		int xdir = 1;
		int ydir = 1;
		int xda = xd;
		int yda = yd;
		if (xd < 0) {
			xdir = -1;
			xda = -xd;
		}

		if (yd < 0) {
			ydir = -1;
			yda = -yd;
		}

		if (yda < xda) {
			int xs = ((xd << 8) / yda);
			int xas = xs;
			int x = x1 << 8;
			if (xs < 0) {
				xas = -xs;
				x -= xas;
			}

			for (int i = yd; i != 0; i -= ydir) {
				int _y = y1;
				int _yda = i;
				if (i < 0) {
					_yda = -i;
					_y -= _yda;
				}

				// Width is (xas + x's fraction) >> 8, since plus binds tighter than shift. This
				// lets a fractional start widen the step by one pixel.
				MrGame.p_activeGraphics.fillRect(x >> 8, _y, xas + (x & 0xFF) >> 8, _yda);
				x += xs;
			}

		} else {
			int ys = ((yd << 8) / xda);
			int yas = ys;
			int y = y1 << 8;
			if (ys < 0) {
				yas = -ys;
				y -= yas;
			}

			for (int i = xd; i != 0; i -= xdir) {
				int _x = x1;
				int _xda = i;
				if (i < 0) {
					_xda = -i;
					_x -= _xda;
				}

				MrGame.p_activeGraphics.fillRect(_x, y >> 8, _xda, yas + (y & 0xFF) >> 8);
				y += ys;
			}
		}
	}

	public static void gfx_drawThickLineAA(int x1, int y1, int x2, int y2) {
		for (int i = 0; i <= 1; ++i) {
			for (int j = 0; j <= 1; ++j) {
				MrGame.p_activeGraphics.drawLine(x1 + i, y1 + j, x2 + i, y2 + j);
			}
		}

	}

	public static void mrp_initTime() {
		MrGame.p_starttime = (int) System.currentTimeMillis();
		MrGame.smoothtime = 0;
		MrGame.p_realtime = 0;
		MrGame.p_lasttime = 0;
		mrg_resetTime();
	}

	public static void mrg_resetTime() {
		MrGame.frameNum = 0;
		MrGame.p_timebufferlen = 0;
		MrGame.timedelta = 0;
		MrGame.gametime = 0;
		MrGame.gametimePaused = false;
		MrGame.smoothtime = ((int) System.currentTimeMillis()) - MrGame.p_starttime;
		for (int i = 0; i < 4; ++i) {
			MrGame.p_timebuffer[i] = 0;
		}

		MrGame.cursorBlink = true;
		MrGame.p_lastCursorBlink = 0;
	}

	public static void mrp_doTime() {
		++MrGame.frameNum;
		MrGame.p_lasttime = MrGame.smoothtime;
		MrGame.p_realtime = ((int) System.currentTimeMillis()) - MrGame.p_starttime;
		int i = MrGame.p_realtime - MrGame.p_lasttime;
		for (int j = 0; j < 3; ++j) {
			MrGame.p_timebuffer[j] = MrGame.p_timebuffer[(j + 1)];
		}

		MrGame.p_timebuffer[3] = MrGame.p_realtime;
		if (MrGame.p_timebufferlen < 4) {
			++MrGame.p_timebufferlen;
		}

		if (MrGame.p_timebufferlen > 1) {
			// Average ms per frame over the samples held. With times 0, 50, 100, 150 and length 4
			// it is (150 - 0) / 3 = 50.
			MrGame.p_mspf = ((MrGame.p_realtime - MrGame.p_timebuffer[(4 - MrGame.p_timebufferlen)]) / (MrGame.p_timebufferlen - 1));
		} else {
			MrGame.p_mspf = 0;
		}

		MrGame.timedelta = MrGame.smoothtime;
		MrGame.smoothtime += MrGame.p_mspf;
		// Shift binds looser than minus, so this adds a quarter of (real - smooth). Smoothtime
		// moves by the average frame length, then a quarter of the way toward real time.
		MrGame.smoothtime += MrGame.p_realtime - MrGame.smoothtime >> 2;
		MrGame.timedelta = (MrGame.smoothtime - MrGame.timedelta);
		// A jump over a second either way, for example after a pause, becomes a fixed 10 ms step
		// instead of a large catch-up.
		if ((i < -1000) || (i > 1000)) {
			MrGame.timedelta = 10;
		}

		if (MrGame.timedelta < 0) {
			MrGame.timedelta = 0;
		}

		if ((MrGame.p_gameDisplay) && (!MrGame.gametimePaused)) {
			MrGame.gametime += MrGame.timedelta;
		}

		// Toggles at most once per frame once more than 300 ms of smoothtime have passed.
		if (MrGame.smoothtime - MrGame.p_lastCursorBlink > 300) {
			MrGame.cursorBlink = (!MrGame.cursorBlink);
			MrGame.p_lastCursorBlink = MrGame.smoothtime;
		}
	}

	public static void p_loadOptions() {
		MrGame.p_options = mrg_loadData("ropt");
		// A missing record, or one that is not exactly 15 bytes, is replaced by defaults: all zero
		// except option 0 set to 1.
		if ((MrGame.p_options == null) || (MrGame.p_options.length != 15)) {
			MrGame.p_options = new byte[15];
			for (int i = 0; i < 15; ++i) {
				MrGame.p_options[i] = 0;
			}

			MrGame.p_options[0] = 1;
		}

	}

	public static void mrg_saveOptions() {
		mrg_saveData("ropt", MrGame.p_options);
	}

	/**
	 * Fixed read order: 115 bytes, 363 shorts, 4 ints. An IOException is swallowed, leaving
	 * whatever was read.
	 */
	public static void p_loadIndexTables() {
		try {
			data_openFile("i", 0);

			MrGame.p_indexTable1 = new byte[115];

			data_readToByteArray(0, MrGame.p_indexTable1.length, MrGame.p_indexTable1);

			MrGame.p_indexTable2 = new short[363];
			for (int i = 0; i < MrGame.p_indexTable2.length; ++i) {
				MrGame.p_indexTable2[i] = MrGame.p_currentFile.readShort();
			}

			MrGame.p_indexTable3 = new int[4];
			for (int i = 0; i < MrGame.p_indexTable3.length; ++i) {
				MrGame.p_indexTable3[i] = MrGame.p_currentFile.readInt();
			}

			data_closeFile();
		} catch (IOException localIOException) {
		}
	}

	public static void p_realPaint() {
		// Order sets priority: forced paint, then text input, then menu, then game.
		if (MrGame.p_forcedPaint) {
			if (MrGame.p_lb_fillScreen) {
				String s = MrGame.p_allTexts[18];
				for (int i = 0; i < 1 + MrGame.p_loadingBoxCounter % 3; ++i) {
					s = s + '.';
				}

				++MrGame.p_loadingBoxCounter;
				// Width is measured with three dots, so the box does not resize as the dots cycle
				// 1 to 3. It is then widened by a quarter, so 80 becomes 100.
				int w = gfx_stringWidth(0, MrGame.p_allTexts[18] + "...");
				w += (w >> 2);
				int h = hack_font_b1.getHeight();
				int ybegin = 149 - (h >> 1) - h;
				// The black rectangle, offset by -1, +2, is a drop shadow and must be drawn before
				// the face.
				MrGame.p_activeGraphics.setColor(0);
				MrGame.p_activeGraphics.fillRect(120 - (w >> 1) - 1, ybegin + 2, w, h << 1);
				MrGame.p_activeGraphics.setColor(5092068);
				MrGame.p_activeGraphics.fillRect(120 - (w >> 1), ybegin, w, h << 1);
				MrGame.p_activeGraphics.setColor(16777215);
				MrGame.p_activeGraphics.drawRect(120 - (w >> 1), ybegin, w, h << 1);
				gfx_drawString(0, s, 120 - (gfx_stringWidth(0, MrGame.p_allTexts[18] + "...") >> 1), 149, 36);

				// Cleared so the next forced paint goes to game_forcedPaint.
				MrGame.p_lb_fillScreen = false;
			} else {
				game_forcedPaint();
			}

		} else if (MrGame.p_textinputDisplay) {
			textinput_paint();
		} else if (!MrGame.p_gameDisplay)
			menu_paint();
		else
			game_paint();
	}

	public static void mrg_loading(int type, int i) {
		// Does nothing until mainTextLoaded is set.
		if (!MrGame.mainTextLoaded) {
			return;
		}

		mrp_doTime();
		game_loadingCallback(type, i);
		MrGame.repaintAll = true;
	}

	public static void mrg_drawLoadingBox() {
		MrGame.p_lb_fillScreen = true;
		mrg_forcePaintNow();
	}

	public void hideNotify() {
		if ((MrGame.p_em_introMode) && (!MrGame.p_em_confirming)) {
			MrGame.p_mrgame.keyPressed(MrGame.p_indexTable2[17] - 30);
		}

		MrGame.repaintAll = true;
		if (MrGame.p_gameDisplay) {
			mrg_requestIngameMenu();
		}

		MrGame.p_paused = true;
	}

	public void showNotify() {
		mrg_resetKeys();
		MrGame.repaintAll = true;
		MrGame.repaintScreen = true;
		if ((MrGame.p_em_introMode) && (!MrGame.p_em_confirming)) {
			MrGame.p_mrgame.keyPressed(MrGame.p_indexTable2[17] - 30);
		}

		MrGame.p_paused = false;
	}

	/**
	 * Only record 1 is read. Any failure, including a missing store, returns null; the store is
	 * closed in either case.
	 */
	public static byte[] mrg_loadData(String recordName) {
		RecordStore recordStore = null;
		byte[] b = null;
		try {
			recordStore = RecordStore.openRecordStore(recordName, false);
			b = recordStore.getRecord(1);
		} catch (Exception localException) {
		}
		try {
			if (recordStore != null)
				recordStore.closeRecordStore();
		} catch (Exception localException1) {
		}
		return b;
	}

	public static boolean mrg_saveData(String recordName, byte[] b) {
		RecordStore recordStore = null;
		boolean r = true;
		try {
			recordStore = RecordStore.openRecordStore(recordName, true);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(b, 0, b.length);

			byte[] data = bos.toByteArray();
			// A new store gets its first record through addRecord; later saves overwrite record 1.
			// Returns false on any exception.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else
				recordStore.setRecord(1, data, 0, data.length);
		} catch (Exception localException) {
			r = false;
		}
		try {
			if (recordStore != null)
				recordStore.closeRecordStore();
		} catch (Exception localException1) {
		}
		return r;
	}
}
