/*
 * Runs each user job of TextReader in the emulator through the helpers of EmulatorTestCase: the
 * main menu, link forms stored through LinkStore, opening texts over loopback HTTP or from the
 * suite jar, and reading pages with key codes sent to the page controller. Tests that read go
 * read, then key -6 to leave the page, then menu to pick the next job. Stored values are checked
 * through LinkStore, or by calling startApp again and reading the forms.
 */
import static org.junit.Assert.*;

import com.nokia.mid.ui.DeviceControl;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of TextReader, as a user does it. */
public class TextReaderIT extends EmulatorTestCase {

    /**
     * Copies the list's strings in index order, so the asserts see the order the screen shows.
     */
    static java.util.List<String> items( List list ) {
        String[] items = new String[list.size()];
        for( int i = 0; i < items.length; i++ )
            items[i] = list.getString( i );
        return Arrays.asList( items );
    }

    @Test
    public void startShowsMainMenuWithDefaultSettings() throws Exception {
        // With no text open the menu has three items; while reading it also has Encoding, as
        // optionsWhileReadingAndBackToPage checks.
        List menu = (List) shown( midlet.mainMenu );
        assertEquals( "Options", menu.getTitle() );
        assertEquals( Arrays.asList( "Links", "Settings", "Exit" ), items( menu ) );
        assertEquals( 5, TextReader.icons.length );
        menu( "Settings" );
        assertEquals( 100, midlet.lightsGauge.getValue() );
        assertEquals( 10, midlet.scrollGauge.getValue() );
        assertEquals( 0, midlet.fontSizeChoice.getSelectedIndex() );
        assertFalse( midlet.fullScreenChoice.isSelected( 0 ) );
    }

    @Test
    public void listsLinksSortedByName() throws Exception {
        menu( "Links" );
        assertEquals( 0, midlet.linksList.size() );
        // An empty list offers only Back and Add; Open, Edit, Copy and Delete come once a link
        // exists.
        assertEquals( Arrays.asList( "Back", "Add" ), commands( shown( midlet.linksList ) ) );
        addLink( "Tolstoy", "/t.txt", 0, false );
        addLink( "Blok", "/b.txt", 0, false );
        addLink( "Chekhov", "/c.txt", 0, false );
        // Links added as Tolstoy, Blok, Chekhov come back sorted by name.
        assertEquals( Arrays.asList( "Blok", "Chekhov", "Tolstoy" ), items( (List) shown( midlet.linksList ) ) );
        assertTrue( commands( midlet.linksList ).containsAll( Arrays.asList( "Open", "Edit", "Copy", "Delete" ) ) );
    }

    @Test
    public void addsLinkAndWarnsOfStoredName() throws Exception {
        menu( "Links" );
        addLink( "Book", "http://host/book.txt", 2, true );
        Integer id = LinkStore.findLinkId( "Book" );
        assertEquals( "http://host/book.txt", LinkStore.getLinkUrl( id ) );
        assertEquals( 2, LinkStore.getLinkEncoding( id ) );
        assertTrue( LinkStore.getLinkExcludeTags( id ) );
        assertEquals( Arrays.asList( "Book" ), items( (List) shown( midlet.linksList ) ) );
        // A second save under a stored name shows an alert and stores nothing, so the count stays
        // 1 and the first URL is kept.
        addLink( "Book", "/other.txt", 0, false );
        assertEquals( "Link already exist", ( (Alert) shown( Alert.class ) ).getString() );
        assertEquals( 1, LinkStore.getLinkCount() );
        assertEquals( "http://host/book.txt", LinkStore.getLinkUrl( id ) );
    }

