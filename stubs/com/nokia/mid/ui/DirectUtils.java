// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: images made by the device.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {
    // A mutable image of that size filled with that colour
    public static Image createImage( int width, int height, int argb ) {
        Image image = Image.createImage( width, height );
        Graphics g = image.getGraphics();
        g.setColor( argb );
        g.fillRect( 0, 0, width, height );
        return image;
    }
}
