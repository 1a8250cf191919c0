import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable {

	public static boolean p_lb_fillScreen;
	public static Graphics p_activeGraphics;
	public static boolean p_inGame;
	public static boolean p_gameDisplay;
	public static String p_tb_text;
	/**
	 * Layout record for words and tags: a word takes 6 shorts (text start, length, x, y, width,
	 * height) and a tag takes one negative short. A non-negative first entry therefore always
	 * marks a 6-short word.
	 */
	public static short[] p_tb_stuff = new short[900];
	/**
	 * Top y of each laid-out line; entry 0 is always 0.
	 */
	public static short[] p_tb_lines = new short[150];
	/**
	 * Each image takes 4 shorts (image id, x, y, height), so the array holds at most 20 images.
	 */
	public static short[] p_tb_images = new short[80];
	public static int p_tb_stuffCount;
	public static int p_tb_imageCount;
	public static int p_tb_lineCount;
	public static int p_tb_realLineCount;
	public static int p_tb_boxSizeHeight;
	public static int p_tb_stuffHeight;
	public static int p_tb_avgLinesPerPage;
	public static int p_tb_currenBoxId;
	public static boolean p_tb_oldBehavior;
	public static int p_tbBackupId;
	public static int tb_numPages;
	public static int tb_lScrollLine;
	public static int p_tbBackupFont;
	public static int p_tbBackupWidth;
	public static int p_tbBackupHeight;
	public static String p_tbBackupString;
	public static boolean p_tbBackupEmulateOld;
	public static int p_tbBorderX;
	public static int p_tbBorderY;
	public static int p_tbBorderWidth;
	public static int p_tbBorderHeight;
	public static int p_tbTextX;
	public static int p_tbTextY;
	public static int p_tbMaxLineWidth;
	public static int p_tbFont;
	public static int p_tbCurrentLine;
	public static boolean tb_loadFinished;
	public static int p_cal_secs;
	public static int p_cal_day;
	public static int p_cal_month;
	public static int p_cal_year;
	public static String p_cal_tmpstr;

	/**
	 * Lays out text into p_tb_stuff, p_tb_images and p_tb_lines for a box of the given width and
	 * height. Markers are a control char, decimal digits and ':'.
	 */
	public static void p_tb2_make(int boxId, int font, String text, int width, int height, boolean saveBackup, boolean emulateOldPdaBehaviour) {
		p_tbCurrentLine = 0;
		p_tb_realLineCount = 0;      // reset line count
		int loadingTicks = (int) System.currentTimeMillis();
		int loadingHidden = 0;
		tb_loadFinished = false;

		if (saveBackup) {
			p_tbBackupId = boxId;
			p_tbBackupFont = font;
			p_tbBackupWidth = width;
			p_tbBackupHeight = height;
			p_tbBackupString = text;
			p_tbBackupEmulateOld = emulateOldPdaBehaviour;
		}

		p_tb_currenBoxId = boxId;
		p_tb_oldBehavior = emulateOldPdaBehaviour;
		p_tb_text = null;
		p_tb_text = text;
		p_tb_boxSizeHeight = height;
		p_tb_stuffCount = 0;
		p_tb_lineCount = 0;
		p_tbMaxLineWidth = 0;

		int stuffCount = 0;
		int pos = 0;
		int itemX = 0;
		int lineY = 0;                 // y-position of the current line
		int fontHeight = gfx_getFontHeight(font);
		int spaceWidth = gfx_stringWidth(font, " ");
		int lineHeight = 0;            // line height in pixels of text and gfxs on the current line
		int align = emulateOldPdaBehaviour ? 2 : 0;   // aligns 0=left 1=right 2=center
		p_tb_lines[0] = 0;             // first line on index 0
		int lineCount = 1;
		int x = 0;
		int rightX = width;
		int imageCount = 0;
		int floatLeftX = x;            // line bounds beside a floating image
		int floatRightX = rightX;
		int floatBottom = -1;          // bottom of the floating image
		int firstImageToCenter = 0;
		int firstImageToAlign = 0;
		int wordWidth = 0;
		int firstStuffToCenter = 0;
		boolean alignChanged = false;
		int firstStuffToAlign = 0;
		int lineStartX = 0;
		int lineEndX = 0;
		int nextAlign = align;
		int length = text.length();

		while (pos < length) {
			// show the loading box every 250 millis
			if ((!p_inGame || !p_gameDisplay && p_inGame) && (int) (System.currentTimeMillis() - loadingTicks) > 250 && loadingHidden == 0) {
				mrg_drawLoadingBox();
				loadingTicks = (int) System.currentTimeMillis();
			}

			char c = text.charAt(pos);
			pos++;
			boolean newLine = false;
			boolean newParagraph = false;

			switch (c) {
				case '\n':            // enter
					// A newline below a floating image continues after the image's bottom, not
					// beside it.
					if (lineY < floatBottom - lineHeight) {
						lineY = floatBottom - lineHeight;
					}
					floatBottom = -1;
					newLine = true;
					newParagraph = true;
					break;

				case '\u0013':        // font change
				case '\u0019':        // inline image
				case '\u001b':        // color change
				case '\u001c':        // floating image
				{
					int tagStart = pos - 1;
					int tagValue = 0;
					// Tag value is read as decimal digits up to ':', so every tag marker must be
					// terminated by ':'.
					for (; text.charAt(pos) != ':'; pos++) {
						tagValue = tagValue * 10 + (text.charAt(pos) - 48);
					}
					pos++;
					if (c != '\u0019' && c != '\u001c') {
						if (c == '\u001b') {
							// Colour tags are offset by 16383 so one negative short can hold
							// either kind; tb_draw splits them at the same boundary.
							p_tb_stuff[stuffCount++] = (short) -(tagValue + 1 + 16383);
							break;
						}
						p_tb_stuff[stuffCount++] = (short) -(tagValue + 1);
						font = tbi_getFont(boxId, tagValue);
						spaceWidth = gfx_stringWidth(font, " ");
						fontHeight = gfx_getFontHeight(font);
						// A font change at the start of a line sets the line height to the new
						// font.
						if (x == lineStartX) {
							lineHeight = fontHeight;
						}
						break;
					}
					int imageSize = tbi_getImageSize(boxId, tagValue);
					// Width is packed in the high 16 bits and height in the low 16 bits.
					int imageWidth = imageSize >> 16 & 0xFFFF;
					int imageHeight = imageSize & 0xFFFF;
					if (c == '\u0019') {
						itemX = x;
						x += imageWidth;
						// An inline image that overflows is retried on the next line, unless it is
						// wider than the whole box; then it stays, since wrapping would not help.
						if (x > rightX && width >= imageWidth) {
							// does not fit, put it on the next line
							pos = tagStart;
							newLine = true;
							break;
						}
						p_tb_images[imageCount++] = (short) tagValue;
						p_tb_images[imageCount++] = (short) itemX;
						p_tb_images[imageCount++] = (short) lineY;
						p_tb_images[imageCount++] = (short) imageHeight;
						if (lineHeight < imageHeight) {
							lineHeight = imageHeight;
						}
						lineEndX = x;
						if (pos == length) {
							newLine = true;
						}
						break;
					}
					// floating image only at the beginning of a line
					if (x == 0) {
						switch (align) {
							case 0:
								itemX = 0;
								floatLeftX = imageWidth;
								x = floatLeftX;
								break;
							case 1:
								itemX = width - imageWidth;
								floatRightX = itemX;
								rightX = floatRightX;
								break;
							case 2:
								itemX = (width - imageWidth) / 2;
								lineHeight = imageHeight;
								newLine = true;
								newParagraph = true;
								// Centred floats stand alone, so one line entry is added per font
								// height the image covers.
								for (int h = fontHeight; h < imageHeight; h += fontHeight) {
									p_tb_lines[lineCount] = (short) (lineY + h);
									lineCount++;
								}
								break;
							default:
								break;
						}
						lineStartX = x;
						floatBottom = lineY + imageHeight + 2;
						p_tb_images[imageCount++] = (short) tagValue;
						p_tb_images[imageCount++] = (short) itemX;
						p_tb_images[imageCount++] = (short) lineY;
						p_tb_images[imageCount++] = (short) imageHeight;
						firstImageToCenter = imageCount;
						firstImageToAlign = imageCount;
						break;
					}
					newLine = true;
					newParagraph = true;
					pos = tagStart;
					break;
				}

				case '\u0014':        // align left
				case '\u0015':        // align right
				case '\u0016':        // align center
					alignChanged = true;
					nextAlign = c - 20;
					if (emulateOldPdaBehaviour && align == 1 && nextAlign == 0 && x > lineStartX) {
						newLine = true;
					}
					if (align == 2 && nextAlign != 2 && x > lineStartX) {
						newLine = true;
					}
					break;

				case ' ':             // space
					if (x > lineStartX) {
						x += spaceWidth;
					}
					while (pos < length && text.charAt(pos) == ' ') {
						pos++;
					}
					break;

				default:
				{
					pos--;                                  // put marker on beginning of word
					int wordStart = pos;
					int lastBreak = -1;                     // last separator that still fits on the line
					int available = rightX - x;
					boolean wrapAfter = false;
					int fullWidth = floatRightX - floatLeftX;
					for (; pos <= length; pos++) {
						int ch = pos == length ? -1 : (int) text.charAt(pos);
						// Words end at space, newline, tab, any tag marker (19..28) or end of text
						// (-1).
						if (ch == 32 || ch == 10 || ch == 9 || ch >= 19 && ch <= 28 || ch == -1) {
							int partWidth = gfx_stringWidth(font, text.substring(wordStart, pos));
							if (partWidth > available) {
								// Too wide: break at the last separator that fit, or wrap the
								// whole word if it fits a full line, or otherwise split it between
								// characters.
								if (lastBreak >= 0) {
									pos = lastBreak;
									if (ch == 32 && partWidth - wordWidth < fullWidth) {
										wrapAfter = true;
									}
									break;
								}
								if (available < fullWidth && partWidth < fullWidth) {
									pos = wordStart;
									newLine = true;
									break;
								}
								// word wider than a line: split it between characters
								pos = wordStart + 1;
								int splitWidth;
								int fitWidth = splitWidth = gfx_stringWidth(font, text.substring(wordStart, pos));
								while (splitWidth < available) {
									pos++;
									fitWidth = splitWidth;
									splitWidth = gfx_stringWidth(font, text.substring(wordStart, pos));
								}
								wordWidth = fitWidth;
								// If not even one character fits beside a float, move to a clear
								// line; on a full line, force at least one character so layout
								// always advances.
								if (wordStart == --pos) {
									if (splitWidth < fullWidth) {
										newLine = true;
										break;
									}
									pos++;
									wordWidth = gfx_stringWidth(font, text.substring(wordStart, pos));
								}
								break;
							}
							lastBreak = pos;
							wordWidth = partWidth;
							// Words end at a tag or newline, so trailing spaces are trimmed before
							// measuring.
							if (ch != 32) {
								// drop trailing spaces
								while (text.charAt(pos - 1) == ' ') {
									pos--;
								}
								int trimmedWidth = 0;
								if (pos > wordStart) {
									trimmedWidth = gfx_stringWidth(font, text.substring(wordStart, pos));
								}
								wordWidth = trimmedWidth;
								break;
							}
						}
					}
					if (!newLine) {
						itemX = x;
						x += wordWidth;
						lineEndX = x;
						p_tb_stuff[stuffCount++] = (short) wordStart;
						p_tb_stuff[stuffCount++] = (short) (pos - wordStart);
						p_tb_stuff[stuffCount++] = (short) itemX;
						p_tb_stuff[stuffCount++] = (short) lineY;
						p_tb_stuff[stuffCount++] = (short) wordWidth;
						p_tb_stuff[stuffCount++] = (short) fontHeight;
						if (wrapAfter) {
							newLine = true;
						}
						if (lineHeight < fontHeight) {
							lineHeight = fontHeight;
						}
					}
					break;
				}
			}

			if (pos == length) {
				newLine = true;
			}

			// horizontal alignment of the finished part of the line
			if (alignChanged || newLine) {
				if (p_tbMaxLineWidth < x) {
					p_tbMaxLineWidth = x;
				}
				if (align != 0) {
					// Alignment shifts everything placed since the last alignment. Centring rounds
					// up, so 5 spare pixels gives a shift of 3.
					int shift = rightX - lineEndX;
					if (align == 2) {
						shift = (shift + 1) / 2;
					}
					// Tags are single shorts and words are 6, so the walk steps by the kind of
					// each entry.
					while (firstStuffToAlign < stuffCount) {
						if (p_tb_stuff[firstStuffToAlign] >= 0) {
							p_tb_stuff[firstStuffToAlign + 2] += shift;
							firstStuffToAlign += 6;
							continue;
						}
						firstStuffToAlign++;
					}
					for (; firstImageToAlign < imageCount; firstImageToAlign += 4) {
						p_tb_images[firstImageToAlign + 1] += shift;
					}
					if (align == 1) {
						p_tbMaxLineWidth = rightX;
						x = lineStartX;
						rightX = x + shift;
					} else if (nextAlign == 1) {
						x = lineEndX;
					} else {
						x = lineStartX;
						rightX -= lineEndX;
					}
				} else {
					firstStuffToAlign = stuffCount;
					firstImageToAlign = imageCount;
				}
				lineStartX = x;
				alignChanged = false;
				align = nextAlign;
			}

			// vertical centering inside the line and moving to the next line
			if (newLine) {
				while (firstStuffToCenter < stuffCount) {
					if (p_tb_stuff[firstStuffToCenter] >= 0) {
						// Centres each item vertically in the line. A line of 20 with a 12 px font
						// adds 4 to y.
						p_tb_stuff[firstStuffToCenter + 3] += (lineHeight - p_tb_stuff[firstStuffToCenter + 5]) / 2;
						firstStuffToCenter += 6;
						continue;
					}
					firstStuffToCenter++;
				}
				for (; firstImageToCenter < imageCount; firstImageToCenter += 4) {
					p_tb_images[firstImageToCenter + 2] += (lineHeight - p_tb_images[firstImageToCenter + 3]) / 2;
				}
				lineY += lineHeight;
				if (newParagraph) {
					lineY += 0;
				}
				lineHeight = fontHeight;
				// Once below the float's bottom, lines use the full width again.
				if (lineY > floatBottom) {
					x = 0;
					rightX = width;
					floatLeftX = 0;
					floatRightX = width;
				} else {
					x = floatLeftX;
					rightX = floatRightX;
				}
				lineStartX = x;
				lineEndX = x;
				p_tb_lines[lineCount] = (short) lineY;
				lineCount++;
			}
		}

		// add lines below a floating image that is still open
		while (lineY <= floatBottom) {
			lineY += fontHeight;
			p_tb_lines[lineCount] = (short) lineY;
			lineCount++;
		}
		p_tb_stuffHeight = lineY;
		p_tb_stuffCount = stuffCount;
		p_tb_imageCount = imageCount;
		p_tb_realLineCount = lineCount;
		int linesPerPage = 0;
		if (p_tb_stuffHeight > 0) {
			// Average lines per page: 100 px of height with 10 lines over 200 px gives 100 / 20 =
			// 5.
			linesPerPage = height / (p_tb_stuffHeight / p_tb_realLineCount);
		}
		p_tb_avgLinesPerPage = linesPerPage;
		// first line from which the rest of the text fits into the box
		while (lineCount > 1) {
			lineCount--;
			if (p_tb_lines[p_tb_realLineCount - 1] - p_tb_lines[lineCount - 1] > height) {
				lineCount++;
				break;
			}
		}
		p_tb_lineCount = lineCount;
		tb_loadFinished = true;
		p_lb_fillScreen = false;
	}

	/**
	 * Draws from line firstLine. Tags are applied even for skipped words, so the font and colour
	 * stay right further down.
	 */
	public static void tb_draw(int font, int x, int y, int firstLine) {
		if (tb_loadFinished == false) {
			return;
		}
		int savedColor = p_activeGraphics.getColor();
		int backupFont = font;
		int index = 0;
		int scrollY = p_tb_lines[firstLine];
		while(index < p_tb_stuffCount)
		{
			if (p_tb_stuff[index] >= 0)
			{
				int itemY = p_tb_stuff[index+3]-scrollY;
				// Words are drawn only when wholly inside the box. The first one below it stops
				// the loop, since records are in ascending y.
				if(itemY>=0&&itemY<=p_tb_boxSizeHeight-p_tb_stuff[index+5])
				{
					int drawY = itemY+y;
					int drawX = x+p_tb_stuff[index+2];
					int start = (int)p_tb_stuff[index];
					gfx_drawString(font, p_tb_text.substring(start,start+p_tb_stuff[index+1]), drawX, drawY, 20);
				}
				else if(itemY>=0)
				{
					break;
				}
				index += 6;
			}
			else
			{
				int tag = -p_tb_stuff[index]-1;
				if(tag < 16383)
				{
					if(tag==0)
					{
						font = backupFont;
					}
					else
					{
						font = tbi_getFont(p_tb_currenBoxId, tag);
					}
				}
				else
				{
					tag -= 16383;
					if(tag==0)
					{
						p_activeGraphics.setColor(savedColor);
					}
					else
					{
						p_activeGraphics.setColor(tbi_getFontColor(p_tb_currenBoxId, tag));
					}
				}
				index++;
			}
		}
		index = 0;
		while(index < p_tb_imageCount)
		{
			int itemY = p_tb_images[index+2]-scrollY;
			// Images partly above the top are still drawn, so tall images are clipped rather than
			// popping in.
			if(itemY>=-p_tb_images[index+3]&&itemY<p_tb_boxSizeHeight)
			{
				int drawX = x+p_tb_images[index+1];
				tbi_drawImage(p_tb_currenBoxId, (int)p_tb_images[index], drawX, itemY+y);
			}
			else if(itemY>=0)
			{
				break;
			}
			index += 4;
		}
		p_activeGraphics.setColor(savedColor);
	}

	public static void p_tb_makeBordered(int font, String text, int bx, int by, int bw, int bh, int bpx, int bpy, int algn, boolean emulateOldPdaBehaviour) {
		// The text is laid out inside padding bpx and bpy on each side.
		p_tb_make(font, text, bw-(bpx<<1), bh-(bpy<<1), emulateOldPdaBehaviour);
		p_tbBorderX = bx+bpx;
		p_tbBorderY = by+bpy;
		p_tbBorderWidth = bw-(bpx<<1);
		p_tbBorderHeight = bh-(bpy<<1);
		p_tbTextX = p_tbBorderX;
		p_tbTextY = p_tbBorderY;
		int textHeight = p_tb_stuffHeight;
		if(textHeight<p_tbBorderHeight)
		{
			p_tbTextY += (p_tbBorderHeight>>1)-(textHeight>>1);
		}
		// Bits 4 and 8 shrink the border vertically to the text, and only for a single page; bits
		// 1 and 2 shrink it horizontally to the widest line.
		if(algn!=0)
		{
			if(tb_numPages==1)
			{
				int ySpace = bh-(bpy<<1)-textHeight;
				if((algn&4) != 0 && (algn&8) != 0)
				{
					p_tbBorderY += ySpace>>1;
					p_tbBorderHeight -= ySpace;
				}
				else if((algn&4) != 0)
				{
					p_tbTextY = p_tbBorderY+p_tbBorderHeight-textHeight;
					p_tbBorderY = p_tbTextY;
					p_tbBorderHeight = textHeight;
				}
				else if((algn&8) != 0)
				{
					p_tbTextY = p_tbBorderY;
					p_tbBorderHeight = textHeight;
				}
			}
			int xSpace = bw-(bpx<<1)-p_tbMaxLineWidth;
			if((algn&1) != 0 && (algn&2) != 0)
			{
				p_tbBorderX += xSpace>>1;
				p_tbBorderWidth -= xSpace;
			}
			else
			if((algn&1) != 0)
			{
				p_tbBorderX += xSpace>>1;
				p_tbBorderWidth -= xSpace>>1;
			}
			else if((algn&2) != 0)
			{
				p_tbBorderWidth -= xSpace>>1;
			}
		}
		// Adds the padding back so the border spans the padded box.
		p_tbBorderX -= bpx;
		p_tbBorderY -= bpy;
		p_tbBorderWidth += bpx<<1;
		p_tbBorderHeight += bpy<<1;
		p_tbCurrentLine = 0;
		p_tbFont = font;
	}

	/**
	 * 2 scrolls down and 4 scrolls up by one line, clamped to 0..tb_lScrollLine. Returns false
	 * when the scroll hit the limit.
	 */
	public static boolean p_tb_changeLine(int i) {
		if(i==2)
		{
			p_tbCurrentLine++;
			if(p_tbCurrentLine>tb_lScrollLine)
			{
				p_tbCurrentLine = tb_lScrollLine;
				return false;
			}
			return true;
		}
		if(i==4)
		{
			p_tbCurrentLine--;
			if(p_tbCurrentLine < 0)
			{
				p_tbCurrentLine = 0;
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * 1 pages forward to the last line still within one box height, and 3 pages back. If that
	 * would not move, it steps one line so it always advances.
	 */
	public static boolean p_tb_changePage(int i) {
		if (i == 1) {
			int line = p_tbCurrentLine;
			while (true) {
				line++;
				if (line < p_tb_realLineCount) {
					if (p_tb_lines[line]-p_tb_lines[p_tbCurrentLine] > p_tb_boxSizeHeight) {
						line--;
						if (p_tbCurrentLine != line) {
							p_tbCurrentLine = line;
						} else {
							p_tbCurrentLine++;
						}
						return true;
					} else {
						continue;
					}
				} else break;
			}
		}
		if (i == 3) {
			if (p_tbCurrentLine == 0) {
				return false;
			}
			int startLine = p_tbCurrentLine;
			while (true) {
				if (p_tbCurrentLine <= 0) {
					p_tbCurrentLine = 0;
					return true;
				}
				p_tbCurrentLine--;
				if (p_tb_lines[startLine]-p_tb_lines[p_tbCurrentLine] > p_tb_boxSizeHeight) {
					break;
				}
			}
			p_tbCurrentLine++;
			if (startLine == p_tbCurrentLine) {
				p_tbCurrentLine--;
			}
			return true;
		}
		return false;
	}

	/**
	 * Converts seconds to a date with a year that starts in March, so the leap day falls last.
	 * 1461 is the number of days in four years.
	 */
	public static void p_cal_setTime(int time) {
		p_cal_day = 718812+730-28-31;
		p_cal_day += time/86400;
		p_cal_secs = time%86400;
		p_cal_year = (4*p_cal_day+3)/1461;
		p_cal_day -= 1461*p_cal_year/4;
		// Month index counts from March. (153*m+2)/5 gives the days before month m, e.g. m=1 gives
		// 31.
		p_cal_month = (5*p_cal_day+2)/153;
		p_cal_day += 1-(153*p_cal_month+2)/5;
		// Index 10 and 11 (January and February) belong to the next civil year.
		int yearCarry = p_cal_month/10;
		p_cal_month += 3-12*yearCarry;
		p_cal_year += yearCarry;
	}

	public static void p_cal_fmt(int digit, int val, int len) {
		String s = new StringBuffer().append(val).toString();
		p_cal_tmpstr = txt_stringParam(p_cal_tmpstr, s, digit);
	}

	/**
	 * Parameters 1 to 6 receive year, month, day, hour, minute and second.
	 */
	public static String cal_format(String format) {
		p_cal_tmpstr = format;
		p_cal_fmt(1, p_cal_year, 4);
		p_cal_fmt(2, p_cal_month, 2);
		p_cal_fmt(3, p_cal_day, 2);
		p_cal_fmt(4, p_cal_secs/3600, 2);
		p_cal_fmt(5, (p_cal_secs/60)%60, 2);
		p_cal_fmt(6, p_cal_secs%60, 2);
		return p_cal_tmpstr;
	}
}