    @Test
    public void editsLink() throws Exception {
        menu( "Links" );
        addLink( "Book", "/book.txt", 1, true );
        // Edit fills the form from the selected link, here the only one.
        midlet.commandAction( midlet.editCommand, midlet.linksList );
        assertEquals( "Book", midlet.nameField.getString() );
        assertEquals( "/book.txt", midlet.urlField.getString() );
        assertEquals( 1, midlet.encodingChoice.getSelectedIndex() );
        assertTrue( midlet.excludeTagsChoice.isSelected( 0 ) );
        midlet.urlField.setString( "/new.txt" );
        // Saving the edited form changes that record in place, so there is still one link.
        midlet.commandAction( midlet.saveCommand, midlet.linkForm );
        assertEquals( 1, LinkStore.getLinkCount() );
        assertEquals( "/new.txt", LinkStore.getLinkUrl( LinkStore.findLinkId( "Book" ) ) );
    }

    @Test
    public void copiesLinkUnderNewName() throws Exception {
        menu( "Links" );
        addLink( "Book", "/book.txt", 2, false );
        // Copy fills the form from the selected link; saving under a new name adds a second record
        // with the same URL and encoding.
        midlet.commandAction( midlet.copyCommand, midlet.linksList );
        assertEquals( "Book", midlet.nameField.getString() );
        assertEquals( "/book.txt", midlet.urlField.getString() );
        midlet.nameField.setString( "Copy" );
        midlet.commandAction( midlet.saveCommand, midlet.linkForm );
        assertEquals( Arrays.asList( "Book", "Copy" ), items( (List) shown( midlet.linksList ) ) );
        Integer copy = LinkStore.findLinkId( "Copy" );
        assertEquals( "/book.txt", LinkStore.getLinkUrl( copy ) );
        assertEquals( 2, LinkStore.getLinkEncoding( copy ) );
    }

    @Test
    public void deletesLink() throws Exception {
        menu( "Links" );
        addLink( "A", "/a.txt", 0, false );
        addLink( "B", "/b.txt", 0, false );
        select( midlet.linksList, "A" );
        // Delete removes only the link that select marked, from the list and from the store.
        midlet.commandAction( midlet.deleteCommand, midlet.linksList );
        assertEquals( Arrays.asList( "B" ), items( (List) shown( midlet.linksList ) ) );
        assertNull( LinkStore.findLinkId( "A" ) );
    }

    @Test
    public void opensLinkOverHttp() throws Exception {
        TextPageController reader = read( url( "/hello.txt", "Hello over HTTP".getBytes( "US-ASCII" ) ), 0, false );
        // The download form's status still reads Loading once the page has taken over.
        assertEquals( "Loading", midlet.statusItem.getText() );
        assertEquals( "Hello over HTTP", page( reader ).get( 0 ) );
        reader.keyPressed( -6 );
        menu( "Links" );
        // /chunked is sent with no length header and /empty with a length of 0; both open as
        // pages, the empty one with a blank first line.
        addLink( "Chunked", url( "/chunked.txt", "Sent without a length".getBytes( "US-ASCII" ) ), 0, false );
        addLink( "Empty", url( "/empty.txt", new byte[0] ), 0, false );
        reader = controller( open( "Chunked" ) );
        assertEquals( "Sent without a length", page( reader ).get( 0 ) );
        reader.keyPressed( -6 );
        menu( "Links" );
        assertEquals( "", page( controller( open( "Empty" ) ) ).get( 0 ) );
    }

    @Test
    public void opensTextInsideSuiteJar() throws Exception {
        // A path-only URL is read from the suite jar, here with codepage 1.
        TextPageController reader = read( "/sample.txt", 1, false );
        assertTrue( page( reader ).get( 0 ).startsWith( "Пример текста" ) );
    }

