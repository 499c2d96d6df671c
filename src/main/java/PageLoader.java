import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public final class PageLoader extends InputStream implements Runnable {
    public Thread loaderThread = new Thread( this );
    private HttpConnection conn;
    private InputStream is;   
    public int totalLength;
    /**
     * Written by the loader thread and polled by other threads to see how much is ready, so it is
     * volatile.
     */
    public volatile int bytesLoaded;
    public int readPos;
    private byte[] buffer;
    private volatile boolean loading;

    public PageLoader( String url, MIDlet mainMIDlet ) throws IOException {        
        if( url.startsWith( "http://" ) ) {
            conn = (HttpConnection)Connector.open( url );
		is = conn.openInputStream();
		conn.getEncoding();
                // getLength returns -1 when the server sends no length, which is the case handled
                // below.
                totalLength = (int)conn.getLength();
                if( totalLength < 0 ) {
                    // Without a length header the text is read here to measure it
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    for( int ch; ( ch = is.read() ) != -1; )
                        os.write( ch );
                    is.close();
                    is = new ByteArrayInputStream( os.toByteArray() );
                    totalLength = os.size();
                }
		conn.getType();	        
	} else {
            // Resource length is measured by skipping, then the stream is reopened
            is = mainMIDlet.getClass().getResourceAsStream( url );
            // skip may stop short of the end, so it is repeated until it skips nothing
            for( long skipped; ( skipped = is.skip( Integer.MAX_VALUE ) ) > 0; )
                totalLength += (int)skipped;
            is.close();            
            is =  mainMIDlet.getClass().getResourceAsStream( url );
        }
        readPos = 0;
        bytesLoaded = 0;        
    }

    public final void run() {
        try {
	    int ch;
	    // The totalLength bound keeps the index inside the buffer even if the stream delivers more
	    // bytes than were counted.
	    while( loading && ( bytesLoaded < totalLength ) && (ch = is.read()) != -1 ) {		
                buffer[bytesLoaded++] = (byte)ch;
        }
	} catch ( IOException ioe ) { }
        try {
	    is.close();
            if( conn != null )
                conn.close();            
	} catch ( IOException ioe ) { }
    }

    public final int read() {        
        // The mask turns the signed byte into 0..255, so a stored 0xFF returns 255 and not -1.
        return readPos < bytesLoaded ? buffer[readPos++] & 0xff : -1;
        }

    public final void startLoading() {        
        // Must be called once, after the constructor has set totalLength; a Thread cannot be
        // started twice.
        buffer = new byte[totalLength];
        loading = true;
        loaderThread.start();
        }

    public final void stopLoading() {        
        loading = false;
    }    
}
