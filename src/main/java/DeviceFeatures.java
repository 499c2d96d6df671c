/*
 * Checks at run time whether optional device UI classes are present and uses them only when they
 * load. supportsFeature tests a class by name for a feature id. setBacklight drives the lights
 * only after the control class loads. createCanvas returns either a full-screen canvas created by
 * class name or a plain ReaderCanvas that has the given command and listener attached.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

public final class DeviceFeatures {
    /**
     * Feature ids accepted by supportsFeature; each names the class that must load for the feature
     * to count as present.
     */
    public static final int FULLCANVAS_SUPPORT =        1;
    public static final int BACKLIGHT_SUPPORT =         2;

    /**
     * Returns false only when Class.forName throws ClassNotFoundException. An id with no case
     * falls to the default branch and returns true, so supportsFeature(3) is true.
     */
    public static final boolean supportsFeature( int featureId ) {
        try {
            switch( featureId ) {
                case FULLCANVAS_SUPPORT:
                    Class.forName( "com.nokia.mid.ui.FullCanvas" );
                    break;
                
                case BACKLIGHT_SUPPORT:
                    Class.forName( "com.nokia.mid.ui.DeviceControl" );
                    break;
                
                default:
                    break;
            }
            
            return true;
        } catch( ClassNotFoundException ex ) {
            return false;
        }
    }

    /**
     * The intensity is passed as the level for light 0. If the control class is absent, the
     * exception is swallowed and the call does nothing.
     */
    public static final void setBacklight(int intensity) {    
        try {             
            // Loading the class by name first means a missing class ends up in the catch before
            // the lights call is reached.
            Class.forName( "com.nokia.mid.ui.DeviceControl" );
                DeviceControl.setLights( 0, intensity );
        } catch (ClassNotFoundException e) {}
    }

    public static final Canvas createCanvas( TextPageController controller, Command command, boolean fullScreenMode ) {
        Canvas canvas;
        if( fullScreenMode ) {
            try {             
                // The full screen canvas is loaded by name so devices without FullCanvas fall back
                Class.forName( "com.nokia.mid.ui.FullCanvas" );
                // In this branch only the controller field is set; no command or listener is
                // added. Any exception from loading, instantiating or casting drops to the
                // ReaderCanvas fallback below.
                canvas = (Canvas) Class.forName("ReaderCanvas2").newInstance();
                ((ReaderCanvas2)canvas).controller = controller;    
            } catch (Exception e) {                 
                // The fallback is wired exactly like the non-full-screen branch, so both paths
                // give a canvas that delivers the command to the controller.
                canvas = new ReaderCanvas( controller );
                canvas.addCommand( command );
                canvas.setCommandListener( controller );
            }
        } else {
	    canvas = new ReaderCanvas( controller );           
            canvas.addCommand( command );
            canvas.setCommandListener( controller );
        }        
        return canvas;
    }
}
