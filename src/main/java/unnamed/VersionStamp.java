package unnamed;

import java.io.DataOutputStream;

public final class VersionStamp
{
	private long timestamp = 0; ///< Most recent timestamp
	private int version; ///< Version belonging to the timestamp
	
	public boolean accepted;	///< flag indicating whether specified version was accepted
	
	public VersionStamp()
	{
		version = -1;
		accepted = false;
	}
	
	public final void setTimestamp(long newTime)
	{
		timestamp = newTime;
	}
	
	public final long getTimestamp()
	{
		return timestamp;
	}
	
	public final void setVersion(int newVersion)
	{
		version = newVersion;
	}
	
	public final String versionString()
	{
		String s = new String("0");
		// Versions of zero or below, including the initial -1, print as "0".
		if (version > 0)
			s = new String(Integer.toString(version));
		return s;
	}

	// Check that provided version is greater or equal to current before updating
	public final void update(long newTime, int newVersion)
	{
		accepted = false;
		// An equal version is accepted too, so a repeat of the current version still overwrites
		// the timestamp.
		if(newVersion >= version)
		{
			accepted = true;
			timestamp = newTime;
			version = newVersion;
		}
	}
	

	/**
	 * Writes 12 bytes: the 8-byte timestamp, then the 4-byte version.
	 */
	public final void write(DataOutputStream output) throws Exception
	{
		output.writeLong(timestamp);
		output.writeInt(version);
	}
}
