/*
 * Orders link records by the first UTF string in each record, which is the link name that
 * LinkStore writes first. LinkStore passes it as the comparator when it enumerates names for
 * display.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;

public final class LinkSorter implements RecordComparator {   
    public final int compare(byte rec1[], byte rec2[]) {
        int cmpTitles = 0;       
        try {            	    
   	    // String.compareTo compares UTF-16 code units, so the order is case-sensitive and "Zed"
   	    // precedes "apple". If either record fails to read, cmpTitles stays 0 and the pair counts
   	    // as EQUIVALENT.
   	    cmpTitles = (new DataInputStream( new ByteArrayInputStream( rec1 ) )).readUTF().compareTo( ( new DataInputStream( new ByteArrayInputStream( rec2 ) ) ).readUTF() );
        } catch( IOException e ) { }
        return cmpTitles < 0 ? RecordComparator.PRECEDES: cmpTitles > 0 ? RecordComparator.FOLLOWS: RecordComparator.EQUIVALENT;
    }
}
