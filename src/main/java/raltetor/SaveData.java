/*
 * Holds one player's saved state: a header record, running totals, and six parallel Vectors that
 * keep one score, hit, bonus-hit, best-streak, time and shot value per entry. initDefaults appends
 * one zeroed entry to every Vector and clearAll empties them. save and load write and read the
 * same field sequence, so load can read back a stream written by save.
 */
package raltetor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

final class SaveData {

  
  	public ItemRecord header;
  	public Vector scores;
  	public Vector hits;
  	public Vector bonusHits;
  	public Vector bestStreaks;
  	public Vector times;
  	public Vector shots;
  	public short points;
  	public short streak;
  	public short matchStreak;
  	public short longestStreak;
  	public boolean human;
  public SaveData() {
    header = new ItemRecord();
    scores = new Vector();
    hits = new Vector();
    bonusHits = new Vector();
    bestStreaks = new Vector();
    times = new Vector();
    shots = new Vector();
  }
  
  /**
   * Appends one zero entry without clearing, so each call adds another; points and matchStreak are
   * left as they are.
   */
  public final void initDefaults(){
  	streak = 0;
    scores.addElement(new Short((short)0));
    hits.addElement(new Byte((byte)0));
    bonusHits.addElement(new Byte((byte)0));
    bestStreaks.addElement(new Byte(((byte)0)));
    times.addElement(new Long(0L));
    shots.addElement(new Byte(((byte)0)));
  }
    
  /**
   * longestStreak, human and header keep their values.
   */
  public final void clearAll(){
  	streak = 0;
    matchStreak = 0;
    points = 0;
    scores.removeAllElements();
    hits.removeAllElements();
    bonusHits.removeAllElements();
    bestStreaks.removeAllElements();
    times.removeAllElements();
    shots.removeAllElements();
  }
  /**
   * matchStreak is not stored; after load it stays at 0 from clearAll.
   */
  public final void save(DataOutputStream dos)
    throws IOException
  {
    int i = 0; 
    header.write(dos);
    dos.writeShort(points);
    dos.writeShort(streak);
    dos.writeShort(longestStreak);
    dos.writeBoolean(human);
    // The entry count is a single byte, so 128 or more entries read back as a negative or wrapped
    // count in load. The hits, bonusHits, bestStreaks, times and shots Vectors must each hold at
    // least scores.size() elements of the cast types.
    dos.writeByte(scores.size());
    for(i = 0;i  < scores.size(); i++)
    {
      dos.writeShort(((Short)scores.elementAt(i)).shortValue());
      dos.writeByte(((Byte)hits.elementAt(i)).byteValue());
      dos.writeByte(((Byte)bonusHits.elementAt(i)).byteValue());
      dos.writeByte(((Byte)bestStreaks.elementAt(i)).byteValue());
      dos.writeLong(((Long)times.elementAt(i)).longValue());
      dos.writeByte(((Byte)shots.elementAt(i)).byteValue());
    }

  }

  public final void load(DataInputStream dis)
    throws IOException
  {
    int i = 0;
    human = false;
    // Clears first so the loaded entries replace the current ones instead of adding to them. The
    // header is read in place.
    clearAll();
    header.read(dis);
    points = dis.readShort();
    streak = dis.readShort();
    longestStreak = dis.readShort();
    human = dis.readBoolean();
    // readByte is signed, so a negative count adds no entries.
    int j = dis.readByte();
    for(i = 0; i < j; i++)
    {
      scores.addElement(new Short(dis.readShort()));
      hits.addElement(new Byte(dis.readByte()));
      bonusHits.addElement(new Byte(dis.readByte()));
      bestStreaks.addElement(new Byte(dis.readByte()));
      times.addElement(new Long(dis.readLong()));
      shots.addElement(new Byte(dis.readByte()));
    }
  }
}
