/*
 * Canvas that passes painting and each key press, release and repeat straight to its public
 * controller field, which must be assigned before the first paint or key event arrives.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class ReaderCanvas2 extends FullCanvas {
	
	//----------------------- PUBLIC SERVICES
	
	public TextPageController controller;

	//------------------------------ CONSTRUCTOR
	
	public ReaderCanvas2() {
		super();
	}
	
	public final void paint(Graphics g) {
		controller.drawPage(g);
	}

	public final void keyReleased(int key) {
		controller.keyReleased(key);
	}

	public final void keyPressed(int key) {
		controller.keyPressed(key);
	}

	public final void keyRepeated(int key) {
		controller.keyRepeated(key);
	}
}