    @Test
    public void pagesWithKeys() throws Exception {
        // The fast-step asserts below need at least ten pages of text past the second page.
        TextPageController reader = read( url( "/long.txt", words( 2000 ).getBytes( "US-ASCII" ) ), 0, false );
        java.util.List<String> first = page( reader );
        assertTrue( first.get( 0 ).startsWith( "word0 " ) );
        String last = first.get( first.size() - 1 ).trim();
        // The word after the first page's last one: for a last line ending in word37 it is "word38
        // ", which must start the second page.
        String next = "word" + ( Integer.parseInt( last.substring( last.lastIndexOf( "word" ) + 4 ) ) + 1 ) + " ";
        reader.keyPressed( -2 );
        // One step from position 0 gives the length of the first page, used as the page length
        // below.
        int pageLength = reader.topPosition;
        java.util.List<String> second = page( reader );
        assertTrue( second.get( 0 ).startsWith( next ) );
        // -1 goes back one page, and a repeated -2 steps forward as a press does.
        reader.keyPressed( -1 );
        assertEquals( first, page( reader ) );
        reader.keyRepeated( -2 );
        assertEquals( second, page( reader ) );
        // With a page length of 150, -4 must land at 1500 or further, and -3 from there must land
        // more than 750 back.
        reader.keyPressed( -4 );
        int fastStart = reader.topPosition;
        assertTrue( fastStart >= 10 * pageLength );
        reader.keyPressed( -3 );
        assertTrue( reader.topPosition < fastStart - 5 * pageLength );
    }

    @Test
    public void decodesCyrillicWithoutTags() throws Exception {
        // Codepage 1 with tags excluded: the tags go and the tab becomes one space.
        TextPageController reader = read( url( "/1251.html", "<p><b>Ёж</b>\tи ёлка</p>".getBytes( "windows-1251" ) ), 1, true );
        assertEquals( "Ёж и ёлка", page( reader ).get( 0 ) );
    }

    @Test
    public void optionsWhileReadingAndBackToPage() throws Exception {
        TextPageController reader = read( url( "/hello.txt", "Hello".getBytes( "US-ASCII" ) ), 0, false );
        Displayable canvas = shown( reader.canvas );
        // The page's only command is Options; it opens the main menu with Encoding added and Back
        // as its sole command.
        assertEquals( Arrays.asList( "Options" ), commands( canvas ) );
        reader.commandAction( reader.optionsCommand, canvas );
        List menu = (List) shown( midlet.mainMenu );
        assertEquals( Arrays.asList( "Links", "Encoding", "Settings", "Exit" ), items( menu ) );
        assertEquals( Arrays.asList( "Back" ), commands( menu ) );
        midlet.commandAction( midlet.backCommand, menu );
        // Back returns to the same canvas object, and key -6 still leads to the main menu.
        assertSame( canvas, shown( reader.canvas ) );
        reader.keyPressed( -6 );
        shown( menu );
    }

    @Test
    public void changesEncodingWhileReading() throws Exception {
        TextPageController reader = read( url( "/koi8.txt", "<i>Ёж</i> и ёлка".getBytes( "KOI8-R" ) ), 1, false );
        // KOI8-R bytes read as codepage 1 give other text; the Encoding form starts on that
        // codepage, and setting index 2 with tags excluded redraws the page as expected.
        assertFalse( page( reader ).get( 0 ).equals( "Ёж и ёлка" ) );
        reader.keyPressed( -6 );
        menu( "Encoding" );
        Form form = (Form) shown( Form.class );
        assertEquals( 1, midlet.encodingChoice.getSelectedIndex() );
        midlet.encodingChoice.setSelectedIndex( 2, true );
        midlet.excludeTagsChoice.setSelectedIndex( 0, true );
        midlet.commandAction( midlet.setCommand, form );
        assertEquals( "Ёж и ёлка", page( reader ).get( 0 ) );
    }

    @Test
    public void storesSettingsAppliesThemAndReadsThemAtStart() throws Exception {
        TextPageController reader = read( url( "/hello.txt", "Hello".getBytes( "US-ASCII" ) ), 0, false );
        reader.keyPressed( -6 );
        menu( "Settings" );
        midlet.lightsGauge.setValue( 40 );
        midlet.scrollGauge.setValue( 3 );
        midlet.fontFaceChoice.setSelectedIndex( 1, true );
        midlet.fontStyleChoice.setSelectedIndex( 3, true );
        midlet.fontSizeChoice.setSelectedIndex( 2, true );
        midlet.commandAction( midlet.setCommand, midlet.settingsForm );
        // Set applies the values to the open reader at once: lightsLevel 40 and pageStep 3.
        assertEquals( 40, reader.lightsLevel );
        assertEquals( 3, reader.pageStep );
        // Calling startApp again checks that every setting comes back as stored after a start.
        midlet.startApp();
        menu( "Settings" );
        assertEquals( 40, midlet.lightsGauge.getValue() );
        assertEquals( 3, midlet.scrollGauge.getValue() );
        assertEquals( 1, midlet.fontFaceChoice.getSelectedIndex() );
        assertEquals( 3, midlet.fontStyleChoice.getSelectedIndex() );
        assertEquals( 2, midlet.fontSizeChoice.getSelectedIndex() );
    }

