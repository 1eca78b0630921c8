package unnamed;

import java.io.DataOutputStream;

public final class VersionStamp
{
	private long timestamp = 0; ///< Most recent timestamp
	private int score; ///< Score belonging to the timestamp
	
	public boolean accepted;	///< flag indicating whether specified score was accepted
	
	public VersionStamp()
	{
		score = -1;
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
	
	public final void setScore(int newScore)
	{
		score = newScore;
	}
	
	public final String scoreString()
	{
		String s = "0";
		// Scores of zero or below, including the initial -1, print as "0".
		if (score > 0)
			s = Integer.toString(score);
		return s;
	}

	// Check that provided score is greater or equal to current before updating
	public final void update(long newTime, int newScore)
	{
		accepted = false;
		// An equal score is accepted too, so a repeat of the current score still overwrites
		// the timestamp.
		if(newScore >= score)
		{
			accepted = true;
			timestamp = newTime;
			score = newScore;
		}
	}
	

	/**
	 * Writes 12 bytes: the 8-byte timestamp, then the 4-byte score.
	 */
	public final void write(DataOutputStream output) throws Exception
	{
		output.writeLong(timestamp);
		output.writeInt(score);
	}
}
