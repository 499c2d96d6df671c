import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts TextReader from the suite jar in MicroEmulator's headless mode, with fresh record stores for each test, and
 * serves texts on the loopback address. The helpers act as a user does, through the MIDlet's commands and forms.
 */
public abstract class EmulatorTestCase {
    static HttpServer server;
    /**
     * What the server answers for a path; a path starting with /cut declares twice the length it sends, one starting
     * with /slow sends the second half of its text a moment after the first, one starting with /chunked declares no
     * length, and a path with no text declares 2 GB and sends none.
     */
    static Map<String, byte[]> texts = new HashMap<String, byte[]>();
    TextReader midlet;

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] text = texts.get( path );
            if( text == null ) {
                exchange.sendResponseHeaders( 200, Integer.MAX_VALUE );
            } else {
                // 0 sends no length header and -1 a length of 0
                exchange.sendResponseHeaders( 200, path.startsWith( "/cut" ) ? 2 * text.length : path.startsWith( "/chunked" ) ? 0 : text.length > 0 ? text.length : -1 );
                OutputStream os = exchange.getResponseBody();
                os.write( text, 0, text.length / 2 );
                os.flush();
                try {
                    Thread.sleep( path.startsWith( "/slow" ) ? 300 : 0 );
                } catch( InterruptedException e ) { }
                os.write( text, text.length / 2, text.length - text.length / 2 );
            }
            exchange.close();
        } );
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop( 0 );
    }

    @Before
    public void startMidlet() {
        Headless.main( new String[] {"--appclassloader", "system", "TextReader"} );
        midlet = (TextReader) MIDletBridge.getCurrentMIDlet();
    }

    /** Ends the MIDlet before the next test's start would destroy it, and so save into that test's stores. */
    @After
    public void endMidlet() {
        midlet.notifyDestroyed();
    }

    static String url( String path, byte[] text ) {
        texts.put( path, text );
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** "word0 word1 ..." */
    static String words( int count ) {
        StringBuffer text = new StringBuffer();
        for( int i = 0; i < count; i++ )
            text.append( "word" ).append( i ).append( ' ' );
        return text.toString();
    }

    /** The screen shown, once it is this one or of this kind; the display changes a moment after setCurrent. */
    Displayable shown( Object screen ) throws InterruptedException {
        for( int i = 0; i < 100; i++ ) {
            Displayable d = Display.getDisplay( midlet ).getCurrent();
            if( d == screen || ( screen instanceof Class && ( (Class<?>) screen ).isInstance( d ) ) )
                return d;
            Thread.sleep( 20 );
        }
        throw new AssertionError( "shown: " + Display.getDisplay( midlet ).getCurrent() + ", not " + screen );
    }

    /** The labels of a screen's commands, as its soft keys show them. */
    static java.util.List<String> commands( Displayable d ) throws Exception {
        Method getCommands = Displayable.class.getDeclaredMethod( "getCommands" );
        getCommands.setAccessible( true );
        java.util.List<String> labels = new ArrayList<String>();
        for( Object c : (Vector<?>) getCommands.invoke( d ) )
            labels.add( ( (Command) c ).getLabel() );
        return labels;
    }

    static void select( List list, String item ) {
        for( int i = 0; i < list.size(); i++ )
            if( list.getString( i ).equals( item ) )
                list.setSelectedIndex( i, true );
    }

    /** Main menu, then the item. */
    void menu( String item ) throws InterruptedException {
        select( (List) shown( midlet.mainMenu ), item );
        midlet.commandAction( List.SELECT_COMMAND, midlet.mainMenu );
    }

    /** Add on the links list, the form filled, Save. */
    void addLink( String name, String url, int encoding, boolean excludeTags ) throws InterruptedException {
        midlet.commandAction( midlet.addCommand, shown( midlet.linksList ) );
        midlet.nameField.setString( name );
        midlet.urlField.setString( url );
        midlet.encodingChoice.setSelectedIndex( encoding, true );
        midlet.excludeTagsChoice.setSelectedIndex( 0, excludeTags );
        midlet.commandAction( midlet.saveCommand, midlet.linkForm );
    }

    Displayable open( String name ) throws InterruptedException {
        return open( name, midlet.openCommand );
    }

    /** Open, or select, on the links list; waits for the download to end and returns what is shown then. */
    Displayable open( String name, Command command ) throws InterruptedException {
        select( (List) shown( midlet.linksList ), name );
        midlet.commandAction( command, midlet.linksList );
        midlet.worker.join();
        if( midlet.pageLoader != null ) {
            midlet.pageLoader.loaderThread.join();
            // The page is repainted until the load has ended
            for( Thread t : Thread.getAllStackTraces().keySet() )
                if( Arrays.toString( t.getStackTrace() ).contains( "TextPageController.run" ) )
                    t.join();
            return shown( Canvas.class );
        }
        return shown( midlet.downloadForm );
    }

    /** The links list shown, one link added, opened, and its page controller. */
    TextPageController read( String url, int encoding, boolean excludeTags ) throws InterruptedException {
        menu( "Links" );
        addLink( "Text", url, encoding, excludeTags );
        return controller( open( "Text" ) );
    }

    static TextPageController controller( Displayable canvas ) {
        return canvas instanceof ReaderCanvas ? ( (ReaderCanvas) canvas ).reader : ( (ReaderCanvas2) canvas ).controller;
    }

    /** The lines that a page draw shows. */
    static java.util.List<String> page( TextPageController reader ) {
        final java.util.List<String> lines = new ArrayList<String>();
        reader.drawPage( new Graphics() {
            public void drawString( String s, int x, int y, int anchor ) { lines.add( s ); }
            public void drawImage( Image image, int x, int y, int anchor ) { }
            public void drawLine( int x1, int y1, int x2, int y2 ) { }
            public void fillRect( int x, int y, int width, int height ) { }
            public void setColor( int rgb ) { }
            public void setFont( Font font ) { }
        } );
        return lines;
    }
}
