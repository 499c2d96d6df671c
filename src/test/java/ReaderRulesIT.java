/*
 * Drives TextReader's parts directly inside the running emulator: a PageLoader fetches bytes from
 * the loopback server, a CyrillicTextInputStream decodes them, LinkStore is called without the
 * forms, and page draws of the controller are compared as lists of lines. Each stream is built
 * only after its loader thread has been joined, except where a half-loaded text is read on
 * purpose, so the decoder sees the whole body. The opening-error and cancel tests go back through
 * the MIDlet's commands and check the status text and the screens that follow.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The rules that the jobs rest on: decoding, the link store, paging, and the error paths of opening a link. */
public class ReaderRulesIT extends EmulatorTestCase {

    /**
     * Registers the bytes under /rule.txt, so each call replaces what the server answers for that
     * one path, and joins the loader thread so that the stream starts on a fully loaded body.
     */
    CyrillicTextInputStream stream( byte[] data, int codepage, boolean stripTags ) throws Exception {
        PageLoader loader = new PageLoader( url( "/rule.txt", data ), midlet );
        loader.startLoading();
        loader.loaderThread.join();
        return new CyrillicTextInputStream( loader, codepage, stripTags );
    }

    /**
     * Reads until read returns -1, narrowing each int to one char.
     */
    static String readAll( CyrillicTextInputStream stream ) throws Exception {
        StringBuffer text = new StringBuffer();
        for( int c = stream.read(); c != -1; c = stream.read() )
            text.append( (char) c );
        return text.toString();
    }

    /**
     * ISO-8859-1 turns each char below 256 into the byte of the same value, so the string stands
     * for the exact bytes the decoder gets.
     */
    String decode( String text, int codepage, boolean stripTags ) throws Exception {
        return readAll( stream( text.getBytes( "ISO-8859-1" ), codepage, stripTags ) );
    }

    @Test
    public void decodesWin1251AndKoi8R() throws Exception {
        // Bytes 192 to 255 plus two more at indexes 64 and 65; codepage 1 must match the JDK's
        // windows-1251 decoding, then, with those two bytes changed, codepage 2 must match KOI8-R.
        byte[] cyrillic = new byte[66];
        for( int i = 0; i < 64; i++ )
            cyrillic[i] = (byte) ( 192 + i );
        cyrillic[64] = (byte) 168;
        cyrillic[65] = (byte) 184;
        assertEquals( new String( cyrillic, "windows-1251" ), readAll( stream( cyrillic, 1, false ) ) );
        cyrillic[64] = (byte) 179;
        cyrillic[65] = (byte) 163;
        assertEquals( new String( cyrillic, "KOI8-R" ), readAll( stream( cyrillic, 2, false ) ) );
        // Codepage 0 passes the byte 200 through as the char of the same value.
        assertEquals( "\u00c8", decode( "\u00c8", 0, false ) );
    }

    @Test
    public void leavesOutTagsAndShowsControlCodesAsSpaces() throws Exception {
        // Tab, CR and LF each become one space, so CR LF gives two; with stripping off, a tag
        // stays in the text.
        assertEquals( "a b  c", decode( "a\tb\r\nc", 0, false ) );
        assertEquals( "<b>x", decode( "<b>x", 0, false ) );
        assertEquals( "xy", decode( "x<b>y", 0, true ) );
        assertEquals( "xy", decode( "x<b><i>y", 0, true ) );
        // A tag left open at the end of input is dropped with everything after its opening
        // bracket.
        assertEquals( "x", decode( "x<b", 0, true ) );
    }

    @Test
    public void remainingLessTagsAndSetPosition() throws Exception {
        CyrillicTextInputStream stream = stream( "ab<tag>cd".getBytes( "US-ASCII" ), 0, true );
        // In "ab<tag>cd", remaining gives 9 before any read and 4 after all four chars;
        // setPosition(7) brings it back to 9, and the next char is 'c', the byte at offset 7.
        assertEquals( 9, stream.remaining() );
        assertEquals( "abcd", readAll( stream ) );
        assertEquals( 4, stream.remaining() );
        stream.setPosition( 7 );
        assertEquals( 9, stream.remaining() );
        assertEquals( 'c', stream.read() );
        // Half loaded, "ab<t": -1 counts no byte or char past those read
        PageLoader loader = new PageLoader( url( "/slow-tag.txt", "ab<tag>cd".getBytes( "US-ASCII" ) ), midlet );
        loader.startLoading();
        // The /slow path holds its second half back for 300 ms, so this loop ends while four of
        // the nine bytes are in.
        while( loader.bytesLoaded < 4 )
            Thread.sleep( 10 );
        stream = new CyrillicTextInputStream( loader, 0, true );
        assertEquals( "ab", readAll( stream ) );
        assertEquals( 7, stream.remaining() );
    }

