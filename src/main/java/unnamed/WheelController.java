/*
 * Moves one snake head (the wheel) and its tail segments through a 3D scene. applyInput seeds the
 * cursor record and the track from start data. placeCursor turns a cell, a shape type and a
 * 0..65535 progress value into a body position and heading using Geometry tables and the host's
 * angle table. advanceTrack rotates and reverses the track's node list and pulls nodes back when
 * the target lies behind the cursor; refreshTrack shifts nodes back along the body. The updating
 * flag is set by refreshTrack and cleared only at the end of placeCursor.
 */
package unnamed;

final public class WheelController
{
  /**
   * Spin rotation scale for positive angles.
   */
  public  static float positiveScale=30; 
  /**
   * Spin rotation scale for negative angles.
   */
  public static float negativeScale=20; 
  
/**
   * Swaying radius.
   */
  private static float swayRadius = 10.0f;

  /**
   * Smaller swaying step.
   */
  private static float smallSwayStep = 0.8f;

  /**
   * Larger swaying step.
   */
  private static float largeSwayStep = 1.5f; 

  /**
   * 2PI (360 degrees).
   */
  private static float twoPi = (float)(2 * Math.PI); 
  /**
   * Current head record of the wheel.
   */
  public Record cursor = null;

  /**
   * Target record of the wheel.
   */
  public Record target = new Record(-1, -1, new Vec3());

  /**
   * Snake body of the wheel.
   */
  public SnakeBody track = null;

  /**
   * Wheel rotation in case face rotates.
   */
  public float heading;

  /**
   * temporary float.
   */
  private float tmpAngle;

  /**
   * Angular spinning speed.
   */
  public float spinSpeed;
  /**
   * Angular spinning.
   */
  public float spinAngle;
  
  /**
   * Spin rotation scale factor.
   */
  public float spinRotation;

  /**
   * Current sway phase.
   */
  private float swayPhase;

  /**
   * Wheel step limit for current face.
   */
  public int stepLimit;
  /**
   * the speed of change in the current step
   */
  public int stepDelta;
  
  /**
   * Index into the point tables for the current step.
   */
  private int slot;
  
  /**
   * Current and former face.
   */
  private int curType;
  /**
   * Shape of the previous distinct cell, carried along while walking the nodes in refreshTrack and
   * advanceTrack.
   */
  private int prevType;

  public int spinCount;

  /**
   * Idle state.
   */
  public boolean idle;

  /**
   * Updating or not.
   */
  private boolean updating = false;

  /**
   * One-cycle changed value.
   */
  public boolean changed;
  
  /**
   * True while spinning.
   */
  public boolean spinning = false;

  /**
   * Reference to the parent scene.
   */
  private SceneCanvas host = null;
  
  /**
   * Start direction read from the input, and the track offset.
   */
  private Vec3 inputVec;
  /**
   * Added to the cursor cell when a node wraps past 64 in advanceTrack, and to the previous tail
   * there.
   */
  public Vec3 offset;
  
  /**
   * Body position of the wheel.
   */
  public Vec3 anchor;
  
  /**
   * temporary vec.
   */
  private Vec3 segmentPos;
  /**
   * Cell before segmentPos during node walks; each node that is moved back takes this position.
   */
  private Vec3 segmentPrev;

  /**
   * Wheel index.
   */
  private byte wheelIndex;


  /**
   * Creates a WheelController.
   */
  public WheelController(final SceneCanvas host, final byte index)
  {
    this.host = host;
    wheelIndex = index;

    
    inputVec = new Vec3();

     offset = new Vec3();

    anchor = new Vec3();
    
    segmentPos = new Vec3();
    segmentPrev = new Vec3();
        
    cursor = new Record(-1, -1, new Vec3());
    // The track is bound to this index's tail node, so host.scene must already hold its scene when
    // the constructor runs.
    track = new SnakeBody(this.host.scene.getScene().getTailNode(wheelIndex), this);
  }

  /**
   * Sets the offset.
   */
  public final  void setOffset(final Vec3 NewOffset)
  {
    Vec3.copy(offset, NewOffset);
  }

