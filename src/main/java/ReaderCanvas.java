/*
 * A Canvas that passes painting and key press, release and repeat events to the TextPageController
 * it was built with.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ReaderCanvas extends Canvas {
    public TextPageController reader;
    public ReaderCanvas( TextPageController controller ) {
        super();
        reader = controller;
    }
    public final void paint( Graphics g ) {
        reader.drawPage( g );
    }
    public final void keyReleased( int keyCode ) { reader.keyReleased( keyCode ); }
    public final void keyPressed( int keyCode ) { reader.keyPressed( keyCode ); }
    public final void keyRepeated( int keyCode ) { reader.keyRepeated( keyCode ); }
}
