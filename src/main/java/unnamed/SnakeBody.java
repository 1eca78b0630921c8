/*
 * Builds and animates a textured snake-shaped M3G mesh from a chain of path nodes. Each node
 * Record holds a board cell in payload, a direction code in start and an offset of 0..63 along the
 * cell in length, with four nodes per cell. initFromArray or reset lays out the nodes through
 * buildBody, and fromServer resynchronises them from a packed path. Each move call slides every
 * node, grows or shrinks the chain, then computeRings, fillVerts, spliceBuffers, fillTexCoords and
 * refreshBuffers turn the nodes into rings, short vertex data, strip indices and a replacement
 * mesh. Ring vertex arrays pass between m_places (free) and m_rings (in use), so the node and ring
 * counts change together.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class SnakeBody
{
	// shrink factors applied to the first rings so the tail tapers off
	private static final float[] c_tailTaper = {0.0F, 0.6F, 0.8F, 0.9F};
	/**
	 * Room for 5000 vertices of three 16-bit components; posData below holds exactly 5000*3
	 * shorts, and texData holds 5000*2.
	 */
	private VertexArray m_positions = new VertexArray(5000, 3, 2);
	private VertexArray m_texCoords = new VertexArray(5000, 2, 2);
	private short[] posData = new short[15000];
	private short[] texData = new short[10000];
	private float bodySize = 200.0F;
	/**
	 * Coordinates are stored multiplied by this value of 100 and read back with scale 1/100, so
	 * 1.25 becomes the short 125; a value must stay within about ±327 to fit a short.
	 */
	private float fixedPointScale = bodySize / 2.0F;
	private float _vStep;
	private float _uStep;
	private float _swap;
	private int _texOffset;
	private int _ringSize = Geometry.offsetsY.length;
	/**
	 * Grows by one after each finished growth and shrinks by the shrink amount; initFromArray lays
	 * out this many cells.
	 */
	public int m_step;
	private int _segPos;
	public int m_delta;
	private int _pos;
	private int _j;
	private int _k;
	private int _i;
	/**
	 * Its sign picks the mode of move: positive grows the body, negative removes that many nodes
	 * per call, and zero just slides the body.
	 */
	public byte m_eating;
	public int m_eatProg = 0;
	/**
	 * Counts the steps of a growth or shrink phase; the phase ends when m_count+1 reaches 5.
	 */
	public byte m_count = 0;
	private int[] _stripIdx;
	private int[] _stripLen;
	private Vec3 _tmpVec0 = new Vec3();
	private Vec3 _tmpVec1 = new Vec3();
	public Vec3 m_sinkGoal = new Vec3();
	private Vec3 _ringBase = new Vec3();
	/**
	 * copyPtArray fills this with references into Geometry.rings, so its elements must never be
	 * modified.
	 */
	private Vec3[] _ringOffs = new Vec3[_ringSize];
	/**
	 * Centres of the first four rings; fillVerts shrinks the tail rings toward these points.
	 */
	private Vec3[] _capRings = new Vec3[4];
	/**
	 * Records run from the tail at index 0 to the head at the end; ring i in m_rings belongs to
	 * node i.
	 */
	public Vector m_nodes = null;
	/**
	 * Scratch record reused as a copy of the head and as the previously handled node in the
	 * movement loops, not only as the tail.
	 */
	public Record m_tail = new Record(-1, -1, new Vec3());
	public Record m_prevTail = new Record(-1, -1, new Vec3());
	public Vector m_rings = null;
	/**
	 * Free ring arrays; moving one to m_rings and back avoids new allocations while the body
	 * moves.
	 */
	public Vector m_places = null;
	private int _lastDir;
	/**
	 * True until the first growth call appends the extra head node.
	 */
	private boolean _ringAct = true;
	public boolean m_selDead = false;
	public boolean m_isDying = false;
	public boolean m_ended = false;
	/**
	 * Set when a rolled-back growth leaves the controller cursor on the new head's cell.
	 */
	public boolean m_needFreeze;
	private int _tmp;
	private int _ringCount;
	public int m_sinkTime;
	public int m_decayStep;
	public float m_fade;
	private float _vScale;
	private float _uOffset;
	private Group _mainGrp;
	private Mesh _bodyMesh;
	private VertexBuffer _vBuf;
	private TriangleStripArray _vertStrip;
	private Appearance _app;
	private Texture2D _txt;
	private WheelController _skinCtrl;
	
	/**
	 * m_places stays null until reset or initFromArray creates the pool, so one of them must run
	 * before move or fromServer.
	 */
	public SnakeBody(Group p_root, WheelController p_ctrl)
	{
		_skinCtrl = p_ctrl;
		_mainGrp = null;
		_mainGrp = p_root;
		m_nodes = null;
		m_nodes = new Vector<Object>();
		m_rings = null;
		m_rings = new Vector<Object>();
		for(int i = 0; i < 4; i++)
		{
			_capRings[i] = null;
			_capRings[i] = new Vec3();
		}
		for(int i = 0; i < _ringSize; i++)
			_ringOffs[i] = new Vec3();
	}
	
	/**
	 * Recreates the pool of _ringCount*4+1 ring arrays and empties m_rings, then rebuilds the
	 * geometry from the current m_nodes, which are kept.
	 */
	public final void reset()
	{
		m_places = null;
		m_places = new Vector<Object>(_ringCount * 4 + 1);
		m_rings = null;
		m_rings = new Vector<Object>();
		for(int i = 0; i < _ringCount * 4 + 1; i++)
		{
			m_places.addElement(new Vec3[_ringSize]);
			for(int j = 0; j < _ringSize; j++)
				((Vec3[])m_places.elementAt(i))[j] = new Vec3();

		}

		buildBody();
	}
	
	/**
	 * Lays out a straight body of p_step cells along p_dir near (p_x0, p_z0), with four nodes per
	 * cell plus one head node, then builds the mesh.
	 */
	public final void initFromArray(Vec3 p_dir, int p_z0, int p_x0, int p_count, int p_step)
	{
		int i = 0;
		int j = -1;
		m_step = p_step;
		_ringCount = p_count;
		if(m_places == null)
		{
			m_places = new Vector<Object>(_ringCount * 4 + 1);
		}
		else
		{
			m_places = null;
			m_places = new Vector<Object>(_ringCount * 4 + 1);
			m_rings = null;
			m_rings = new Vector<Object>();
			m_nodes = null;
			m_nodes = new Vector<Object>();
		}
		for(int k = 0; k < _ringCount * 4 + 1; k++)
		{
			m_places.addElement(new Vec3[_ringSize]);
			for(int l = 0; l < _ringSize; l++)
				((Vec3[])m_places.elementAt(k))[l] = new Vec3();

		}

		// Later tests win, so a diagonal direction takes the z code, and a zero direction leaves
		// -1.
		if(p_dir.x > 0.0F)
			j = 0;
		if(p_dir.x < 0.0F)
			j = 1;
		if(p_dir.z > 0.0F)
			j = 2;
		if(p_dir.z < 0.0F)
			j = 3;
		// Four nodes share the cell one step behind the start, at lengths 0, 16, 32 and 48.
		for(; i + 1 < 5; i++)
			m_nodes.addElement(new Record((byte)j, i * 16, new Vec3((float)p_x0 - p_dir.x * (float)m_step + ChessBoard.margin, 0.0F, (float)p_z0 - p_dir.z * (float)m_step + ChessBoard.margin)));

		// Each further cell repeats those four nodes shifted k cells along p_dir; with p_step 3
		// this gives 4+8 nodes, and the head adds one for 13, which is 4*3+1.
		for(int k = 1; k < m_step; k++)
		{
			for(int l = 0; l < 4; l++)
			{
				Record.copy(m_tail, (Record)m_nodes.elementAt(l));
				m_tail.payload.x += p_dir.x * (float)k;
				m_tail.payload.z += p_dir.z * (float)k;
				m_nodes.addElement(new Record(m_tail));
			}

		}

		// The head sits one unit past the last copied node, with length 0.
		Record.copy(m_tail, (Record)m_nodes.lastElement());
		m_tail.payload.x += p_dir.x;
		m_tail.payload.z += p_dir.z;
		m_nodes.addElement(new Record(j, 0, new Vec3(m_tail.payload.x, 0.0F, m_tail.payload.z)));
		buildBody();
	}

	/**
	 * Resizes the chain to p_eaten*4+1 nodes, rebuilds every node by walking from the head back
	 * along p_path, then clears the growth state.
	 */
	public final void fromServer(byte p_x, byte p_y, byte[] p_path, int p_trailLen, byte p_eaten)
	{
		int k = p_eaten * 4 + 1;
		int l = m_nodes.size() - k;
		int i1 = 0;

	    // Surplus nodes are dropped from the head end and missing ones are appended as blanks;
	    // each one carries a ring array between the pool and m_rings.
	    if(l != 0)
		{
			for(int j1 = 0; j1 < Math.abs(l); j1++)
				if(l > 0)
				{
					m_nodes.removeElement(m_nodes.lastElement());
					m_places.addElement(m_rings.firstElement());
					m_rings.removeElement(m_rings.firstElement());
				}
				else
				{
					m_nodes.addElement(new Record(-1, -1, new Vec3()));
					m_rings.addElement(m_places.firstElement());
					m_places.removeElement(m_places.firstElement());
				}

		}
		_tmpVec0.x = (float)p_x + ChessBoard.margin;
		_tmpVec0.y = 0.0F;
		_tmpVec0.z = (float)p_y + ChessBoard.margin;
		// The head's length scales the 16-bit trail value to 0..63: 65535 gives 63 and 32768 gives
		// 31.
		Vec3.copy(((Record)m_nodes.elementAt(m_nodes.size() - 1)).payload, _tmpVec0);
		((Record)m_nodes.elementAt(m_nodes.size() - 1)).length = p_trailLen * 63 / 65535;
		((Record)m_nodes.elementAt(m_nodes.size() - 1)).start = p_path[0];
		// walk back along the path, stepping one cell whenever a segment wraps
		for(int k1 = k - 2; k1 >= 0; k1--)
		{
			// Each node sits 16 units behind the next; a negative result wraps by 64 into the
			// previous cell and uses the next path code, so head length 20 gives 4, then -12+64 =
			// 52 one cell back.
			_tmp = ((Record)m_nodes.elementAt(k1 + 1)).length - 16;
			if(_tmp < 0)
			{
				_tmp += 64;
				i1++;
				// Steps against the path direction: codes 0, 8 and 10 decrement x, matching
				// initFromArray, where code 0 means moving toward +x.
				switch(p_path[i1])
				{
				case 0:
				case 8:
				case 10:
					_tmpVec0.x--;
					break;

				case 1:
				case 4:
				case 6:
					_tmpVec0.x++;
					break;

				case 2:
				case 5:
				case 11:
					_tmpVec0.z--;
					break;

				case 3:
				case 7:
				case 9:
					_tmpVec0.z++;
					break;
				}
			}
			((Record)m_nodes.elementAt(k1)).length = _tmp;
			((Record)m_nodes.elementAt(k1)).start = p_path[i1];
			Vec3.copy(((Record)m_nodes.elementAt(k1)).payload, _tmpVec0);
		}

		// Full rebuild, since the node count may have changed.
		computeRings();
		fillVerts();
		spliceBuffers();
		fillTexCoords();
		refreshBuffers();
		// A pending eat settles m_step: growth adds one cell and shrinking subtracts its amount.
		if(m_eating > 0)
			m_step++;
		if(m_eating < 0)
			m_step += m_eating;
		m_eating = 0;
		m_eatProg = 0;
		m_count = 0;
		_ringAct = true;
		m_ended = false;
	}
	
	public final int getRingCount()
	{
		return _ringCount;
	}
	
	/**
	 * Only affects the pool size at the next reset; initFromArray overwrites it.
	 */
	public final void setRingCount(int p_value)
	{
		_ringCount = p_value;
	}
	
	/**
	 * Marks the cell where the body sinks; move then calls _adjustSink each frame while m_selDead
	 * is set.
	 */
	public final void setDeathTarget(byte p_x, byte p_y)
	{
		m_selDead = true;
		m_sinkGoal.setZero();
		m_sinkGoal.x = (float)p_x + ChessBoard.margin;
		m_sinkGoal.z = (float)p_y + ChessBoard.margin;
	}
	
	/**
	 * Walks from head to tail, resetting heights and lifting the nodes in the first run of
	 * consecutive nodes on the sink cell; the scan stops where a second run begins, so later nodes
	 * keep their heights.
	 */
	private void _adjustSink()
	{
		int inRun = 0;
		int runs = 0;
		for(int i = m_nodes.size() - 1; i >= 0; i--)
		{
			((Record)m_nodes.elementAt(i)).payload.y = 0.0F;
			if(((Record)m_nodes.elementAt(i)).payload.x == m_sinkGoal.x && ((Record)m_nodes.elementAt(i)).payload.z == m_sinkGoal.z)
			{
				if(inRun == 0)
				{
					runs++;
					inRun = 1;
				}
				if(runs == 2)
					break;
				// The lift reads arcPoints mirrored about 32, so length 48 reads index 16, the
				// same as length 16.
				if(((Record)m_nodes.elementAt(i)).length < 32)
					((Record)m_nodes.elementAt(i)).payload.y = 0.1F + Geometry.arcPoints[((Record)m_nodes.elementAt(i)).length].z;
				else
					((Record)m_nodes.elementAt(i)).payload.y = 0.1F + Geometry.arcPoints[64 - ((Record)m_nodes.elementAt(i)).length].z;
				// m_sinkTime * m_fade comes to about 1 at 499, so the lift flattens out as sinking
				// ends.
				if(m_isDying)
					((Record)m_nodes.elementAt(i)).payload.y -= ((Record)m_nodes.elementAt(i)).payload.y * (float)m_sinkTime * m_fade;
			} else
			{
				inRun = 0;
			}
		}

		if(m_isDying)
		{
			// Checked before the increment, so one more step is added after the reset.
			if(m_sinkTime >= 499)
			{
				m_sinkGoal.setZero();
				m_selDead = false;
				m_isDying = false;
			}
			m_sinkTime += m_decayStep;
		}
	}
	
	/**
	 * p_frameDelta*10 >> 16 turns a delta of 65536 into a step of 10; products beyond the int
	 * range overflow.
	 */
	public final void beginDeath(int p_frameDelta)
	{
		m_isDying = true;
		m_sinkTime = 0;
		m_fade = 0.002004008F;
		m_decayStep = p_frameDelta * 10 >> 16;
	}
	
	public final void move(Record p_head, int p_delta, byte p_eatState, boolean p_deathPending)
	{
		// The texture offset restarts when a shrink begins or the body moves normally.
		if(p_eatState < 0 && m_eating >= 0 || p_eatState == 0)
		{
			_texOffset = 0;
		}
		// m_ended latches the eat state until its phase completes, and new p_eatState values are
		// ignored meanwhile.
		if(!m_ended)
		{
			m_eating = p_eatState;
			if(m_eating != 0)
				m_ended = true;
		}
		// m_tail starts as a copy of the head; growth uses it as the source of the extra head
		// node.
		Record.copy(m_tail, p_head);
		if(m_eating < 0)
		{
			// Removes -m_eating nodes from the tail per call and returns their rings; m_prevTail
			// is updated unless the old tail repeats it or matches the node that becomes the new
			// tail.
			for(int k1 = 0; k1 < -m_eating; k1++)
			{
				if(!Vec3.equalsXZ(m_prevTail.payload, ((Record)m_nodes.firstElement()).payload) && !Vec3.equalsXZ(((Record)m_nodes.firstElement()).payload, ((Record)m_nodes.elementAt(-m_eating - k1)).payload))
					Record.copy(m_prevTail, (Record)m_nodes.firstElement());
				m_nodes.removeElementAt(0);
				m_places.addElement(m_rings.firstElement());
				m_rings.removeElement(m_places.lastElement());
			}

			m_count++;
		}
		if(m_eating <= 0)
		{
			Record.copy((Record)m_nodes.lastElement(), p_head);
			// Each node advances by p_delta; crossing 64 moves it into the cell and direction of
			// the node ahead, held in m_tail, and wraps its length, so 60 + 6 gives 2.
			for(int k1 = m_nodes.size() - 2; k1 >= 0; k1--)
			{
				m_delta = p_delta;
				_segPos = ((Record)m_nodes.elementAt(k1)).length;
				if(_segPos + m_delta + 1 > 64)
				{
					if(k1 == 0)
						Record.copy(m_prevTail, (Record)m_nodes.firstElement());
					((Record)m_nodes.elementAt(k1)).payload.x = m_tail.payload.x;
					((Record)m_nodes.elementAt(k1)).payload.y = 0.0F;
					((Record)m_nodes.elementAt(k1)).payload.z = m_tail.payload.z;
					((Record)m_nodes.elementAt(k1)).start = m_tail.start;
					_segPos = (_segPos + m_delta) % 64;
				} else
				{
					_segPos += m_delta;
				}
				((Record)m_nodes.elementAt(k1)).length = _segPos;
				Record.copy(m_tail, (Record)m_nodes.elementAt(k1));
			}

			if(m_selDead)
				_adjustSink();
			computeRings();
			fillVerts();
			// Normal movement keeps the topology, so only positions are uploaded; growth or
			// shrinking also rebuilds the strips and texture coordinates.
			if(m_eating == 0)
			{
				uploadPositions();
			} else
			{
				spliceBuffers();
				_texOffset += m_eating * 16;
				fillTexCoords(_texOffset);
				refreshBuffers();
			}
			// Four shrink calls end the phase.
			if(m_eating < 0 && m_count + 1 == 5)
			{
				m_step += m_eating;
				m_count = 0;
				m_eating = 0;
				m_ended = false;
			}
		}
		if(m_eating > 0)
		{
			m_delta = p_delta;
			m_eatProg += m_delta;
			// The first growth call appends a copy of the head as an extra node, which is removed
			// when growth finishes.
			if(_ringAct)
			{
				m_nodes.addElement(new Record(m_tail.start, m_tail.length, new Vec3(m_tail.payload)));
				m_rings.addElement(m_places.firstElement());
				m_places.removeElement(m_places.firstElement());
				_ringAct = false;
			}
			// A death during growth undoes it: m_count+1 nodes and rings are removed from the head
			// end and the state is reset.
			if(p_deathPending)
			{
				Vec3.copy(_tmpVec0, _skinCtrl.cursor.payload);
				for(int k1 = 0; k1 < m_count + 1; k1++)
				{
					m_nodes.removeElement(m_nodes.lastElement());
					m_places.addElement(m_rings.lastElement());
					m_rings.removeElement(m_rings.lastElement());
				}

				m_eating = 0;
				m_eatProg = 0;
				m_count = 0;
				_ringAct = true;
				m_ended = false;
				if(Vec3.equalsXZ(_tmpVec0, ((Record)m_nodes.lastElement()).payload))
				{
					m_needFreeze = true;
					_skinCtrl.refreshTrack();
				}
				Record.copy(_skinCtrl.cursor, (Record)m_nodes.lastElement());
				computeRings();
				fillVerts();
				spliceBuffers();
				fillTexCoords();
			} else
			{
				Record.copy((Record)m_nodes.lastElement(), m_tail);
				// One node is due per 16 units of progress, and _tmp counts those still owed:
				// m_eatProg 16 with m_count 0 gives 4*17/63 - 0 = 1.
				if(m_eatProg + 1 > 16 * (m_count + 1))
				{
					_tmp = 4 * (m_eatProg + 1) / 63 - m_count;
					for(int k1 = 0; k1 < _tmp; k1++)
					{
						// Rings are pulled only for m_count 0..2; with the one from the first call
						// that makes four, one per inserted node.
						if(m_count + 2 < 5)
						{
							m_rings.addElement(m_places.firstElement());
							m_places.removeElement(m_places.firstElement());
						}
						if(m_count + 1 < 5)
						{
							// The new node goes just before the head. It copies its predecessor
							// when 16 more still fits in that cell, otherwise the head: length 48
							// gives 0 in the head's cell.
							m_nodes.insertElementAt(new Record(-1, -1, new Vec3()), m_nodes.size() - 1);
							_segPos = ((Record)m_nodes.elementAt(m_nodes.size() - 3)).length;
							if(_segPos + 16 + 1 <= 64)
								Record.copy((Record)m_nodes.elementAt(m_nodes.size() - 2), (Record)m_nodes.elementAt(m_nodes.size() - 3));
							else
								Record.copy((Record)m_nodes.elementAt(m_nodes.size() - 2), m_tail);
							_segPos = (_segPos + 16) % 64;
							((Record)m_nodes.elementAt(m_nodes.size() - 2)).length = _segPos;
							m_count++;
						}
					}

					// growth finished: drop the extra head node and resync the body to the head
					if(m_count + 1 >= 5)
					{
						m_eating = 0;
						m_eatProg = 0;
						m_count = 0;
						_ringAct = true;
						m_ended = false;
						m_nodes.removeElementAt(m_nodes.size() - 1);
						m_step++;
						// Distance the head has moved past the last node, wrapped into 0..63: head
						// 5 and last 60 give 9, and every node is then slid by that as in normal
						// movement.
						m_delta = p_head.length - ((Record)m_nodes.lastElement()).length;
						if(m_delta < 0)
							m_delta += 64;
						Record.copy((Record)m_nodes.elementAt(m_nodes.size() - 1), p_head);
						for(int k1 = m_nodes.size() - 2; k1 >= 0; k1--)
						{
							_segPos = ((Record)m_nodes.elementAt(k1)).length;
							if(_segPos + m_delta + 1 > 64)
							{
								if(k1 == 0)
									Record.copy(m_prevTail, (Record)m_nodes.firstElement());
								((Record)m_nodes.elementAt(k1)).payload.x = m_tail.payload.x;
								((Record)m_nodes.elementAt(k1)).payload.y = 0.0F;
								((Record)m_nodes.elementAt(k1)).payload.z = m_tail.payload.z;
								((Record)m_nodes.elementAt(k1)).start = m_tail.start;
								_segPos = (_segPos + m_delta) % 64;
							} else
							{
								_segPos += m_delta;
							}
							((Record)m_nodes.elementAt(k1)).length = _segPos;
							Record.copy(m_tail, (Record)m_nodes.elementAt(k1));
						}
					}
				}
				computeRings();
				fillVerts();
				spliceBuffers();
				// The texture scrolls with growth progress.
				fillTexCoords(m_eatProg);
			}
			refreshBuffers();
			if(m_selDead)
				_adjustSink();
		}
	}
	
	/**
	 * Selects a ring shape from a 255-entry table by direction code; codes 0..3 are fixed entries
	 * and 4..11 index by the segment offset, forwards or backwards. Other codes leave the buffer
	 * unchanged.
	 */
	private static void copyPtArray(int p_offset, int p_mode, Vec3[] buf)
	{
	    // System.arraycopy copies Vec3 references, so buf shares the table's objects; for example,
	    // mode 4 with offset 10 reads entry 180.
	    switch(p_mode)
		{
		case 0:
			System.arraycopy(Geometry.rings.elementAt(0), 0, buf, 0, ((Vec3[])Geometry.rings.elementAt(0)).length);
			break;

		case 1:
			System.arraycopy(Geometry.rings.elementAt(127), 0, buf, 0, ((Vec3[])Geometry.rings.elementAt(127)).length);
			break;

		case 2:
			System.arraycopy(Geometry.rings.elementAt(63), 0, buf, 0, ((Vec3[])Geometry.rings.elementAt(63)).length);
			break;

        case 3:
			System.arraycopy(Geometry.rings.elementAt(191), 0, buf, 0, ((Vec3[])Geometry.rings.elementAt(191)).length);
			break;

        case 4:
			System.arraycopy(Geometry.rings.elementAt(191 - p_offset - 1), 0, buf, 0, ((Vec3[])Geometry.rings.elementAt(191 - p_offset - 1)).length);
			break;

        case 5:
			System.arraycopy(Geometry.rings.elementAt(p_offset), 0, buf, 0, ((Vec3[])Geometry.rings.elementAt(p_offset)).length);
			break;

        case 6:
			System.arraycopy(Geometry.rings.elementAt(p_offset + 64), 0, buf, 0, ((Vec3[])Geometry.rings.elementAt(p_offset + 64)).length);
			break;

        case 7:
			System.arraycopy(Geometry.rings.elementAt(255 - p_offset - 1), 0, buf, 0, ((Vec3[])Geometry.rings.elementAt(255 - p_offset - 1)).length);
			break;

        case 8:
			System.arraycopy(Geometry.rings.elementAt(64 - p_offset - 1), 0, buf, 0, ((Vec3[])Geometry.rings.elementAt(64 - p_offset - 1)).length);
			break;

        case 9:
			System.arraycopy(Geometry.rings.elementAt(p_offset + 127), 0, buf, 0, ((Vec3[])Geometry.rings.elementAt(p_offset + 127)).length);
			break;

        case 10:
			System.arraycopy(Geometry.rings.elementAt(p_offset + 191), 0, buf, 0, ((Vec3[])Geometry.rings.elementAt(p_offset + 191)).length);
			break;

        case 11:
			System.arraycopy(Geometry.rings.elementAt(127 - p_offset - 1), 0, buf, 0, ((Vec3[])Geometry.rings.elementAt(127 - p_offset - 1)).length);
			break;
		}
	}
	
	/**
	 * Turns each node into a ring relative to the head. The ring centre is the curve point for the
	 * node's offset, with x and z swapped for codes 2 and 3, scaled and shifted by the face, and
	 * placed in the node's cell. m_rings must hold at least one array per node.
	 */
	private void computeRings()
	{
		Vec3.copy(_ringBase, ((Record)m_nodes.lastElement()).payload);
		copyPtArray(((Record)m_nodes.elementAt(0)).length, ((Record)m_nodes.elementAt(0)).start, _ringOffs);
		_lastDir = ((Record)m_nodes.elementAt(0)).start;
		for(int i = 0; i < m_nodes.size(); i++)
		{
			// the ring shape only needs reloading when the direction changes or on turns
			if(((Record)m_nodes.elementAt(i)).start != _lastDir || _lastDir > 3)
				copyPtArray(((Record)m_nodes.elementAt(i)).length, ((Record)m_nodes.elementAt(i)).start, _ringOffs);
			_lastDir = ((Record)m_nodes.elementAt(i)).start;
		    Record.copy(m_tail, (Record)m_nodes.elementAt(i));
		    // Faces marked reversed walk their curve backwards: length 10 reads point 53.
		    _tmp = Geometry.faces[m_tail.start].reversed ? 64 - m_tail.length - 1 : m_tail.length;
		    if(((Record)m_nodes.elementAt(i)).start < 4)
		        Vec3.copy(_tmpVec0, Geometry.linePoints[_tmp]);
		    else
		        Vec3.copy(_tmpVec0, Geometry.arcPoints[_tmp]);
		    if(m_tail.start > 1 && m_tail.start < 4)
		    {
		        _swap = _tmpVec0.x;
		        _tmpVec0.x = _tmpVec0.z;
		        _tmpVec0.z = _swap;
		    }
		    Vec3.multiply(_tmpVec0, _tmpVec0, Geometry.faces[m_tail.start].scale);
		    Vec3.add(_tmpVec0, _tmpVec0, Geometry.faces[m_tail.start].offset);
		    Vec3.add(_tmpVec0, _tmpVec0, m_tail.payload);
		    // Rings are stored relative to the head position, whereas buildBody stores absolute
		    // positions.
		    Vec3.subtract(_tmpVec0, _tmpVec0, _ringBase);
		    // The first four centres feed the tail taper in fillVerts.
		    if(i + 1 < 5)
	            Vec3.copy(_capRings[i], _tmpVec0);
		    for(int j = 0; j < _ringSize; j++)
		    {
		        Vec3.add(_tmpVec1, _tmpVec0, _ringOffs[j]);
		        Vec3.copy(((Vec3[])m_rings.elementAt(i))[j], _tmpVec1);
		    }
		}
	}
	
	/**
	 * Writes every ring's vertices as shorts; vertices of the first four rings are pulled toward
	 * their centre by c_tailTaper, so ring 0 collapses to a point and a vertex 0.5 from the centre
	 * on ring 1 ends 0.3 away.
	 */
	private void fillVerts()
	{
		_pos = 0;
		_j = 0;
		for(_k = 0; _k < m_rings.size(); _k++)
		{
			for(_i = 0; _i < _ringSize; _i++)
			{
				Vec3.copy(_tmpVec0, ((Vec3[])m_rings.elementAt(_k))[_i]);
				if(_k + 1 < 5)
				{
					_tmpVec1.x = c_tailTaper[_j];
					_tmpVec1.y = c_tailTaper[_j];
					_tmpVec1.z = c_tailTaper[_j];
					Vec3.subtract(_tmpVec0, _tmpVec0, _capRings[_k]);
					Vec3.multiply(_tmpVec0, _tmpVec0, _tmpVec1);
					Vec3.add(_tmpVec0, _tmpVec0, _capRings[_k]);
				}
				posData[_pos++] = (short)(_tmpVec0.x * fixedPointScale);
				posData[_pos++] = (short)(_tmpVec0.y * fixedPointScale);
				posData[_pos++] = (short)(_tmpVec0.z * fixedPointScale);
			}

			// _j indexes c_tailTaper and stops advancing after four rings.
			if(_k + 1 < 5)
				_j++;
		}

	}
	
	/**
	 * Builds one strip per pair of adjacent rings, each with 2*_ringSize indices that alternate
	 * between a vertex and the matching vertex one ring further; with five vertices per ring,
	 * strip 0 reads 0,5,1,6,...,4,9.
	 */
	private void spliceBuffers()
	{
		_j = (m_rings.size() - 1) * _ringSize;
		_stripIdx = null;
		_stripIdx = new int[(m_rings.size() - 1) * _ringSize * 2];
		_stripLen = null;
		_stripLen = new int[m_rings.size() - 1];
		for(_pos = 0; _pos < _stripLen.length; _pos++)
			_stripLen[_pos] = _ringSize * 2;
		// each strip zips a ring with the next one
		for(_pos = 0; _pos < _j; _pos++)
		{
			_stripIdx[_pos * 2] = _pos;
			_stripIdx[_pos * 2 + 1] = _pos + _ringSize;
		}
	}
	
	private void fillTexCoords()
	{
		fillTexCoords(0);
	}
	
	/**
	 * u rises 0.25 per ring, so the four rings of one cell span the texture once, and p_offset/64
	 * shifts it: offset 16 moves it one ring. v works out to k*100/(ringSize-1), running 0 to 1
	 * around the ring after the 1/100 scale.
	 */
	private void fillTexCoords(int p_offset)
	{
		_pos = 0;
		_vScale = bodySize / (float)(_ringSize << 1);
		_vStep = 1.0F / (float)(_ringSize - 1);
		_uStep = 0.25F;
		_tmp = m_rings.size();
		_uOffset = p_offset != 0 ? (float)p_offset / 64.0F : 0.0F;
		for(_j = 0; _j < _tmp; _j++)
		{
			for(_k = 0; _k < _ringSize; _k++)
			{
				texData[_pos++] = (short)(((float)_j * _uStep - _uOffset) * fixedPointScale);
				texData[_pos++] = (short)((float)(_k * _ringSize) * _vStep * _vScale);
			}

		}
	}
	
	/**
	 * Initial build: takes one pool array per node, fills it with absolute ring positions, then
	 * creates the texture, strips and mesh. The pool must hold at least as many arrays as there
	 * are nodes.
	 */
	private void buildBody()
	{
		for(int i = 0; i < m_nodes.size(); i++)
		{
			copyPtArray(((Record)m_nodes.elementAt(i)).length, ((Record)m_nodes.elementAt(i)).start, _ringOffs);
		    Record.copy(m_tail, (Record)m_nodes.elementAt(i));
		    _tmp = Geometry.faces[m_tail.start].reversed ? 64 - m_tail.length - 1 : m_tail.length;
		    if(((Record)m_nodes.elementAt(i)).start < 4)
		        Vec3.copy(_tmpVec0, Geometry.linePoints[_tmp]);
		    else
		        Vec3.copy(_tmpVec0, Geometry.arcPoints[_tmp]);
		    if(m_tail.start > 1 && m_tail.start < 4)
		    {
		        _swap = _tmpVec0.x;
		        _tmpVec0.x = _tmpVec0.z;
		        _tmpVec0.z = _swap;
		    }
		    Vec3.multiply(_tmpVec0, _tmpVec0, Geometry.faces[m_tail.start].scale);
		    Vec3.add(_tmpVec0, _tmpVec0, Geometry.faces[m_tail.start].offset);
		    Vec3.add(_tmpVec0, _tmpVec0, m_tail.payload);
		    if(i + 1 < 5)
	            Vec3.copy(_capRings[i], _tmpVec0);
		    for(int j = 0; j < _ringSize; j++)
		    {
		        // Each offset is added to the ring centre, as in computeRings.
		        Vec3.add(_tmpVec1, _tmpVec0, _ringOffs[j]);
		        ((Vec3[])m_places.firstElement())[j].x = _tmpVec1.x;
		        ((Vec3[])m_places.firstElement())[j].y = _tmpVec1.y;
		        ((Vec3[])m_places.firstElement())[j].z = _tmpVec1.z;
		    }
		    m_rings.addElement(m_places.firstElement());
		    m_places.removeElement(m_places.firstElement());
		}
		fillVerts();
		fillTexCoords();
		spliceBuffers();
		createAppearance();
		refreshBuffers();
	}
	
	/**
	 * Replaces the positions in the existing mesh's vertex buffer in place; the mesh made by
	 * refreshBuffers must be child 0 of the group. Five vertices per ring are uploaded.
	 */
	private void uploadPositions()
	{
		_bodyMesh = (Mesh)_mainGrp.getChild(0);
		_vBuf = _bodyMesh.getVertexBuffer();
		_tmp = m_rings.size() * 5;
		m_positions.set(0, _tmp, posData);
		_vBuf.setPositions(m_positions, 1.0F / fixedPointScale, null);
	}
	
	/**
	 * Uses the same transform as computeRings but without subtracting the head, and returns a new
	 * world-space point; it overwrites the shared scratch values _tmpVec0, _tmp and _swap.
	 */
	public final Vec3 getPoint(Record p_record)
	{
		Vec3 result = new Vec3();
		_tmp = Geometry.faces[p_record.start].reversed ? 64 - p_record.length - 1 : p_record.length;
		if(p_record.start < 4)
			Vec3.copy(_tmpVec0, Geometry.linePoints[_tmp]);
		else
			Vec3.copy(_tmpVec0, Geometry.arcPoints[_tmp]);
		if(p_record.start > 1 && p_record.start < 4)
		{
			_swap = _tmpVec0.x;
			_tmpVec0.x = _tmpVec0.z;
			_tmpVec0.z = _swap;
		}
		Vec3.multiply(_tmpVec0, _tmpVec0, Geometry.faces[p_record.start].scale);
		Vec3.add(_tmpVec0, _tmpVec0, Geometry.faces[p_record.start].offset);
		Vec3.add(_tmpVec0, _tmpVec0, p_record.payload);
		Vec3.copy(result, _tmpVec0);
		return result;
	}
	
	/**
	 * Swaps the image of the texture made by createAppearance, so the body must have been built
	 * first.
	 */
	public final void loadBody(byte p_bodytype)
	{
		Image2D img = null;
		try
		{
			img = (Image2D)Loader.load((new StringBuffer()).append("/body_").append(p_bodytype).append(".png").toString())[0];
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		_txt.setImage(img);
	}
	
	/**
	 * Builds a texture from the default body image and an appearance with flat shading and
	 * perspective correction off; the mesh uses the duplicate.
	 */
	private void createAppearance()
	{
		Image2D img = null;
		try
		{
			img = (Image2D)Loader.load("/body_0.png")[0];
		}
		catch(IOException ioexception)
		{
			ioexception.printStackTrace();
		}
		_txt = new Texture2D(img);
		_txt.setFiltering(210, 210);
		_txt.setWrapping(241, 241);
		_txt.setBlending(228);
		_app = new Appearance();
		_app.setPolygonMode(new PolygonMode());
		_app.getPolygonMode().setPerspectiveCorrectionEnable(false);
		_app.getPolygonMode().setCulling(161);
		_app.getPolygonMode().setShading(PolygonMode.SHADE_FLAT);
		_app.setTexture(0, _txt);
		_app = (Appearance)_app.duplicate();
	}
	
	// replaces the body mesh with one built from the current vertex and strip data
	private void refreshBuffers()
	{
		_bodyMesh = null;
		_vBuf = null;
		// If a mesh exists, its vertex buffer is reused and the mesh is removed before the new one
		// is added; the first call creates a new buffer instead.
		if(_mainGrp.getChildCount() != 0)
		{
			_bodyMesh = (Mesh)_mainGrp.getChild(0);
			_vBuf = _bodyMesh.getVertexBuffer();
			_mainGrp.removeChild(_mainGrp.getChild(0));
		}
		else
		{
			_vBuf = new VertexBuffer();
		}
		// Five vertices per ring are uploaded, as in uploadPositions.
		_tmp = m_rings.size() * 5;
		m_positions.set(0, _tmp, posData);
		m_texCoords.set(0, _tmp, texData);
		_vBuf.setPositions(m_positions, 1.0F / fixedPointScale, null);
		_vBuf.setTexCoords(0, m_texCoords, 1.0F / fixedPointScale, null);
		_vertStrip = new TriangleStripArray(_stripIdx, _stripLen);
		System.gc();
		_bodyMesh = new Mesh(_vBuf, _vertStrip, _app);
		_mainGrp.addChild(_bodyMesh);
	}
}