  /**
   * Initializes the wheel from the given start data.
   */
  public final  void applyInput(final byte direction[], final byte startCell[],
		  final byte steps, final int maxLength, final byte skin)
  {
    // direction[0] feeds x and direction[1] feeds z.
    inputVec.x = (float)direction[0];
    inputVec.y = 0.0f;
    inputVec.z = (float)direction[1];
    // The start direction is kept as the track offset; y is always zero, so the track lies flat.
    Vec3.copy(offset, inputVec);

    cursor.payload.x = startCell[0];
    cursor.payload.z = startCell[1];
    // Start type from direction: +x gives 0, -x gives 1, +z gives 2, -z gives 3. Later tests
    // override earlier ones, so for {1, -1} the result is 3.
    if (inputVec.x > 0) { cursor.start = 0; }
    if (inputVec.x < 0) { cursor.start = 1; }
    if (inputVec.z > 0) { cursor.start = 2; }
    if (inputVec.z < 0) { cursor.start = 3; }
    cursor.length = 0;

    // The start cell goes in as z first, then x.
    track.initFromArray(inputVec, (int)cursor.payload.z, (int)cursor.payload.x, maxLength, steps);

    host.scene.getScene().setEye(skin, wheelIndex);
    track.loadBody(skin);

    // Set before placeCursor, which passes stepLimit minus the track's step to track.move.
    stepLimit = steps;
    // The raw start cell is passed; placeCursor adds ChessBoard.margin itself. Length 0 gives
    // amount 0 and so slot 0.
    placeCursor((byte)cursor.payload.x, (byte)cursor.payload.z, (byte)cursor.start, cursor.length, true);

    // anchor is reassigned to the scene's segment pose, replacing the vector placeCursor just
    // filled.
    anchor = host.scene.getScene().getSegmentPose(wheelIndex);

    //If Im wheel 0
    if (wheelIndex == 0)
    {
      // Only wheel 0 steers the camera, and it refreshes it only when not idle.
      host.camera.setTarget(anchor.x, anchor.y, anchor.z);
      host.camera.follow(inputVec);
      if (!idle) { host.updateCamera(); }
    }
  }

  /**
   * Refreshes the position each segment of the tail if so is needed.
   */
  public final void refreshTrack()
  {
    updating = true;
    // Returns early while the step limit is still above the track's step and no freeze is pending;
    // updating then stays true until the next placeCursor.
    if ((stepLimit > track.m_step) && (!track.m_needFreeze)) { return; }

    // Each node takes the position and shape of the distinct cell before it, starting from the
    // previous tail. Example: nodes at A, A, B with previous tail P become P, P, A.
    Vec3.copy(segmentPrev, track.m_prevTail.payload);
    Vec3.copy(segmentPos, ((Record) track.m_nodes.elementAt(0)).payload);
    curType = ((Record) track.m_nodes.elementAt(0)).start;
    prevType = track.m_prevTail.start;
    for (int i=0; i<track.m_nodes.size(); i++)
    {
      if ((segmentPos.x != ((Record) track.m_nodes.elementAt(i)).payload.x) || (segmentPos.z != ((Record) track.m_nodes.elementAt(i)).payload.z))
      {
        Vec3.copy(segmentPrev, segmentPos);
        Vec3.copy(segmentPos, ((Record) track.m_nodes.elementAt(i)).payload);
        prevType = curType;
        curType = ((Record) track.m_nodes.elementAt(i)).start;
      }
      Vec3.copy(((Record) track.m_nodes.elementAt(i)).payload, segmentPrev);
      ((Record) track.m_nodes.elementAt(i)).start = prevType;
    }
  }

  /**
   * Sway depending on state.
   */
  public final void sway(final byte state)
  {
    // States other than 0 and 1 leave the phase as it is but still reapply the orientation.
    switch(state)
    {
      case 0:
        swayPhase += smallSwayStep;
        break;
      case 1:
        swayPhase += largeSwayStep;
        break;
    }
    // Sine of the phase times 10 degrees is added to the heading. Example: phase 0.8 gives about
    // 7.17 degrees of sway.
    tmpAngle = (float)(Math.sin(swayPhase) * swayRadius);
    tmpAngle += heading;

    host.scene.getScene().getBodyNode(wheelIndex).setOrientation(tmpAngle, 0.0f, 1.0f, 0.0f);
  }

  /**
   * Passes the cell the snake dies on to the track.
   */
  public final void setDeathTarget(final byte x, final byte z)
  {
    track.setDeathTarget(x, z);
  }

