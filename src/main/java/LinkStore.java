/*
 * Stores reading links in the "Links" record store, one record per link. Each record holds, in
 * this order, name and URL as UTF strings, position and encoding as ints, and an exclude-tags
 * boolean. Every method opens the store, does one operation, closes it, and returns a default (0,
 * null or false) if any step throws. The getters skip the earlier fields in order to reach their
 * own, so saveLink's write order and every read order must stay the same. Callers find a link's
 * record id by name with findLinkId and pass that id to the other methods.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class LinkStore {
    public static final int getLinkCount() {
        int linkCount = 0;
        try {     
             RecordStore linkStore;             
             // The store is opened with create set to true, so on first use it is created and the
             // count is 0.
             linkCount = (linkStore = RecordStore.openRecordStore("Links", true)).enumerateRecords( null, null, false ).numRecords();
             linkStore.closeRecordStore();
         } catch (Exception e) { }
         return linkCount;
    }
    
    public static final Integer findLinkId( String linkName ) {
        Integer linkId = null;
        try {                
            RecordStore links;
            // The store is opened without create, so a missing store throws and the result is
            // null. With no comparator the enumeration order is unspecified, so if two records
            // share a name, which id is returned is not fixed.
            RecordEnumeration linkRecords = ( links = RecordStore.openRecordStore("Links", false) ).enumerateRecords( new RecordNameFilter( linkName ), null, false );
            if( linkRecords.hasNextElement() ) {
                linkId = new Integer( linkRecords.nextRecordId() );
            }
            links.closeRecordStore();  
        } catch( Exception e ) {}
	return linkId;
    }

    public static final String[] getLinkNames() {
        String[] linkNames = null; 
        try {
            RecordStore links;
            // LinkSorter sorts the names by their stored text. A missing store leaves the result
            // null; an existing empty store gives an empty array.
            RecordEnumeration r = (links = RecordStore.openRecordStore("Links", false)).enumerateRecords( null, new LinkSorter(), false );
            int i =0;
            linkNames = new String[r.numRecords()];
            while ( r.hasNextElement() )
                linkNames[i++] = ( new DataInputStream( new ByteArrayInputStream( r.nextRecord() ) ) ).readUTF();
                // The while loop has a one-statement body, so the store is closed once, after
                // every name has been read.
                links.closeRecordStore();
        } catch( Exception e ) {}
	 return linkNames;
    }

    // Null arguments keep the stored values of an existing record
    public static final Integer saveLink( Integer linkId, String linkName, String linkUrl, Integer linkPosition, Integer encoding, Boolean excludeTags ) {
        // Returns the id of the record that was added or updated. If anything throws first, such
        // as writeUTF on a null name for a new link, it returns the id that was passed in, which
        // is null when adding.
        try {
                RecordStore linkStore = RecordStore.openRecordStore( "Links", true );
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(os);
                // For a new record, a null position or encoding is stored as 0 and a null
                // excludeTags as false. The name and URL must not be null.
                if( linkId == null ) {
                    dos.writeUTF( linkName );
                    dos.writeUTF( linkUrl );
                    if( linkPosition != null ) {
                        dos.writeInt( linkPosition.intValue() );
                    } else {
                        dos.writeInt( 0 );
                    }
                    if( encoding != null ) {
                        dos.writeInt( encoding.intValue() );
                    } else {
                        dos.writeInt( 0 );
                    }
                    if( excludeTags != null ) {
                        dos.writeBoolean( excludeTags.booleanValue() );
                    } else {
                        dos.writeBoolean( false );
                    }
                    linkId = new Integer( linkStore.addRecord( os.toByteArray(), 0, os.size() ) );
                } else {
                    // All five stored fields are read first, in write order, so any argument left
                    // null can be written back unchanged.
                    DataInputStream is = new DataInputStream( new ByteArrayInputStream( linkStore.getRecord( linkId.intValue() ) ) );                   
                        String name = is.readUTF();
                        String url = is.readUTF();
                        int position = is.readInt();
                        int linkEncoding = is.readInt();
                        boolean linkExcludeTags = is.readBoolean();
                        dos.writeUTF( linkName != null ? linkName : name );
                        dos.writeUTF( linkUrl != null ? linkUrl : url );
                        dos.writeInt( linkPosition != null ? linkPosition.intValue() : position );
                        dos.writeInt( encoding != null ? encoding.intValue() : linkEncoding );
                        dos.writeBoolean( excludeTags != null ? excludeTags.booleanValue() : linkExcludeTags );
                        linkStore.setRecord( linkId, os.toByteArray(), 0, os.size() );                 
                    }			
                linkStore.closeRecordStore(); 
        } catch (Exception e) {}
        return linkId;
    }

    /**
     * A null linkId throws inside the try and the call does nothing. The store is created if it
     * does not exist.
     */
    public static final void deleteLink(Integer linkId) {
        try {
            RecordStore linkStore;
                (linkStore = RecordStore.openRecordStore( "Links", true ) ).deleteRecord( linkId.intValue() );
                linkStore.closeRecordStore();
            } catch (Exception e) {}
    }

    public static final String getLinkUrl( Integer linkId ) {
        String url = null;
        try {
             RecordStore linkStore = RecordStore.openRecordStore("Links", false);
             // The name is read and discarded only to move the stream to the URL field.
             DataInputStream is = new DataInputStream( new ByteArrayInputStream( linkStore.getRecord( linkId.intValue() ) ) );
             is.readUTF();
             url = is.readUTF();
             linkStore.closeRecordStore();
        } catch (Exception e) { }
        return url;
    }

    public static final int getLinkPosition(Integer linkId) {
        int position = 0;
        try {
             RecordStore linkStore = RecordStore.openRecordStore("Links", false);
             // Skips the name and URL to reach the position. A missing store or an invalid id
             // returns 0.
             DataInputStream is = new DataInputStream( new ByteArrayInputStream( linkStore.getRecord( linkId.intValue() ) ) );
             is.readUTF();
             is.readUTF();
             position = is.readInt();
             linkStore.closeRecordStore();
        } catch (Exception e) { }
        return position;
    }
    public static final int getLinkEncoding( Integer linkId ) {
        int encoding = 0;
        try {
             RecordStore linkStore = RecordStore.openRecordStore("Links", false);
             // Skips name, URL and position to reach the encoding index.
             DataInputStream is = new DataInputStream( new ByteArrayInputStream( linkStore.getRecord( linkId.intValue() ) ) );
             is.readUTF();
             is.readUTF();
             is.readInt();
             encoding = is.readInt();
             linkStore.closeRecordStore();
        } catch (Exception e) { }
        return encoding;
    }
    public static final boolean getLinkExcludeTags( Integer linkId ) {
        boolean excludeTags = false;
        try {
             RecordStore linkStore = RecordStore.openRecordStore("Links", false);
             // Skips the four earlier fields; if the record cannot be read, the result is false.
             DataInputStream is = new DataInputStream( new ByteArrayInputStream( linkStore.getRecord( linkId.intValue() ) ) );
             is.readUTF();
             is.readUTF();
             is.readInt();
             is.readInt();
             excludeTags = is.readBoolean();
             linkStore.closeRecordStore();
        } catch (Exception e) { }
        return excludeTags;
    }
}
