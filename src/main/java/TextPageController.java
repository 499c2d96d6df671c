import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Pages decoded text onto a canvas; topPosition is the position given to reader.setPosition.
 */
public final class TextPageController implements CommandListener,Runnable {
	
	//------------------------ PUBLIC PROPERTIES
	
	private PageLoader model;
	public Canvas canvas;
	
	public Command optionsCommand = new Command("Options",Command.SCREEN,1);
	
	public int topPosition;
	/**
	 * Position just past the last page drawn; key -2 moves here.
	 */
	private int pageEndPosition;
	
	private int canvasWidth; // ширина канваса
	private int canvasHeight;
	
	private Font font;

	// Метрики шрифта и экрана
	private int lineHeight;
	private int linesPerPage;
	private int charsPerLine;
	
	public int lightsLevel;
	public int pageStep;

	private int fontStyle;
	
	// 1 - идет перемотка
	private int scrolling;
	
	// Изображение, показываемое во время перемотки
	private Image seekImage;
	
	// Поток перекодировки текста для вывода
	private CyrillicTextInputStream reader;
	
	// Рабочие приватные переменные
	private Thread repaintThread;
	private Display display;
	private List menu;

	public final void commandAction(Command comm,Displayable disp) {
		if (comm == optionsCommand) {
			DeviceFeatures.setBacklight(100);
			display.setCurrent(menu);
		}
	}
	
	public final void setCodepage(int newCodepage) {
		reader.codepage = newCodepage;
	}
	
	public final void setStripTags(boolean newStripTags) {
		reader.stripTags = newStripTags;
	}
	
	public final void layout(Canvas canv) {
		canvasWidth = canv.getWidth();
		canvasHeight = canv.getHeight();

		setFontStyle(fontStyle);
	}
	
	public final void setFontStyle(int newStyle) {
		fontStyle = newStyle;

		// fontStyle packs face, style and size bits; the three masks do not overlap, so each part
		// is taken out separately.
		font = Font.getFont(
			fontStyle & (Font.FACE_SYSTEM | Font.FACE_MONOSPACE | Font.FACE_PROPORTIONAL), 
			fontStyle & (Font.STYLE_PLAIN | Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED),
			fontStyle & (Font.SIZE_SMALL | Font.SIZE_MEDIUM | Font.SIZE_LARGE)
		);
		lineHeight = font.getHeight();

		linesPerPage = canvasHeight / lineHeight;
		// Estimated from a wide and a narrow glyph: width 176 with M 10 and i 2 pixels gives
		// 2*176/12 = 29.
		charsPerLine = 2 * canvasWidth / (font.stringWidth("M") + font.stringWidth("i"));
	}
	
	/**
	 * Repaints every 500 ms so the load bar moves; stops after the pass that sees loading
	 * complete.
	 */
	public final void run() {
		boolean isRepaint = true;
		while (isRepaint) {
			// Перерисовываем экран
			synchronized (this) {
				canvas.repaint();
				canvas.serviceRepaints();
			
				if (model.bytesLoaded >= model.totalLength) {
					isRepaint = false;
				}
			}
			// "Отдыхаем" чтобы не зависнуть намертво
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {}
		}
	}
	
	public final void showCanvas(boolean fullscreen) {
		canvas = createCanvas(fullscreen);	
	}
	
	private final Canvas createCanvas(boolean fullscreen) {
		Canvas canv = DeviceFeatures.createCanvas(this, optionsCommand, fullscreen);
		layout(canv);
		display.setCurrent(canv);
		return canv;
	}
	
	/**
	 * reader and fontStyle must be set before createCanvas lays out the canvas, and the thread
	 * starts last so run finds canvas set.
	 */
	public TextPageController(
		Display disp, 
		List menu,
		PageLoader loader,
		int topPosition,
		int lightsLevel,
		int pageStep,
		int codepage,
		boolean stripTags,
		int fontStyle,
		boolean fullscreen)
	{
		this.model = loader;
		this.pageStep = pageStep;
		
		// Запоминаем настройки
		display = disp;
		this.menu = menu;
		this.fontStyle = fontStyle;
		this.lightsLevel = lightsLevel;
		
		// Конструируем читалку
		reader = new CyrillicTextInputStream(model,codepage,stripTags);
		
		// Выставляем стартовую позицию
		if (topPosition >= 0 && topPosition < reader.remaining()) {
			// Берем из параметра
			this.topPosition = topPosition;
		} else {
			// По умолчанию
			this.topPosition = 0;
		}
	
		scrolling = 0;        

		// Пытаемся загрузить изображение перемотки
		try {
			// If the image is missing, seekImage stays null; drawPage then catches the failure and
			// draws the normal page.
			this.seekImage = Image.createImage("/seek.png");
		} catch (Exception e) {}
		
		// Пытаемся создать канвас
		canvas = createCanvas(fullscreen);
		
		// Стартуем обновление		
		repaintThread = new Thread(this);
		repaintThread.start();
	}
	
