/*
 * Holds a start, a length and a Vec3 payload, with a constructor, a copy constructor and a static
 * copy that transfer all three.
 */
package unnamed;

public final class Record
{
	public int start;
	public int length;
	public Vec3 payload;
	
	public Record(int offset, int size, Vec3 data)
	{
		payload = new Vec3();
		start = offset;
		length = size;
		// The Record keeps the caller's Vec3 object itself, so later changes to data show up in
		// this payload.
		payload = data;
	}
	
	public Record(Record original)
	{
		payload = new Vec3();
		start = original.start;
		length = original.length;
		Vec3.copy(payload, original.payload);
	}
	
	public static final void copy(Record dest, Record source)
	{
		dest.start = source.start;
		dest.length = source.length;
		Vec3.copy(dest.payload, source.payload);
	}
	

}
