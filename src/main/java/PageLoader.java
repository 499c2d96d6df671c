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
    public int bytesLoaded;
    public int readPos;
    private byte[] buffer;
    private boolean loading;

    public PageLoader( String url, MIDlet mainMIDlet ) throws IOException {        
        if( url.startsWith( "http://" ) ) {
            conn = (HttpConnection)Connector.open( url );
		is = conn.openInputStream();
		conn.getEncoding();
                totalLength = (int)conn.getLength();
		conn.getType();	        
	} else {
            // Resource length is measured by skipping, then the stream is reopened
            is = mainMIDlet.getClass().getResourceAsStream( url );
            totalLength = (int)is.skip( Integer.MAX_VALUE );
            is.close();            
            is =  mainMIDlet.getClass().getResourceAsStream( url );
        }
        readPos = 0;
        bytesLoaded = 0;        
    }

    public final void run() {
        try {
	    int ch;
	    while( loading && ( bytesLoaded < totalLength ) && (ch = is.read()) != -1 ) {		
                buffer[bytesLoaded++] = (byte)ch;
        }
	    is.close();
            if( conn != null )
                conn.close();            
	} catch ( IOException ioe ) { }
    }

    public final int read() {        
        return readPos < bytesLoaded ? (int)buffer[readPos++] & 0xff : -1;
        }

    public final void startLoading() {        
        buffer = new byte[totalLength];
        loading = true;
        loaderThread.start();
        }

    public final void stopLoading() {        
        loading = false;
    }    
}