  /**
   * Running the wheel.
   */
  public final void advanceTrack(final byte oldShape, final byte x, final byte z, final byte shape,
		  final int progress)
  {
    // Four passes each move the first node to the end with length equal to the last node's length
    // plus 16, or plus 15 when that is 0. From 0 this gives 15, 31, 47, 63.
    for (int i=0; i<4; i++)
    {
      if (((Record) track.m_nodes.lastElement()).length!=0)
      {
    	  ((Record) track.m_nodes.firstElement()).length = ((Record) track.m_nodes.lastElement()).length + 16;
      }
      else
      {
    	  ((Record) track.m_nodes.firstElement()).length = ((Record) track.m_nodes.lastElement()).length + 16 - 1;
      }
      // Length 64 or more wraps. Example: last 60 gives 76, so the node moves to cursor plus
      // offset with length 12 and shape oldShape.
      if ((((Record) track.m_nodes.firstElement()).length + 1) > 64)
      {
        Vec3.add(((Record) track.m_nodes.firstElement()).payload, cursor.payload, offset);
        ((Record) track.m_nodes.firstElement()).length = ((Record) track.m_nodes.firstElement()).length % 64;
        ((Record) track.m_nodes.firstElement()).start = oldShape;
      }
      else
      {
    	  Vec3.copy(((Record) track.m_nodes.firstElement()).payload, ((Record) track.m_nodes.lastElement()).payload);
    	  ((Record) track.m_nodes.firstElement()).start = ((Record) track.m_nodes.lastElement()).start;
      }
      
      // removeElement drops the first occurrence, index 0, so the pair moves the first node to the
      // end.
      track.m_nodes.addElement(track.m_nodes.firstElement());
      track.m_nodes.removeElement(track.m_nodes.firstElement());
    }

    //invert
    Record[] buffer = new Record[track.m_nodes.size()];
    for (int i = 0; i < track.m_nodes.size(); i++)
    {
      buffer[i] = new Record(-1, -1, new Vec3());
      Record.copy(buffer[i], (Record) track.m_nodes.elementAt(i));

    }
    for (int i = 0; i < track.m_nodes.size(); i++)
    {
      // m_tail is scratch; the list is reversed, and start flips within pairs (5 becomes 4, 2
      // becomes 3) while length mirrors, e.g. 12 becomes 51.
      Record.copy(track.m_tail, buffer[track.m_nodes.size()-1-i]);
      track.m_tail.start += track.m_tail.start % 2 == 1 ? -1 : 1;
      track.m_tail.length = 63 - track.m_tail.length;
      
      Record.copy((Record) track.m_nodes.elementAt(i), track.m_tail);
    }

    // The cursor takes the new last node; the previous tail takes the first node shifted by
    // offset.
    Record.copy(cursor, (Record) track.m_nodes.lastElement());
    Record.copy(track.m_prevTail, (Record) track.m_nodes.firstElement());
    Vec3.add(track.m_prevTail.payload, track.m_prevTail.payload, offset);

    // The third node's arc type sets the first node's straight type: 4 or 10 give 3, 5 or 7 give
    // 0, 6 or 8 give 2, 9 or 11 give 1. This needs at least three nodes.
    switch(((Record) track.m_nodes.elementAt(2)).start)
    {
      case 4:
      case 10:
    	  ((Record) track.m_nodes.firstElement()).start = 3;
        break;
      case 5:
      case 7:
    	  ((Record) track.m_nodes.firstElement()).start = 0;
        break;
      case 6:
      case 8:
    	  ((Record) track.m_nodes.firstElement()).start = 2;
        break;
      case 9:
      case 11:
    	  ((Record) track.m_nodes.firstElement()).start = 1;
        break;
      default:
        break;
    }

    // Progress 0..65535 is scaled to 0..63; 32768 gives 31 and 65535 gives 63.
    target.length = (progress * 63) / 65535;
    target.start = shape;
    target.payload.x = x + ChessBoard.margin;
    target.payload.z = z + ChessBoard.margin;

    // Example: cursor length 40 and target 30 give a stepDelta of 11.
    stepDelta = ((cursor.length - target.length) + 1);
    // Only when the target shares the cursor's cell and lies behind it are the nodes pulled back
    // by stepDelta.
    if (!((target.payload.x != cursor.payload.x) || (target.payload.z != cursor.payload.z)))
    {
      if (target.length < cursor.length)
      {
        Vec3.copy(segmentPrev, track.m_prevTail.payload);
        Vec3.copy(segmentPos, ((Record) track.m_nodes.elementAt(0)).payload);
        curType = ((Record) track.m_nodes.elementAt(0)).start;
        prevType = track.m_prevTail.start;
        for (int i=0; i<track.m_nodes.size(); i++)
        {
          if ((segmentPos.x != ((Record) track.m_nodes.elementAt(i)).payload.x) || (segmentPos.z != ((Record) track.m_nodes.elementAt(i)).payload.z))
          {
            Vec3.copy(segmentPrev, segmentPos);
            Vec3.copy(segmentPos, ((Record) track.m_nodes.elementAt(i)).payload);
            prevType = curType;
            curType = ((Record) track.m_nodes.elementAt(i)).start;
          }
          ((Record) track.m_nodes.elementAt(i)).length -= stepDelta;
          // A node that goes below 0 wraps by 64 into the previous distinct cell and takes its
          // shape.
          if (((Record) track.m_nodes.elementAt(i)).length < 0)
          {
            ((Record) track.m_nodes.elementAt(i)).length += 64;
            Vec3.copy(((Record) track.m_nodes.elementAt(i)).payload, segmentPrev);
            ((Record) track.m_nodes.elementAt(i)).start = prevType;
          }
        }
      }
    }

    // The cursor is synced again after nodes were pulled back.
    Record.copy(cursor, (Record) track.m_nodes.lastElement());

    // Set here but never cleared in this class.
    changed = true;
  }