	public final void drawPage(Graphics g) {
		// Рисуем экран
		try {
			if (scrolling == 1) {
				// Во время скроллинга - упрощенный интерфейс
				g.drawImage(seekImage, canvasWidth-1, 0, Graphics.RIGHT | Graphics.TOP);
				return;
			}
		} 
		catch (Exception exc) {}
		
		// Рисуем обычный экран
		
		// Настраиваем подсветку
		DeviceFeatures.setBacklight(lightsLevel);
		
		// Text is bottom-aligned: height 208 with 15-pixel lines gives 13 lines and startY 208 -
		// 195 = 13.
		int startY;

		// Фон
		g.setColor(0xffffff);
		g.fillRect(0, 0, canvasWidth, canvasHeight);

		// Устанавливаем шрифт
		g.setFont(font);
		// A black bar on the bottom row shows the loaded share: 50 of 200 bytes on a 176-pixel
		// screen reaches x = 44.
		g.setColor(0);

		// Рисуем рейку индикатора загрузки
		// An empty text counts as loaded, with the dot at its start.
		g.drawLine(0, canvasHeight-1, model.totalLength > 0 ? canvasWidth*model.bytesLoaded / model.totalLength : canvasWidth,canvasHeight-1);
		// A white dot on the bar marks topPosition as a share of reader.remaining().
		g.setColor(0xffffff);
		int dotX = reader.remaining() > 0 ? canvasWidth*topPosition/reader.remaining() : 0;
		g.drawLine(dotX,canvasHeight-1,
			     dotX,canvasHeight-1);

		// Текст
		startY = canvasHeight - linesPerPage * lineHeight;

		int line = 0;

		// Each readLines(1) moves topPosition one line on; the page end is kept in pageEndPosition and
		// topPosition restored, so drawing does not scroll.
		int savedPos = topPosition;

		// Рисуем строки		
		g.setColor(0);
		do {
			// Текст
			g.drawString(readLines(1), 0, startY, Graphics.LEFT | Graphics.TOP);
			startY += lineHeight;
			line++;
		} while (line < linesPerPage);

		pageEndPosition = topPosition;

		topPosition = savedPos;
	}

	/**
	 * count > 0 returns the count-th line below topPosition and moves topPosition to the line after it;
	 * count < 0 moves topPosition back about -count lines and returns the first of them; count 0
	 * returns "".
	 */
	private final String readLines(int count) {
		String r = "";

		// Читаем фрагмент примерно нужной длины
		String str;
		if (count > 0) {
			// Читаем строки вниз
			reader.setPosition(topPosition);
			// One line more than needed is read so the last line can still be wrapped at a word.
			str = readChars(count + 1);
		} else {
			// Сделаем примерную коррекцию
			
			topPosition = topPosition + (count - 1)*charsPerLine;
			// Goes back -count+1 line widths as an estimate, e.g. 29 chars per line and count -13
			// gives 406.
			topPosition = topPosition < 0 ? 0 : topPosition;
			
			// Начинаем с нее
			reader.setPosition(topPosition); 
			str = readChars(-count + 1);
		}

		int line = 0;

		if (count > 0) {
			// Цикл поиска новой строки внутри текста фрагмента
			int lineStart = 0;
			while (true) {
				int wordEnd = lineStart;
				int lastWordEnd;
				do {
					// Ищем границы следующего слова
					lastWordEnd = wordEnd;
					wordEnd = str.indexOf(' ', wordEnd + 1);

					if (wordEnd == -1) {
						// Последнее слово во фрагменте
						wordEnd = str.length();
						if (font.substringWidth(str, lineStart, wordEnd - lineStart) <= canvasWidth) {
							lastWordEnd = wordEnd - 1;
						}
					}

					// Длина неоторвавшегося слова больше ширины строки
					if (
					    font.substringWidth(str, lineStart, wordEnd - lineStart) > canvasWidth 
					    && 
					    font.substringWidth(str, lastWordEnd, wordEnd - lastWordEnd) > canvasWidth
					) {
						// Находим позицию разрыва строки
						wordEnd = lastWordEnd;
						// A word wider than the line is cut: extend one char past the fit, then
						// lastWordEnd = wordEnd - 2 is the last char that fits.
						do {
							wordEnd++;
						} while (font.substringWidth(str, lineStart, wordEnd - lineStart) <= canvasWidth);
						
						lastWordEnd = wordEnd - 2; // индекс последней дошедшей буквы
					}
				} while (line < count && wordEnd < str.length() &&
				         font.substringWidth(str, lineStart, wordEnd - lineStart) <= canvasWidth);

				// Only the last of the count lines is returned.
				if (line >= count-1) {
					// Приехали
					r = str.substring(lineStart, lastWordEnd+1);
				}

				// Сохраняем начальную позицию следующей строки
				lineStart = lastWordEnd+1;
				
				// topPosition ends on the first char of the line after the returned one.
				if (++line >= count) {
					// Мы закончили
					topPosition = topPosition + lineStart;
					break;
				}
			}
		} else if (count < 0) {
			int lineEnd = str.length();
			while (true) {
				int wordStart = lineEnd;
				int lastWordStart;
				do {
					// Ищем границы предыдущего слова
					lastWordStart = wordStart;
					wordStart = str.lastIndexOf(' ', wordStart - 1);

					if (wordStart == -1) {
						// Первое слово во фрагменте
						wordStart = 0;
						if (font.substringWidth(str, 0, lineEnd) <= canvasWidth) {
							lastWordStart = -1;
						}
					}

					// Длина отрывающегося слова больше ширины строки
					if (
					    font.substringWidth(str, wordStart, lineEnd - wordStart) > canvasWidth 
					    && 
					    font.substringWidth(str, wordStart, lastWordStart - wordStart) > canvasWidth
					) {
						// Находим позицию разрыва строки
						wordStart = lastWordStart;
						do {
							wordStart--;
						} while (font.substringWidth(str, wordStart, lineEnd - wordStart) <= canvasWidth);
						
						lastWordStart = wordStart;
					}
				} while (line > count && wordStart > 0 &&
				         font.substringWidth(str, wordStart, lineEnd - wordStart) <= canvasWidth);

				if (line <= count+1) {
					// Приехали
					r = str.substring(lastWordStart+1, lineEnd);
				}

				// Сохраняем конечную позицию предыдущей строки
				lineEnd = lastWordStart+1;
				
				// If topPosition was clamped to 0, the fragment starts at the file start and topPosition
				// stays 0.
				if (--line <= count) {
					// Мы закончили
					if (topPosition > 0) {
						topPosition = topPosition+lineEnd;
					}
					break;
				}
			}
		}

		return r;
	}
	
