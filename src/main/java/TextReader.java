/*
 * A MIDlet that keeps a list of links, downloads the chosen one and hands it to a
 * TextPageController for reading, with global settings and per-link encoding. startApp loads icons
 * and settings, then shows the main menu. commandAction routes each command according to the
 * screen it came from. Opening a link starts a worker thread running run(), which shows a download
 * form, creates a PageLoader, waits for enough bytes and builds the controller. The fields reader,
 * pageLoader and mainMenu are shared by the UI callbacks and that worker; releasePageLoader resets
 * them. saveProgress writes the reading position back into the link record before another link
 * opens and on exit.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TextReader extends MIDlet implements CommandListener, Runnable {
    /**
     * Null while no text is open; run() sets it once loading has reached the saved position, and
     * releasePageLoader clears it.
     */
    private TextPageController reader = null;

    public Command backCommand = new Command("Back", Command.EXIT, 1);
    public Command openCommand = new Command("Open", Command.OK, 1);
    public Command addCommand = new Command("Add", Command.SCREEN, 1);
    public Command copyCommand = new Command("Copy", Command.SCREEN, 1);
    public Command editCommand = new Command("Edit", Command.SCREEN, 1);
    public Command deleteCommand = new Command("Delete", Command.SCREEN, 1);
    public Command saveCommand = new Command("Save", Command.EXIT, 1);
    public Command setCommand = new Command("Set", Command.EXIT, 1);

    public Thread worker;
    public List mainMenu;
    public Form  settingsForm;
    public Gauge lightsGauge;
    public Gauge scrollGauge;
    public ChoiceGroup fullScreenChoice;
    public ChoiceGroup fontFaceChoice;
    public ChoiceGroup fontStyleChoice;
    public ChoiceGroup fontSizeChoice;
   

    public Form linkForm;
    public TextField nameField;
    public TextField urlField;
    public ChoiceGroup excludeTagsChoice;  
    public ChoiceGroup encodingChoice;
    public Form encodingForm;
    public List linksList;
    public Form downloadForm;
    public StringItem statusItem;
    public PageLoader pageLoader;
  
    /**
     * lightsLevel, scrollPages, fontFlags and fullScreen are stored in the "Settings" record.
     * encodingIndex and excludeTags come from the open link.
     */
    private int lightsLevel;
    private int scrollPages;
    private int encodingIndex;
    private boolean excludeTags;
    private int fontFlags;
    private boolean fullScreen;
    // Font bits for each entry of the face, style and size choice groups
    private static int faceFlags[] = {Font.FACE_SYSTEM, Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL};
    /**
     * Entry 3 sets both the bold and italic bits; buildSettingsForm maps that pair back to entry
     * 3.
     */
    private static int styleFlags[] = {Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC, Font.STYLE_BOLD | Font.STYLE_ITALIC};
    private static int sizeFlags[] = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
    /**
     * When null, Save on the link form adds a new record; otherwise it updates this record.
     */
    public Integer selectedLinkId;
    /**
     * The link being read, whose position saveProgress writes back.
     */
    public Integer currentLinkId;  
    /**
     * Indexes as used below: 0 is the link icon, and 1 to 4 are Links, Encoding, Settings and Exit
     * in the menus.
     */
    public static Image[] icons;

    public final void startApp() {        
        try {
                Image sourceImage; 
                Image targetImage;          
                // The icon strip is cut into 16x16 images
                int iconCount = ( sourceImage = Image.createImage("/icons.png") ).getWidth() >> 4;
                icons = new Image[iconCount];
                for( int i = 0; i < iconCount; i++ ) {    
                    try{
                        Class.forName( "com.nokia.mid.ui.DirectUtils" );
                        // When DirectUtils loads, the tile starts fully transparent; otherwise
                        // Image.createImage gives a mutable white tile.
                        targetImage = DirectUtils.createImage( 16, 16, 0x00000000 );
                    } catch (ClassNotFoundException e) {
                        targetImage = Image.createImage( 16, 16 );
                    }
                    // Drawing the strip at x = -16*i moves icon i to the origin. For i = 2 the
                    // strip is drawn at -32, so source columns 32 to 47 fill the 16-pixel tile.
                    targetImage.getGraphics().drawImage( sourceImage, - ( i << 4 ), 0, Graphics.LEFT | Graphics.TOP );
                    // Makes an immutable copy, which the List constructors below take as element
                    // images.
                    icons[i] = Image.createImage( targetImage );                   
                }
         } catch( IOException e ) {         
        }
        try {
            RecordStore settingsStore = RecordStore.openRecordStore("Settings", false);
            // Only the first record is read, in the same field order that the settings branch of
            // commandAction writes.
            DataInputStream is = new DataInputStream( new ByteArrayInputStream( settingsStore.enumerateRecords(null, null, false).nextRecord() ) );            
                lightsLevel = is.readInt();
                scrollPages = is.readInt();
                fontFlags = is.readInt();
                fullScreen = is.readBoolean();
             settingsStore.closeRecordStore();
        } catch( Exception e ) {
            // Used when the store is missing or any read fails.
            lightsLevel = 100;
            scrollPages = 10;
            fontFlags = Font.SIZE_SMALL; 
            fullScreen = false;
            }
                         
        // Starts outside reading mode, so the menu has no Encoding entry and no Back command.
        mainMenu = buildMainMenu( false );
        Display.getDisplay( this ).setCurrent( mainMenu );
    }

    private final void saveProgress () {
        // Only the position is passed; the null arguments leave the name, URL, encoding and tag
        // setting unchanged.
        if( reader != null ) 
            LinkStore.saveLink( currentLinkId, null, null, new Integer( reader.topPosition ), null, null );           
    }

    public final void pauseApp() { }

    public final void destroyApp( boolean unconditional ) {
        saveProgress();
        collectGarbage();
    }

    public final void collectGarbage() {
        Runtime.getRuntime().gc();            
    }

    public final void commandAction( Command c, Displayable d ) {
        // From the main menu, Back returns to the open text's canvas. buildMainMenu adds Back only
        // in reading mode, when reader is set.
        if( c == backCommand ) {
            if( d == linksList ) {                                                
                Display.getDisplay( this ).setCurrent( mainMenu );
            } else if( d == mainMenu ) {                                    
                Display.getDisplay( this ).setCurrent( reader.canvas );
            } else if( d == downloadForm ) {
                releasePageLoader();               
                linksList = buildLinksList();
                Display.getDisplay( this ).setCurrent( linksList );
            }
        }
        
        if( c == addCommand ) {
            // Clearing the id puts the form in add mode for Save.
            selectedLinkId = null;
            linkForm = buildLinkForm( "Add link", "", "http://", 0, false );
            Display.getDisplay( this ).setCurrent( linkForm );
        }
        if( c == editCommand ) {
            // The link is found by its shown name. If two links share a name, findLinkId returns
            // one of them.
            selectedLinkId = LinkStore.findLinkId( linksList.getString( linksList.getSelectedIndex() ) );
            linkForm = buildLinkForm( "Edit link", linksList.getString( linksList.getSelectedIndex() ), LinkStore.getLinkUrl( selectedLinkId ), LinkStore.getLinkEncoding( selectedLinkId ), LinkStore.getLinkExcludeTags( selectedLinkId ) );
            Display.getDisplay( this ).setCurrent( linkForm );
        }
        if( c == copyCommand ) {
            selectedLinkId = LinkStore.findLinkId( linksList.getString( linksList.getSelectedIndex() ) );
            linkForm = buildLinkForm( "Copy link", linksList.getString( linksList.getSelectedIndex() ), LinkStore.getLinkUrl( selectedLinkId ), LinkStore.getLinkEncoding( selectedLinkId ), LinkStore.getLinkExcludeTags( selectedLinkId ) );
            Display.getDisplay( this ).setCurrent( linkForm );
            // Cleared after the form is built, so Save adds a new record holding the copied fields
            // and leaves the source link unchanged.
            selectedLinkId = null;
        }
        if( c == deleteCommand ) {            
            selectedLinkId = LinkStore.findLinkId( linksList.getString( linksList.getSelectedIndex() ) );
            LinkStore.deleteLink( selectedLinkId );
            linksList = buildLinksList();
            Display.getDisplay( this ).setCurrent( linksList );
        } 
        if( c == setCommand ) {
            if( d == encodingForm ) {
                // These values change only the open text; nothing here writes them to the link
                // record.
                excludeTags = excludeTagsChoice.isSelected( 0 ); 
                encodingIndex = encodingChoice.getSelectedIndex();
                reader.setCodepage( encodingChoice.getSelectedIndex() );
                reader.setStripTags( excludeTagsChoice.isSelected(0) );
                Display.getDisplay( this ).setCurrent( mainMenu );
            } else if( d == settingsForm ) {
                try{
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(os);
                fullScreen = fullScreenChoice.isSelected(0);
                lightsLevel = lightsGauge.getValue();
                scrollPages = scrollGauge.getValue();
                // fontFlags is rebuilt by OR-ing the selected entry's bits from each group. For
                // example, Monospace, Bold and Large give FACE_MONOSPACE | STYLE_BOLD |
                // SIZE_LARGE.
                fontFlags = 0;  
                boolean array[] = new boolean[fontFaceChoice.size()];                
                fontFaceChoice.getSelectedFlags( array );
                for( int i = 0; i < fontFaceChoice.size(); i++ )                    
                    fontFlags |= array[i] ? faceFlags[i] : 0;
                array = new boolean[fontStyleChoice.size()];                
                fontStyleChoice.getSelectedFlags( array );
                for( int i = 0; i < fontStyleChoice.size(); i++ )                    
                    fontFlags |= array[i] ? styleFlags[i] : 0;               
                array = new boolean[fontSizeChoice.size()];                
                fontSizeChoice.getSelectedFlags( array );
                for( int i = 0; i < fontSizeChoice.size(); i++)                    
                    fontFlags |= array[i] ? sizeFlags[i] : 0;               
                // New settings take effect on an open text at once; without one they apply to the
                // next text opened.
                if( reader != null ) {
                    reader.lightsLevel = lightsLevel;
                    reader.pageStep = scrollPages;
                    reader.setFontStyle( fontFlags );
                    reader.showCanvas( fullScreen );
                }               
                // The write order must match the read order in startApp.
                dos.writeInt( lightsLevel );
                dos.writeInt( scrollPages );
                dos.writeInt( fontFlags );
                dos.writeBoolean( fullScreen );
                RecordStore settingsStore;
                // The store keeps a single settings record: it is added the first time and
                // overwritten after that.
                if( ( settingsStore = RecordStore.openRecordStore( "Settings", true ) ).enumerateRecords( null, null, false ).numRecords() == 0 )
                    settingsStore.addRecord( os.toByteArray(), 0, os.size() );
                else
                    settingsStore.setRecord( settingsStore.enumerateRecords( null, null, false ).nextRecordId(), os.toByteArray(), 0, os.size() );
                    settingsStore.closeRecordStore();
                } catch (Exception e) { }
                Display.getDisplay(this).setCurrent(mainMenu);
            } 
        }
        if( (c == saveCommand) && (d == linkForm) ) {
                // Only add mode refuses a name that already exists; edit mode saves without this
                // check.
                if( ( selectedLinkId == null ) && ( LinkStore.findLinkId( nameField.getString() ) != null ) ) {                    
                    Display.getDisplay(this).setCurrent( new Alert( "Warning", "Link already exist", null, AlertType.WARNING ) );
                } else {
                    // A null position keeps the stored position on edit and stores 0 on add.
                    selectedLinkId = LinkStore.saveLink( selectedLinkId, nameField.getString(), urlField.getString(), null, new Integer( encodingChoice.getSelectedIndex() ), new Boolean( excludeTagsChoice.isSelected( 0 ) ) );
                    linksList = buildLinksList();
                    Display.getDisplay( this ).setCurrent( linksList );
                }
            }
        
        if( c == openCommand ) {  
            // Progress is saved and the old loader stopped before the worker starts. run() takes
            // the link from linksList's current selection.
            saveProgress();
            releasePageLoader();
            worker = new Thread( this );
            worker.start();
        }

	if( c == List.SELECT_COMMAND ) {
            // Selecting a link opens it the same way Open does.
            if( d == linksList ) {                
                saveProgress();
                releasePageLoader();
                worker = new Thread( this );
                worker.start();
            } else if( d == mainMenu ) {
                // Main menu entries are matched by label, because their indexes differ between the
                // two menu layouts.
                if( mainMenu.getString( mainMenu.getSelectedIndex() ).equals( "Links" ) ) {
                    linksList = buildLinksList();
                    Display.getDisplay( this ).setCurrent( linksList );
                }
                if( mainMenu.getString( mainMenu.getSelectedIndex() ).equals( "Encoding" ) ) {
                    encodingForm = buildEncodingForm();
                    Display.getDisplay( this ).setCurrent( encodingForm );
                }
                if( mainMenu.getString( mainMenu.getSelectedIndex() ).equals( "Settings" ) ) {	            
		    settingsForm = buildSettingsForm();
		    Display.getDisplay( this ).setCurrent( settingsForm );
		}
                if( mainMenu.getString( mainMenu.getSelectedIndex() ).equals( "Exit" ) ) {
                    	// destroyApp saves the reading position before the MIDlet ends.
                    	destroyApp( false );
                    	notifyDestroyed();
		}
            }
	} 
    }

    /**
     * Joining the loader thread means it has stopped writing into the buffer before the loader is
     * dropped.
     */
    private final void releasePageLoader() {
        if( pageLoader != null ) {
            pageLoader.stopLoading();
            try{pageLoader.loaderThread.join();
            } catch(InterruptedException e) { }
            pageLoader = null;
            }
        reader = null;
        // Without a text the menu has no Back to it
        mainMenu = buildMainMenu( false );
        System.gc();
    }

    private final Form buildLinkForm( String caption, String linkName, String url, int encodingIndex, boolean excludeTags ) {
        // The form's items are kept in fields so that Save can read them from commandAction.
        nameField = new TextField( "Name", linkName, 50, TextField.ANY );
        urlField = new TextField( "URL", url, 200, TextField.URL );
        initEncodingItems( encodingIndex, excludeTags  );
        Form form = new Form( caption, new Item[] {nameField, urlField, excludeTagsChoice, encodingChoice} );
        form.addCommand( saveCommand );
        form.setCommandListener( this );
        return form;
    }

    private final Form buildEncodingForm() {
    // The form starts from the open text's encoding and tag setting.
    initEncodingItems( encodingIndex, excludeTags );  
    Form form = new Form( "Encoding", new Item[] {excludeTagsChoice, encodingChoice} );
    form.addCommand( setCommand );
    form.setCommandListener( this );
    return form;
    }
    private final void initEncodingItems( int encodingIndex, boolean excludeTags ) {
        // New choice groups are made on every call, because MIDP lets an Item belong to only one
        // Form at a time.
        excludeTagsChoice = new ChoiceGroup( "", Choice.MULTIPLE, new String[] {"Exclude tags"}, null );
        excludeTagsChoice.setSelectedIndex( 0, excludeTags );
        // Entry positions 0, 1 and 2 are the encoding index stored per link and passed to
        // setCodepage.
        encodingChoice = new ChoiceGroup( "Encoding", Choice.EXCLUSIVE, new String[] {"ASCII", "Win-1251", "KOI8-R"}, null );
        encodingChoice.setSelectedIndex( encodingIndex, true );
    }

    private final Form buildSettingsForm() {        
        fullScreenChoice = new ChoiceGroup( "", Choice.MULTIPLE, new String[] {"Full Screen"}, null );         
        fullScreenChoice.setSelectedIndex( 0, fullScreen );
        // Interactive gauges, ranging from 0 to 100 for lights and from 0 to 50 for pages.
        lightsGauge = new Gauge( "Lights level", true, 100, lightsLevel );
        scrollGauge = new Gauge( "Fast scroll, pages", true, 50, scrollPages );
        fontFaceChoice = new ChoiceGroup( "Font face", Choice.EXCLUSIVE, new String[] {"System", "Monospace", "Proportional"}, null );
        boolean selected[] = new boolean[fontFaceChoice.size()];
        for( int i = 0; i < fontFaceChoice.size(); i++ ) {           
            // FACE_SYSTEM is 0, so its entry is never flagged here. When no entry is flagged, MIDP
            // selects an exclusive group's first entry, which is System.
            selected[i] = (fontFlags & faceFlags[i]) != 0;
        }
        fontFaceChoice.setSelectedFlags( selected );
        fontStyleChoice = new ChoiceGroup( "Font style", Choice.EXCLUSIVE, new String[] {"Regular", "Bold", "Italic", "Bold Italic"}, null );
        selected = new boolean[fontStyleChoice.size()];
        for( int i = 0; i < fontStyleChoice.size(); i++ ) {           
            selected[i] = (fontFlags & styleFlags[i]) != 0;
        } 
        
        // Bold and italic together map to the combined entry
        if( selected[1] && selected[2] ) {
            selected[1] = false;
            selected[2] = false;
            selected[3] = true;
        }
                
        fontStyleChoice.setSelectedFlags( selected );

        // STYLE_PLAIN is 0, so a plain font flags no style entry; getSelectedFlags returns the
        // number selected, and Regular is then chosen explicitly.
        if( fontStyleChoice.getSelectedFlags( selected ) == 0 ) {
            fontStyleChoice.setSelectedIndex( 0, true );
        }

        fontSizeChoice = new ChoiceGroup( "Font size", Choice.EXCLUSIVE, new String[] {"Small", "Medium", "Large"}, null );
        selected = new boolean[fontSizeChoice.size()];
        for( int i = 0; i < fontSizeChoice.size(); i++ ) {
           selected[i] = (fontFlags & sizeFlags[i]) != 0;
        }
        // SIZE_MEDIUM is 0, so a font with neither the small nor the large bit is medium, and
        // entry 1 is selected.
        if( !selected[0] && !selected[1] && !selected[2] ) {
            selected[0] = false;
            selected[1] = true;
            selected[2] = false;
        }
        fontSizeChoice.setSelectedFlags( selected );

      
        Form form = new Form( "Settings" );
        // The full-screen and lights options appear only when the device classes they need can
        // load.
        if( DeviceFeatures.supportsFeature( DeviceFeatures.FULLCANVAS_SUPPORT ) ) {
            form.append( fullScreenChoice );
        }
        if( DeviceFeatures.supportsFeature( DeviceFeatures.BACKLIGHT_SUPPORT ) ) {
            form.append( lightsGauge );
        }
        form.append( scrollGauge );
	form.append( fontFaceChoice );
        form.append( fontStyleChoice );
        form.append( fontSizeChoice );
        form.addCommand( setCommand );
        form.setCommandListener( this );
        return form;
    }

    private final List buildMainMenu( boolean readingMode ) {
	List menu;
	if( readingMode ) {
            // Reading mode adds Encoding and a Back command that returns to the open text.
            menu = new List("Options", Choice.IMPLICIT, new String[] {"Links", "Encoding", "Settings",  "Exit"}, new Image[] {icons[1], icons[2], icons[3], icons[4] } );
            menu.addCommand(backCommand);
        }
        else {
            menu = new List("Options", Choice.IMPLICIT, new String[] {"Links", "Settings", "Exit"}, new Image[] {icons[1], icons[3], icons[4] } );
        }
        menu.setCommandListener( this );
        return menu;
    }

    private final List buildLinksList() {
        String linkNames[] = LinkStore.getLinkNames();
        List list;
	// A null result means the store could not be opened, so only Back and Add are offered. An
	// empty store gives an empty array and the full set of commands.
	if( linkNames == null ) {
            list = new List("Links", List.IMPLICIT );
            list.addCommand( backCommand );
            list.addCommand( addCommand );     
        } else {   
            // Every link shows icon 0. The icon array must be exactly as long as the name array
            // for the List constructor.
            Image[] linkIcons = new Image[LinkStore.getLinkCount()];
            for( int i = 0; i < LinkStore.getLinkCount(); i++ )
                linkIcons[i] = icons[0];
            list = new List("Links", List.IMPLICIT, linkNames, linkIcons );
            list.addCommand( backCommand );
            list.addCommand( openCommand );
            list.addCommand( addCommand );
            list.addCommand( editCommand );
            list.addCommand( copyCommand );
            list.addCommand( deleteCommand );           
        }
        list.setCommandListener(this);
        return list;
    }

    public final void run() {        
        downloadForm = new Form( "Download" );
 	downloadForm.addCommand( backCommand ); 
        downloadForm.setCommandListener( this );
	statusItem = new StringItem("", "Connecting");
        downloadForm.append( statusItem );
        Display.getDisplay( this ).setCurrent( downloadForm );
        // The previous controller is dropped and memory collected before the size check below.
        reader = null;
        System.gc();
        currentLinkId = LinkStore.findLinkId( linksList.getString( linksList.getSelectedIndex() ) );
	String url = LinkStore.getLinkUrl( currentLinkId );
        try {            
            pageLoader = new PageLoader( url, this );
            // The whole page is buffered in memory, so free heap must exceed its length; a
            // 300000-byte page needs more than 300000 free bytes.
            if( Runtime.getRuntime().freeMemory() > pageLoader.totalLength ) {
                statusItem.setText( "Loading" );
                pageLoader.startLoading();            
                int linkPosition = LinkStore.getLinkPosition( currentLinkId );
                encodingIndex = LinkStore.getLinkEncoding( currentLinkId );
                excludeTags = LinkStore.getLinkExcludeTags( currentLinkId );
                // Wait until the saved position plus a margin has been loaded
                while( ( pageLoader.bytesLoaded < pageLoader.totalLength ) && ( pageLoader.bytesLoaded < ( linkPosition + 200 ) ) && pageLoader.loaderThread.isAlive() ) {
                    // Polls every 100 ms. The loop also ends when the whole page is loaded or the
                    // thread dies; for position 5000 it waits for 5200 bytes.
                    Thread.sleep( 100 );
                }
                // A dead thread with bytes still missing counts as a failed download. Otherwise
                // loading continues in the background while the text is read.
                if( ! pageLoader.loaderThread.isAlive() && pageLoader.bytesLoaded < pageLoader.totalLength ) {
                    statusItem.setText( "Download Error" );
                    releasePageLoader();
                    return;
                }
                mainMenu = buildMainMenu( true );                      
                // The controller reads from the same PageLoader, which keeps filling while the
                // text is shown.
                reader = new TextPageController( Display.getDisplay( this ), mainMenu, pageLoader, linkPosition, lightsLevel, scrollPages, encodingIndex, excludeTags, fontFlags, fullScreen );
	   } else {
		statusItem.setText( "File too large" );
                mainMenu = buildMainMenu( false );
                releasePageLoader();                  
                return;
            }        
        } catch ( Exception e ) {
	    // Any failure in the steps above, including a connection error or an unreadable resource,
	    // ends here.
	    statusItem.setText( "Connection Error" );
            mainMenu = buildMainMenu( false );
            releasePageLoader();
        } 
     }
}
