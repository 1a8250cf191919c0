import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable {
	public static int p_bgColor;
	public static byte[] p_options;
	
	public static String[] p_allTexts = new String[88];
	
	public static short p_indexTable2[];
	
	public static Graphics p_activeGraphics;
	
	public static boolean p_lb_fillScreen;
	
	public static ByteArrayOutputStream p_be_byteStream;
	public static DataOutputStream p_be_dataStream;
	
	public static ByteArrayInputStream p_bd_byteStream;
	public static DataInputStream p_bd_dataStream;
	
	public static boolean p_inGame;

	public static boolean	p_batterySaving;

	public static boolean	p_em_introMode;
	public static boolean	p_em_confirming;
	public static int[] p_em_menuStack			= new int[5],
		p_em_pointerStack	= new int[5],
		p_em_currentMenuElements			= new int[8];
		
	public static int	p_em_stackPos,
		p_em_currentMenuPointer,
		p_em_currentMenuLength,
		p_em_currentMenuType,
		p_em_currentMenuTopic,
		p_em_currentMenuScroll,
		p_em_textboxCurrentLine,
		p_em_maxLines;

	public static int	p_confirmationPage;
	
	//##### HIGHSCORE #####
	
	public static int		hs_currentTable;
	
	// Per entry: score at +0, place at +10, extra at +20, date at +30, session ID at +40
	public static int hs_data_int[];
	// Per entry: name at +0, text at +10
	public static String hs_data_string[];
	
	
	//################################
	

	
	public static short[] p_tb_lines = new short[150];

	public static int	p_tb_lineCount,
		p_tb_realLineCount,
		p_tb_boxSizeHeight,
		
		tb_maxLines,
		tb_numLines,
		tb_numPages,
		tb_lScrollLine,
	p_tbCurrentLine;
	
	public static void menu_keyReleased(int key) {
		// Only game menus (type 2) get key releases, and never for key 9.
		if (p_em_currentMenuType==2 && !mrg_isKey(key, 9)) {
			emi_gameMenu_keyReleased(key, p_em_menuStack[p_em_stackPos]);
		}
		
	}
	
	public static void em_resetStack() {
		// -1 marks an empty stack, so the next push stores no pointer.
		p_em_stackPos         =  -1;
	}
	
	
	public static void p_em_initCurrentMenu() {
		int i, topic, menu, menuType, parameter = 0;
		int firstEntry = -1;
		int currentMenu = p_em_menuStack[p_em_stackPos];
		
		menu = p_indexTable2[271 + (currentMenu)];
		menuType = p_indexTable2[210 + (menu)];
		topic    = p_indexTable2[210 + (menu) + 1];
		
		p_em_currentMenuType     = menuType;
		p_em_currentMenuTopic    = topic;
		p_em_currentMenuLength   = 0;
		p_em_currentMenuScroll   = 0;
		
		// Space left below the topic and above the softkeys; e.g. font heights 16 and 20 give
		// 298-16-19-32 = 231, so 11 lines.
		int menuHeight =  298 - gfx_getFontHeight(0) - 19 - gfx_getFontHeight(0) * 2;
		
		final int menuTextHeight = 		gfx_getFontHeight(1024);
		
		p_em_maxLines            =  menuHeight / menuTextHeight;


		if(menuType == 0) {
			// Entries of type 2 are hidden; the first entry of type 0 is remembered for the pointer
			for (i = 3; i < (p_indexTable2[210 + menu + 2] + 3); i++) {
				parameter	= p_indexTable2[210 + menu + i];
				// Field +2 of an element record: 0 selectable, 1 shown greyed, 2 hidden.
				if(parameter!= -1 && p_indexTable2[283 + (parameter<<2) + 2] != 2) {
					
					p_em_currentMenuElements[p_em_currentMenuLength] = parameter;
					
					if (firstEntry==-1 && p_indexTable2[283 + (parameter<<2) + 2] == 0) {
						firstEntry = p_em_currentMenuLength;
					}
					
					p_em_currentMenuLength++;
					
				}
			}
			
			// Keeps the restored pointer unless it sits on a non-selectable entry; then it moves
			// to the first selectable one, if any.
			if (p_indexTable2[283 + (p_em_currentMenuElements[p_em_currentMenuPointer]<<2) + 2] != 0) {
				if (firstEntry>-1) {
					p_em_currentMenuPointer = firstEntry;
				}
			}
		} else if (menuType == 1) {
			
			int textSourceType = p_indexTable2[210 + menu + 2];
			int textID = p_indexTable2[210 + menu + 3];
			String s = "";
			
			switch (textSourceType) {
				case 1:
					s = p_allTexts[textID];
					if (currentMenu == 3) {
						s += "\n\n" + p_allTexts[31];
					}
					break;
					
				case 2:
					// Highscore text is only built for table IDs below 256; otherwise the box gets
					// an empty string.
					if (textID<256) {
						s = hs_getHighscore_text(textID);
					}
					break;
			}
		
			p_tb_make(1024, s, 226, menuHeight, false);
			
			p_em_textboxCurrentLine = 0;
			
			// A text box counts as one entry so the pointer and length logic still work.
			p_em_currentMenuLength++;
		} else if (menuType == 2) {
			emi_gameMenu_init(currentMenu);
		}
		
		
	}
	
	/**
	 * The stack holds 5 menus; the pointer of the menu being left is saved so em_popMenu can
	 * restore it.
	 */
	public static void em_pushMenu(int menu) {
		if (p_em_stackPos>=0) {
			p_em_pointerStack[p_em_stackPos] = p_em_currentMenuPointer;
		}
		p_em_stackPos++;

		p_em_menuStack[p_em_stackPos] = menu;
		
		p_em_currentMenuPointer  = 0;
		
		
		p_em_initCurrentMenu();
		
	}
	
	/**
	 * Needs at least two menus on the stack; the top is dropped and the one below is rebuilt with
	 * its saved pointer.
	 */
	public static void em_popMenu() {
		p_em_stackPos--;
		p_em_currentMenuPointer = p_em_pointerStack[p_em_stackPos];
		p_em_initCurrentMenu();
	}
	
	public static int em_getElementPosition(int menu, int elementID) {
		menu = p_indexTable2[271 + (menu)];
		int nElements = p_indexTable2[210 + menu + 2];
		int i;
		for (i=0; i<nElements; i++) {
			if (p_indexTable2[210 + menu + 3 + i] == elementID) {
				return i;
			}
		}
		return -1;
	}
	
	public static void em_insertElement(int menu, int elementID, int afterPosition) {
		int oldLength, pos;
		
		pos  = 	em_getElementPosition(menu, afterPosition);
		
		menu = p_indexTable2[271 + (menu)];
		
		oldLength = p_indexTable2[210 + menu + 2];
		// The count never changes: inserting shifts later slots up and drops the last slot, which
		// must be a free -1 slot to lose nothing. The element named by afterPosition must be in
		// the list.
		for (int i=oldLength-1; i>pos; i--) {
			p_indexTable2[210 + menu + i + 3]
					= p_indexTable2[210 + menu + i + 3 - 1]; 
		}
		p_indexTable2[210 + menu + pos + 3] = (short) elementID;
	}
	
	public static void em_addElement(int menu, int elementID, int afterPosition) {
		int pos;
		
		pos = 	em_getElementPosition(menu, afterPosition) + 1;
		// Inserting before the element that follows afterPosition places the new one directly
		// after it.
		em_insertElement(menu, elementID, p_indexTable2[210 + p_indexTable2[271 + menu] + pos + 3]);
	}
	
	public static void em_replaceElement(int menu, int elementID, int atPosition) {
		int pos;
		pos 	= em_getElementPosition(menu, atPosition);
		menu = p_indexTable2[271 + (menu)];
		p_indexTable2[210 + menu + 3 + pos] = (short) elementID;
	}
	
	public static void em_removeElement(int menu, int position) {
		int  oldLength, pos;
		
		pos  = 	em_getElementPosition(menu, position);
		
		menu = p_indexTable2[271 + (menu)];
		
		oldLength = p_indexTable2[210 + menu + 2];
		for (int i=pos; i<oldLength-1; i++) {
			p_indexTable2[210 + menu + i + 3]
					= p_indexTable2[210 +  menu + i + 3 + 1];
		}
			// The freed last slot is marked -1 so p_em_initCurrentMenu skips it.
			p_indexTable2[210 + menu + 2 + oldLength] = -1;
	}
	
	public static int em_getSelectWidth(int font) {
		int entry = p_em_currentMenuElements[p_em_currentMenuPointer];
		entry = (entry<<2);
		int w = 0;
		
		short type;
		short value;
		short text;
		
		type      = p_indexTable2[283 +  entry];
		value     = p_indexTable2[283 +  entry + 1];
		text      = p_indexTable2[283 +  entry + 3];
		
		StringBuffer s = new StringBuffer();
		s.append(p_allTexts[text]);
		if (type == 4) {
			s.append(" : ");
			
			if (p_options[value]!=0) {
				s.append(p_allTexts[9]);
			} else {
				s.append(p_allTexts[10]);
			}
			
			w = gfx_stringWidth(font, s.toString());
		} else {
			w = gfx_stringWidth(font, s.toString());
		}
		
		s = null;
		
		return w;
	}
	
	public static void em_paintScrollArrows(boolean p_emi_upEnabled, boolean p_emi_downEnabled) {
		if (p_lb_fillScreen) {
			return;
		}
		// Equals (fontHeight+1)/2; e.g. height 20 gives 10, so both arrows meet at y 289, up above
		// and down below.
		final int heightOfTriangle = (299 - (298 - gfx_getFontHeight(1024))) >> 1;
		
		final int arrowY = 299 - heightOfTriangle;
		
		final int midArrow = 120;
		final int sizeOfTriangle = heightOfTriangle;
		
		p_activeGraphics.setColor(0);
		
		if (p_emi_upEnabled)
					gfx_fillTriangle(midArrow- sizeOfTriangle, arrowY-1, midArrow, arrowY-heightOfTriangle-1, midArrow+ sizeOfTriangle, arrowY - 1);
		if (p_emi_downEnabled)
					gfx_fillTriangle(midArrow- sizeOfTriangle, arrowY+1, midArrow, arrowY+heightOfTriangle+1, midArrow+ sizeOfTriangle, arrowY + 1);
	
		// white arrows over the black ones, one pixel right and up
		p_activeGraphics.setColor(0xffffff);
		
		if (p_emi_upEnabled)
					gfx_fillTriangle(midArrow- sizeOfTriangle + 1, arrowY-2, midArrow + 1, arrowY-heightOfTriangle - 2, midArrow+sizeOfTriangle + 1, arrowY - 2);
		if (p_emi_downEnabled)
					gfx_fillTriangle(midArrow- sizeOfTriangle + 1, arrowY, midArrow + 1, arrowY+heightOfTriangle, midArrow +sizeOfTriangle+1, arrowY);
	
	}
	
	public static void em_paintSoftkeys(int keyID_fire, int keyID_left) {
		if (p_lb_fillScreen) {
			return;
		}
		p_bgColor = 0;
		p_activeGraphics.setColor(0xffffff);
		if (keyID_left!=-1) {
			gfx_drawString(1024, p_allTexts[keyID_left],
					3, 298 - gfx_getFontHeight(1024),
					20);
		}
		if (keyID_fire!=-1) {
			gfx_drawString(1024, p_allTexts[keyID_fire],
					237, 298 - gfx_getFontHeight(1024),
					24);
		}
	}
	
	
	
	public static void em_drawTopic() {
		
		
		p_bgColor = 0;
		p_activeGraphics.setColor(0xffffff);
		gfx_drawString(1024,
				p_allTexts[p_em_currentMenuTopic],
				120,
				gfx_getFontHeight(0)/2,
				17);
	}
	
	public static void menu_paint() {
		int line;
		
		int rFire = -1;
		int lFire = -1;
		boolean scrollUp = false, scrollDown = false;
		
		gfx_setClip(0, 0, 240, 299);
		
		
		if (p_em_confirming) {
			
			emi_paintBackground();
			
			int textY = gfx_getFontHeight(0) * 2;
			p_bgColor = 0;
			
			p_activeGraphics.setColor(0xffffff);
			
			tb_draw(1024,
					7,
					textY,
					p_confirmationPage * tb_maxLines);
			
			boolean prevArrow = false, nextArrow = false;
			if (p_confirmationPage > 0) {
				prevArrow = true;
			}
			if (p_confirmationPage < tb_numPages - 1) {
				nextArrow = true;
			}
			
			em_paintScrollArrows(prevArrow, nextArrow);
			
			rFire = 1;
			lFire = 2;
			
			em_paintSoftkeys(rFire, lFire);
			
		} else if (p_em_introMode) {
			emi_introPaint();
			rFire = 25;
			lFire = -1;
			
			em_paintSoftkeys(rFire, lFire);
		} else {
			p_batterySaving = true;
			
			
			emi_paintBackground();
			
			int textY = gfx_getFontHeight(0) * 2;
			
			// Left softkey is text 5 in a submenu; at the top level text 8 in a game, else 7.
			if (p_em_stackPos>0)  {
				lFire = 5;
			} else {
				if (p_inGame) {
					lFire = 8;
				} else {
					lFire = 7;
				}
			}
			
			switch (p_em_currentMenuType) {
				case 0:
					
					line = p_em_currentMenuScroll;
					
					int entry, type, value, opttext, text;
					int bgcolor;
					
					while(line < p_em_currentMenuLength && (line-p_em_currentMenuScroll) < p_em_maxLines) {
						entry     = (p_em_currentMenuElements[line]<<2);
						
						type      = p_indexTable2[283 +  entry];
						value     = p_indexTable2[283 +  entry + 1];
						opttext   = p_indexTable2[283 +  entry + 2];
						text      = p_indexTable2[283 +  entry + 3];
						
						bgcolor = 0xffffff;
						
						String s = p_allTexts[text];
						
						if (type == 4) {
							s += " : ";
							
							if (p_options[value]==1) {
								s += p_allTexts[9];
							} else {
								s += p_allTexts[10];
							}
						}
						
						// A greyed entry is never highlighted and leaves the fire softkey empty
						// (-1) while the pointer is on it.
						if (opttext==1) {
							bgcolor = 0x666666;
						} else if (line==p_em_currentMenuPointer) {
							bgcolor = 0xffffff;
							if (type==4) {
								rFire = 6;
							} else if (type==5) {
								// Text 9 when the option is 0, text 10 otherwise.
								rFire = 9 + (p_options[value]!=0 ? 1 : 0);
							} else {
								rFire = 4;
							}
						}
						
						p_bgColor = 0;
						
						p_activeGraphics.setColor(bgcolor);
						
						gfx_drawString(1024, s, 120, textY, 17);
						
						textY += gfx_getFontHeight(1024);
						line++;
					}
					
					if (p_em_currentMenuScroll>0) {
						scrollUp = true;
					}
					// Down arrow only while lines remain below the visible window.
					if (p_em_currentMenuScroll<p_em_currentMenuLength-p_em_maxLines) {
						scrollDown = true;
					}
					em_paintScrollArrows(scrollUp, scrollDown);
					em_paintSoftkeys(rFire, lFire);
					
					break;
				case 1:
					p_activeGraphics.setColor(0xffffff);
					
					tb_draw(1024, 7, textY, p_em_textboxCurrentLine);
					
					if (p_em_textboxCurrentLine>0) {
						scrollUp = true;
					}
					if (p_em_textboxCurrentLine<tb_lScrollLine) {
						scrollDown = true;
					}
					
					em_paintScrollArrows(scrollUp, scrollDown);
					em_paintSoftkeys(rFire, lFire);
					
					break;
					
				case 2:
					emi_gameMenu_paint(p_em_menuStack[p_em_stackPos]);
					break;
					
			}
		}
		
	}

	public static int hs_queryPlace(int table, int pts) {
		
		int i;
		
		// load data
		if (hs_currentTable!=table || hs_data_int==null) {
			hs_load(table);
		}
		
		for (i=0; i<10; i++) {
			// Ties rank below the existing entry: a score must be strictly greater. Returns 0..9,
			// or -1 when it does not beat the tenth score.
			if (pts > hs_data_int[0+i]) {
				return i;
			}
		}
		
		return -1;
	}
	
	/** Returns -1 when no place was added. */
	public static int hs_addScore(int table, String name, int score, int extra, int sessionID, String text) {
		int placement, sci, scj;
		int oldplace = -1;
		
		// load data
		if (hs_currentTable!=table || hs_data_int==null) {
			hs_load(table);
		}
		
		// Find the place where the score fits into the table.
		placement = -1;
		// The loop stops after the first fitting place, so a score is stored at most once.
		for (sci = 0; sci < 10 && placement < 0; sci++) {
			// If the score is greater than the currently tested score,
			// it fits in here.
			if (score > hs_data_int[sci]) {
				if (sessionID==0) {
					// No session: move all lower scores down one place
					for (scj=10-2; scj>=sci; scj--) {
						hs_data_int   [0    + ((scj+1))] = hs_data_int   [0    + (scj)];
						hs_data_int   [10   + ((scj+1))] = hs_data_int   [10   + (scj)];
						// A new, lower score still shifts the table down when its session has no
						// entry yet; the tenth entry falls off the end.
						hs_data_int   [20   + ((scj+1))] = hs_data_int   [20   + (scj)];
						hs_data_int   [30   + ((scj+1))] = hs_data_int   [30   + (scj)];
						hs_data_int   [40   + ((scj+1))] = hs_data_int   [40   + (scj)];
						hs_data_string[0    + ((scj+1))] = hs_data_string[0    + (scj)];
						hs_data_string[10   + ((scj+1))] = hs_data_string[10   + (scj)];
					}
				} else {
					// Look for an entry of the same session
					int samesessionplace = -1;
					for (scj=0; scj<10; scj++) {
						if (hs_data_int[40 + (scj)]==sessionID) {
							samesessionplace = scj;
						}
					}
					if (samesessionplace==-1) {
						for (scj=10-2; scj>=sci; scj--) {
							hs_data_int   [0    + ((scj+1))] = hs_data_int   [0    + (scj)];
							hs_data_int   [10   + ((scj+1))] = hs_data_int   [10   + (scj)];
							hs_data_int   [20   + ((scj+1))] = hs_data_int   [20   + (scj)];
							hs_data_int   [30   + ((scj+1))] = hs_data_int   [30   + (scj)];
							hs_data_int   [40   + ((scj+1))] = hs_data_int   [40   + (scj)];
							hs_data_string[0    + ((scj+1))] = hs_data_string[0    + (scj)];
							hs_data_string[10   + ((scj+1))] = hs_data_string[10   + (scj)];
						}
					} else {
						if (samesessionplace<sci) {
							// Same session already has a higher place. Do not save!
							break;
						} else if (samesessionplace>sci) {
							// Remove the lower entry of the same session by moving the entries above it down
							for (scj=samesessionplace-1; scj>=sci; scj--) {
								hs_data_int   [0    + ((scj+1))] = hs_data_int   [0    + (scj)];
								hs_data_int   [10   + ((scj+1))] = hs_data_int   [10   + (scj)];
								hs_data_int   [20   + ((scj+1))] = hs_data_int   [20   + (scj)];
								hs_data_int   [30   + ((scj+1))] = hs_data_int   [30   + (scj)];
								hs_data_int   [40   + ((scj+1))] = hs_data_int   [40   + (scj)];
								hs_data_string[0    + ((scj+1))] = hs_data_string[0    + (scj)];
								hs_data_string[10   + ((scj+1))] = hs_data_string[10   + (scj)];
							}
						} else {
							// Same place as the entry of the same session: it is overwritten.
						}
					}
				}
				
				
				hs_data_int   [0     + (sci)] = score;
				hs_data_int   [10    + (sci)] = sci;
				hs_data_int   [20    + (sci)] = extra;
				hs_data_int   [30    + (sci)] = (int)(System.currentTimeMillis()/1000);
				hs_data_int   [40    + (sci)] = sessionID;
				hs_data_string[0     + (sci)] = name;
				// A null text becomes "" because hs_save writes every string with writeUTF, which
				// cannot write null; the whole save would then fail.
				hs_data_string[10    + (sci)] = (text!=null?text:"");

				oldplace = sci;
				placement = sci;
				
			}
		}
		
		if (placement>=0) {
			// Calculate the shown places: equal scores that carry a session ID
			// share the same place.
			int realplace = 1; int lastplace = -1;
			for (scj=0; scj<10; scj++) {
				// Equal scores share a place only when the later one carries a session ID, e.g.
				// 500, 500, 300 gives places 1, 1, 3.
				if (hs_data_int[0 + scj]==lastplace
								&& hs_data_int[40 + scj]!=
										0) {
					hs_data_int[10 + scj] = realplace;
				} else {
					realplace = scj + 1;
					hs_data_int[10 + scj] = realplace;
					lastplace = hs_data_int[0+scj];
				}
			}

			hs_save();
			
			return oldplace;
		} else {
			return -1;
		}
		
	}
	
	public static boolean hs_load(int table) {
		if (hs_data_int == null) {
			// initialize data:
			hs_data_int = new int[50];
			hs_data_string = new String[20];
		}
		
		hs_currentTable = table;
		
		byte[] hs_save_data;
		// Each table is its own record, named "420" plus the table number, e.g. "4201" for table
		// 1.
		hs_save_data = mrg_loadData("420"+hs_currentTable);
		
		if (hs_save_data!=null) {
			// load data:
			try {
				p_bd_byteStream = new ByteArrayInputStream(hs_save_data);
				p_bd_dataStream = new DataInputStream(p_bd_byteStream);
				
				// Reads 50 ints, then 20 strings, the same order hs_save writes them.
				for (int scj=0; scj<hs_data_int.length; scj++) {
					hs_data_int[scj] = p_bd_dataStream.readInt();
				}
				
				for (int scj=0; scj<hs_data_string.length; scj++) {
					hs_data_string[scj] = p_bd_dataStream.readUTF();
				}
				
				p_bd_byteStream = null;
				p_bd_dataStream = null;
				hs_save_data    = null;
			} catch (Exception e) {}
			
			return true;
		} else {
			// A missing record is filled with defaults and written at once; returns false.
			p_hs_reset(hs_currentTable);
			return false;
		}
		
	}
	
	public static boolean hs_save() {
		// A negative table number means no table is loaded, so nothing is written.
		if (hs_currentTable < 0) {
			return false;
		}
		
		boolean saved = false;
		try {
			byte[] hs_temp_data;
			
			
			p_be_byteStream = new ByteArrayOutputStream();
			p_be_dataStream = new DataOutputStream(p_be_byteStream);
	
			for (int scj=0; scj<hs_data_int.length; scj++) {
				p_be_dataStream.writeInt(hs_data_int[scj]);
			}
			
			for (int scj=0; scj<hs_data_string.length; scj++) {
				p_be_dataStream.writeUTF(hs_data_string[scj]);
			}
			
			hs_temp_data = p_be_byteStream.toByteArray();
			
			p_be_byteStream = null;
			p_be_dataStream = null;
			
					
			saved = mrg_saveData("420"+hs_currentTable, hs_temp_data);
			hs_temp_data    = null;
	
		} catch (Exception e) {
			return false;
		}
		
		return saved;
	}
	
	public static void p_hs_resetAll () {
		int i;
		int table;
		// p_hs_reset changes hs_currentTable, so the number is restored after resetting tables 0
		// and 1.
		table = hs_currentTable;
		for (i=0; i<2; i++) {
			p_hs_reset(i);
		}
		hs_currentTable = table;
	}

	public static void p_hs_reset (int table) {
		
		int i;
		
		if (hs_data_int == null) {
			// initialize data:
			hs_data_int = new int[50];
			hs_data_string = new String[20];
		}
		
		hs_currentTable = table;
		
		for (i=0; i<10; i++) {
			hs_data_int[10 + i] = i + 1;
			hs_data_int[0 + i] = game_hs_defaultscore(hs_currentTable, i);
			hs_data_int[20 + i] = game_hs_defaultextra(hs_currentTable, i);
			hs_data_string[0 + i] = game_hs_defaultname(hs_currentTable, i);
			hs_data_int[40 + i] = 0;
			hs_data_int[30   + i] = (int)(System.currentTimeMillis()/1000);
			hs_data_string[10 + i] = "";
		}
		
		hs_save();
		
	}
	
	public static void hs_unload() {
		int sci;
		if (hs_data_int != null) {
			for (sci=0; sci<20; sci++) {
				hs_data_string[sci] = null;
			}
			// With hs_data_int null, the next highscore call reloads from storage.
			hs_data_int = null;
			hs_data_string = null;
		} else {
			return;
		}
	}
	
	public static int hs_generateSessionID() {
		// Seconds since 1970; nonzero for any current clock, so it never means "no session" (0).
		// Two IDs made in the same second are equal.
		return (int)(System.currentTimeMillis()/1000);
	}
	
	/** Returns the table as text: per entry char 20, place, a space and name,
	 * then char 21 and score.
	 */
	public static String hs_getHighscore_text(int ID) {
		if (hs_currentTable != ID || hs_data_int == null) {
			hs_load(ID);
		}
				
				StringBuffer sb = new StringBuffer();
				
				char group, element;
				
				for (int i = 0; i < 10; i++) {
					group = (char)(20);
					sb.append(group);
					sb.append(hs_data_int[10 + i]);
					sb.append(' ');
					sb.append(hs_data_string[0 + i]);
					
					element = (char)(21);
					sb.append(element);
					sb.append(hs_data_int[0 + i]);
				}
				
				return sb.toString();
	}
	
	public static void p_tb_make(final int p_tbBackupFont, String textToPaint, int textWidth, int textHeight, boolean preferEmulatedOld) {
		p_tb2_make(-1, p_tbBackupFont, textToPaint, textWidth - 2, textHeight, preferEmulatedOld, true);
		// At least one line per page even when the box is lower than a line.
		tb_maxLines = textHeight / gfx_getFontHeight(p_tbBackupFont);
		if (tb_maxLines < 1) {
			tb_maxLines = 1;
		}
		tb_numLines = p_tb_realLineCount;
		tb_numPages = 1;
		
		// A new page starts where the lines no longer fit into the box height
		for (int i=1; i<p_tb_realLineCount; i++) {
			// A new page begins once a line's offset from the current page start reaches the box
			// height.
			if ((( p_tb_lines[i] - ((short) (p_tb_lines[(p_tbCurrentLine)]))) >= p_tb_boxSizeHeight)) {
				p_tbCurrentLine = (i - 1);
				tb_numPages++;
			}
		}
		
		tb_lScrollLine =  p_tb_lineCount - 1;
	}
}