  /**
   * Places the cursor in the given position.
   */
  public final void placeCursor(final byte posx, final byte posz, final byte type,
            final int amount, final boolean updateHistory)
  {
    // Same 0..63 scaling as the target length in advanceTrack.
    slot = (amount * 63) / 65535;
    stepDelta = slot - cursor.length;
    // Forward distance modulo 64. Example: from 60 to 4 gives -56, then 8.
    if (stepDelta < 0) { stepDelta += 64; }
    cursor.length = slot;
    // Reversed faces index from the other end: slot 10 becomes 53. cursor.length keeps the
    // unreversed value.
    if (Geometry.faces[type].reversed) { slot = (64 - slot) - 1; }
    cursor.start = type;
    cursor.payload.x = posx + ChessBoard.margin;
    cursor.payload.z = posz + ChessBoard.margin;

    // Straight types 0 to 3 use linePoints, with fixed headings of 0, -180, -90 and 90.
    if (cursor.start >= 0 && cursor.start <= 3)
    {
      Vec3.copy(anchor, Geometry.linePoints[slot]);

      switch(cursor.start)
      {
        case 0: 
        	heading = 0.0f; 
        	break;
        case 1: 
        	heading = -180.0f; 
        	break;
        case 2: 
        	heading = -90.0f; 
        	break;
        case 3: 
        	heading = 90.0f; 
        	break;
        default: 
        	break;
      }
    }

    // Arc types 4 to 11 use arcPoints; half of them read the angle table mirrored at 64 - slot -
    // 1.
    if (cursor.start >= 4)
    {
      Vec3.copy(anchor, Geometry.arcPoints[slot]);
      switch(cursor.start)
      {
        case 4: 
        	heading = host.angleTable[slot] + 90.0f; 
        	break;
        case 5: 
        	heading = host.angleTable[slot] - 90.0f; 
        	break;
        case 6: 
        	heading = host.angleTable[(64-slot)-1] - 180.0f; 
        	break;
        case 7: 
        	heading = host.angleTable[(64-slot)-1]; 
        	break;
        case 8: 
        	heading = host.angleTable[slot] - 90.0f; 
        	break;
        case 9: 
        	heading = host.angleTable[slot] + 90.0f; 
        	break;
        case 10: 
        	heading = host.angleTable[(64-slot)-1]; 
        	break;
        case 11: 
        	heading = host.angleTable[(64-slot)-1] + 180.0f; 
        	break;
        default: 
        	break;
      }
    }

    // Types 2 and 3 swap x and z so that line points laid along x serve the z direction.
    if (cursor.start > 1 && cursor.start < 4)
    {
      tmpAngle = anchor.x;
      anchor.x = anchor.z;
      anchor.z = tmpAngle;
    }

    // While m_selDead, a cursor on the sink goal cell is lifted by the arc curve, mirrored at 32
    // (length 40 reads index 24); elsewhere y is 0.
    if (track.m_selDead)
    {
      if (!((cursor.payload.x != track.m_sinkGoal.x) || (cursor.payload.z != track.m_sinkGoal.z)))
      {
        if (cursor.length < 32)
        {
          cursor.payload.y = Geometry.arcPoints[cursor.length].z + 0.1f;
        }
        else
        {
          cursor.payload.y = Geometry.arcPoints[64 - cursor.length].z + 0.1f;
        }
      }
      else
      {
        cursor.payload.y = 0.0f;
      }
    }
    
    
    // The point is scaled and offset by face data, then moved to the cursor cell.
    Vec3.multiply(anchor, anchor, Geometry.faces[cursor.start].scale);
    Vec3.add(anchor, anchor, Geometry.faces[cursor.start].offset);
    Vec3.add(anchor, anchor, cursor.payload);
    host.scene.getScene().getBodyNode(wheelIndex).setTranslation(anchor.x, anchor.y, anchor.z);
    host.scene.getScene().getBodyNode(wheelIndex).setOrientation(heading, 0.0f, 1.0f, 0.0f);

    host.scene.getScene().getTailNode(wheelIndex).setTranslation(cursor.payload.x, cursor.payload.y, cursor.payload.z);

    // The != binds first, so this is a non-short-circuit AND of two booleans: spinning only
    // advances when the cursor moved.
    if (spinning & stepDelta != 0)
    {
      // Clamped at 2PI and stopped; that last rotation still applies with sin(2PI), near 0.
      if (spinAngle >= twoPi)
      {
        spinAngle = twoPi;
        spinning = false;
      }
      spinRotation = (float)Math.sin(spinAngle);
      // The negative half of the sine uses scale 20 and advances three times faster than the
      // positive half.
      spinRotation *= spinRotation < 0 ? negativeScale : positiveScale;
      host.scene.getScene().getBodyNode(wheelIndex).postRotate(spinRotation, 0.0f, 0.0f, 1.0f);
      spinAngle += (this.spinSpeed * (spinRotation < 0 ? 3 : 1));
    }
    
    // A pending freeze passes a step budget of 0 once and is then cleared; otherwise the remaining
    // steps are passed.
    if (updateHistory)
    {
      if (track.m_needFreeze)
      {
    	  track.move(cursor, stepDelta, (byte)0, updating);
    	  track.m_needFreeze = false;
      }
      else
      {
    	  track.move(cursor, stepDelta, (byte)(stepLimit - track.m_step), updating);
      }
    }
    // Clears the flag that refreshTrack sets.
    updating = false;
  }