    @Test
    public void keepsReadingPositionInLink() throws Exception {
        // The same URL under a second name lets the test leave Text for another link.
        String url = url( "/long.txt", words( 1000 ).getBytes( "US-ASCII" ) );
        TextPageController reader = read( url, 0, false );
        reader.keyPressed( -2 );
        reader.keyPressed( -2 );
        int position = reader.topPosition;
        reader.keyPressed( -6 );
        menu( "Links" );
        addLink( "Other", url, 0, false );
        // Opening Other with SELECT_COMMAND, as selecting on the list does, must store Text's
        // position first.
        controller( open( "Other", List.SELECT_COMMAND ) ).keyPressed( -6 );
        assertEquals( position, LinkStore.getLinkPosition( LinkStore.findLinkId( "Text" ) ) );
        menu( "Links" );
        reader = controller( open( "Text" ) );
        // Reopening Text starts at the stored position.
        assertEquals( position, reader.topPosition );
    }

    @Test
    public void exitSavesPositionAndEnds() throws Exception {
        TextPageController reader = read( url( "/long.txt", words( 1000 ).getBytes( "US-ASCII" ) ), 0, false );
        reader.keyPressed( -2 );
        reader.keyPressed( -6 );
        menu( "Exit" );
        assertEquals( reader.topPosition, LinkStore.getLinkPosition( LinkStore.findLinkId( "Text" ) ) );
        // After Exit the bridge holds another MIDlet, so this one has ended.
        assertNotSame( midlet, MIDletBridge.getCurrentMIDlet() );
    }

    @Test
    public void setsBacklightAtDrawAndKeyRelease() throws Exception {
        menu( "Settings" );
        // Lights 30 is set before any text is open: the draw sets the backlight to 30, Options
        // sets 100, and a key release sets 30 again.
        midlet.lightsGauge.setValue( 30 );
        midlet.commandAction( midlet.setCommand, midlet.settingsForm );
        TextPageController reader = read( url( "/hello.txt", "Hello".getBytes( "US-ASCII" ) ), 0, false );
        page( reader );
        assertEquals( 30, DeviceControl.lightsLevel );
        reader.commandAction( reader.optionsCommand, reader.canvas );
        assertEquals( 100, DeviceControl.lightsLevel );
        reader.keyReleased( -2 );
        assertEquals( 30, DeviceControl.lightsLevel );
    }

    @Test
    public void drawsFullScreenOnNokiaCanvas() throws Exception {
        menu( "Settings" );
        // Full screen makes the reader draw on a ReaderCanvas2; turning it off while the reader is
        // open swaps in a ReaderCanvas at once.
        midlet.fullScreenChoice.setSelectedIndex( 0, true );
        midlet.commandAction( midlet.setCommand, midlet.settingsForm );
        TextPageController reader = read( url( "/hello.txt", "Hello".getBytes( "US-ASCII" ) ), 0, false );
        assertTrue( shown( reader.canvas ) instanceof ReaderCanvas2 );
        assertEquals( "Hello", page( reader ).get( 0 ) );
        reader.keyPressed( -6 );
        menu( "Settings" );
        midlet.fullScreenChoice.setSelectedIndex( 0, false );
        midlet.commandAction( midlet.setCommand, midlet.settingsForm );
        assertTrue( reader.canvas instanceof ReaderCanvas );
    }
}