	/**
	 * Returns up to count*charsPerLine decoded chars, fewer at end of stream or on an IOException.
	 */
	private final String readChars(int count) {
		StringBuffer sb = new StringBuffer();
			
		try {
			for (int i = 0; i < charsPerLine*count; i++) {
				int c = reader.read();
				if (c == -1) {
					// конец файла
					break;
				} else { // обычный символ
					sb.append((char)c);
				}
			}
		} catch (IOException e) {}
		
		return sb.toString();
	}
	
	// Прыткие функции перемотки	
	public final void keyReleased(int key) {
        	// Настраиваем подсветку
		DeviceFeatures.setBacklight(lightsLevel);
	}

	public final void keyPressed(int key) {
		// Key -6 opens the options menu like the command and does not scroll.
		if (key == -6) {
			commandAction(optionsCommand,canvas);
			return;
		}

		// scrolling 1 with an immediate repaint shows the seek image while lines are read; the
		// method end resets it and repaints.
		scrolling = 1;
		canvas.repaint();
		canvas.serviceRepaints();

		switch (key) {

			case Canvas.KEY_STAR:
				topPosition = 0;
				break;

			case -2:
				// At the end of text it backs up one page so a full page shows.
				topPosition = pageEndPosition;
				
				if (topPosition == reader.remaining()) {
					// Вниз - достигли низа
					readLines(-linesPerPage);
				}
				
			break;

			case -4:
				// Читаем строки вниз
				readLines(linesPerPage * pageStep);

				if (topPosition == reader.remaining()) {
					// Вниз - достигли низа
					readLines(-linesPerPage);
				}
				
			break;

			case -3:
				// Читаем строки вверх
				readLines(-linesPerPage * pageStep);
			break; 

			case -1:
				// Читаем строки вверх
				readLines(-linesPerPage);
			break;

			case Canvas.KEY_POUND:
				topPosition = reader.remaining();
				
				// Читаем строки вверх
				readLines(-linesPerPage);
			break;					
		}
		
		scrolling = 0;
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * Same moves as keyPressed, without -6, * and #.
	 */
	public final void keyRepeated(int key) {
		scrolling = 1;
		canvas.repaint();
		canvas.serviceRepaints();

		switch (key) {
			case -2:
				topPosition = pageEndPosition;
				
				if (topPosition == reader.remaining()) {
					// Вниз - достигли низа
					readLines(-linesPerPage);
				}
				
			break;

			case -4:
				// Читаем строки вниз
				readLines(linesPerPage * pageStep);

				if (topPosition == reader.remaining()) {
					// Вниз - достигли низа
					readLines(-linesPerPage);
				}
				
			break;

			case -3:
				// Читаем строки вверх
				readLines(-linesPerPage * pageStep);
			break; 

			case -1:
				// Читаем строки вверх
				readLines(-linesPerPage);
			break;
		}
		
		scrolling = 0;
		canvas.repaint();
		canvas.serviceRepaints();
	}
}
