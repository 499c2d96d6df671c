import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

public final class RecordNameFilter implements RecordFilter {

	/**
	 * The record name to match.
	 */
	private String recordName;
	
	/**
	 * Creates a new instance of RecordNameFilter.
	 * 
	 * @param recordName The name stored at the start of the records to match.
	 */
	public RecordNameFilter(String recordName) {
		this.recordName = recordName;
	}
	
	/**
	 * Matches records whose data begins with a UTF string equal to recordName; short or malformed
	 * data counts as no match.
	 */
	public final boolean matches(byte[] data) {
		boolean r = false;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			r = in.readUTF().compareTo(this.recordName) == 0;
		} catch (IOException ignored) {}
		return r;
	}
	
}