  /**
   * Advances the track with new data and places the cursor.
   */
  public final void updateFromData(final byte x, final byte z, final byte[] path, final int trailLength, final byte steps)
  {
    // The track is rebuilt from the data before the cursor syncs to its last node. path[0] is used
    // as the shape type, so path must not be empty.
    track.fromServer(x, z, path, trailLength, steps);
    Record.copy(cursor, (Record) track.m_nodes.lastElement());
    placeCursor(x, z, path[0], trailLength, false);
  }

  /**
   * Resets the sway phase.
   */
  public final  void resetSway() {   swayPhase = 0.0f; }

  /**
   * Starts spinning the wheel.
   */
  public final  void startSpin(final int speed)
  {
    spinning = true;
    // Speed 65535 gives 2PI/50 per cursor move, so about 50 moves through the positive half-turn
    // at full speed.
    this.spinSpeed = twoPi/50.0f * speed / 65535;
    spinAngle = 0.0f;
  }

  /**
   * Turns rotation off.
   */
  public final void stopSpin()
  {
    spinning = false;
    spinSpeed = 0.0f;
    spinAngle = 0.0f;
  }

  /**
   * Passes the frame delta to the track and starts its death.
   */
  public final void beginDeath(final int frameDelta) { track.beginDeath(frameDelta); }
}
// end of WheelController class