    @Test
    public void saveLinkDefaultsAndKeepsFieldsPassedAsNull() throws Exception {
        // A null id adds a new link; with position, encoding and excludeTags passed as null they
        // read back as 0, 0 and false.
        Integer id = LinkStore.saveLink( null, "Plain", "/plain.txt", null, null, null );
        assertEquals( 0, LinkStore.getLinkPosition( id ) );
        assertEquals( 0, LinkStore.getLinkEncoding( id ) );
        assertFalse( LinkStore.getLinkExcludeTags( id ) );
        id = LinkStore.saveLink( null, "Full", "/full.txt", new Integer( 7 ), new Integer( 2 ), Boolean.TRUE );
        // Saving with the id and only a position returns the same id and leaves the name, URL,
        // encoding and excludeTags as they were, as the next asserts check.
        assertEquals( id, LinkStore.saveLink( id, null, null, new Integer( 50 ), null, null ) );
        assertEquals( id, LinkStore.findLinkId( "Full" ) );
        assertEquals( "/full.txt", LinkStore.getLinkUrl( id ) );
        assertEquals( 50, LinkStore.getLinkPosition( id ) );
        assertEquals( 2, LinkStore.getLinkEncoding( id ) );
        assertTrue( LinkStore.getLinkExcludeTags( id ) );
    }

    @Test
    public void cutsWordWiderThanLine() throws Exception {
        String wide = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
        TextPageController reader = read( url( "/wide.txt", ( "a " + wide + " b" ).getBytes( "US-ASCII" ) ), 0, false );
        List<String> lines = page( reader );
        Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
        StringBuffer text = new StringBuffer();
        for( String line : lines ) {
            // Each drawn line must fit the canvas width in the small plain system font, and the
            // lines joined with nothing between them must give back the whole text, so cutting the
            // word loses no char.
            assertTrue( font.stringWidth( line ) <= reader.canvas.getWidth() );
            text.append( line );
        }
        assertEquals( "a " + wide + " b", text.toString().trim() );
    }

    @Test
    public void pagesToTheEndAndBothEnds() throws Exception {
        TextPageController reader = read( url( "/ends.txt", words( 100 ).getBytes( "US-ASCII" ) ), 0, false );
        List<String> first = page( reader );
        // Key 35, the '#' key, jumps to the last page, whose last line must end with word99 and
        // which holds as many lines as the first.
        reader.keyPressed( 35 );
        List<String> last = page( reader );
        assertEquals( "word96 word97 word98 word99", last.get( last.size() - 1 ).trim() );
        assertEquals( first.size(), last.size() );
        int lastPage = reader.topPosition;
        // Paging forward on the last page leaves topPosition where it was.
        reader.keyPressed( -2 );
        assertEquals( lastPage, reader.topPosition );
        // Key 42, the '*' key, goes back to position 0 and the first page.
        reader.keyPressed( 42 );
        assertEquals( 0, reader.topPosition );
        assertEquals( first, page( reader ) );
        // Two forward steps from the start end on the page key 35 reached, whether the text spans
        // two pages or three, since a step from the last page does not move.
        reader.keyPressed( -2 );
        page( reader );
        reader.keyPressed( -2 );
        assertEquals( last, page( reader ) );
    }

    @Test
    public void openingErrors() throws Exception {
        // Leaving the first text with key -6 puts the main menu up as it is while reading, which
        // the loop below must find reset.
        read( url( "/hello.txt", "Hello".getBytes( "US-ASCII" ) ), 0, false ).keyPressed( -6 );
        menu( "Links" );
        // Binding port 0 and closing the socket gives a local port that nothing listens on, so
        // this link's connection is refused.
        ServerSocket closed = new ServerSocket( 0 );
        closed.close();
        // A URL that is only a path is read from the suite jar, as opensTextInsideSuiteJar shows;
        // this one is not there.
        addLink( "Missing", "/missing.txt", 0, false );
        addLink( "Refused", "http://127.0.0.1:" + closed.getLocalPort() + "/text.txt", 0, false );
        // The /cut path declares 100 bytes and sends 50, and an empty /huge declares
        // Integer.MAX_VALUE bytes and sends none.
        addLink( "Cut", url( "/cut.txt", new byte[50] ), 0, false );
        addLink( "Huge", url( "/huge", null ), 0, false );
        // Pairs of link name and the status text expected after opening it.
        String[] errors = {"Cut", "Download Error", "Missing", "Connection Error", "Refused", "Connection Error", "Huge", "File too large"};
        for( int i = 0; i < errors.length; i += 2 ) {
            open( errors[i] );
            assertEquals( errors[i], errors[i + 1], midlet.statusItem.getText() );
            // Back on the download form returns to the links list, and Back there to the main
            // menu.
            midlet.commandAction( midlet.backCommand, midlet.downloadForm );
            // The text read before is released, so the main menu has no Back to it
            midlet.commandAction( midlet.backCommand, shown( midlet.linksList ) );
            assertEquals( Arrays.asList(), commands( shown( midlet.mainMenu ) ) );
            menu( "Links" );
        }
    }

    @Test
    public void backOnDownloadCancels() throws Exception {
        menu( "Links" );
        // The /slow path holds its second half for 300 ms, leaving time to press Back while the
        // status reads Loading.
        addLink( "Slow", url( "/slow.txt", new byte[100] ), 0, false );
        midlet.commandAction( midlet.openCommand, midlet.linksList );
        while( midlet.statusItem == null || !"Loading".equals( midlet.statusItem.getText() ) )
            Thread.sleep( 10 );
        midlet.commandAction( midlet.backCommand, midlet.downloadForm );
        // Joining the worker makes the asserts run after it has reacted to the cancel: no page
        // loader is kept and the links list is shown again.
        midlet.worker.join();
        assertNull( midlet.pageLoader );
        shown( midlet.linksList );
    }
}
