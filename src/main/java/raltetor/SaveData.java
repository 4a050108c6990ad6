package raltetor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The six vectors are parallel: index i across all of them forms one entry, so they must always
 * grow and shrink together.
 */
final class SaveData {

  
  	public ItemRecord header;
  	public Vector shortValues;
  	public Vector firstBytes;
  	public Vector secondBytes;
  	public Vector thirdBytes;
  	public Vector longValues;
  	public Vector lastBytes;
  	public short version;
  	public short current;
  	public short best;
  	public short total;
  	public boolean enabled;
  public SaveData() {
    header = new ItemRecord();
    shortValues = new Vector();
    firstBytes = new Vector();
    secondBytes = new Vector();
    thirdBytes = new Vector();
    longValues = new Vector();
    lastBytes = new Vector();
  }
  
  /**
   * Appends one zero entry without clearing, so each call adds another; version and best are left
   * as they are.
   */
  public final void initDefaults(){
  	current = 0;
    shortValues.addElement(new Short((short)0));
    firstBytes.addElement(new Byte((byte)0));
    secondBytes.addElement(new Byte((byte)0));
    thirdBytes.addElement(new Byte(((byte)0)));
    longValues.addElement(new Long(0L));
    lastBytes.addElement(new Byte(((byte)0)));
  }
    
  /**
   * total, enabled and header keep their values.
   */
  public final void clearAll(){
  	current = 0;
    best = 0;
    version = 0;
    shortValues.removeAllElements();
    firstBytes.removeAllElements();
    secondBytes.removeAllElements();
    thirdBytes.removeAllElements();
    longValues.removeAllElements();
    lastBytes.removeAllElements();
  }
  /**
   * best is not stored; after load it stays at 0 from clearAll.
   */
  public final void save(DataOutputStream dos)
    throws IOException
  {
    int i = 0; 
    header.write(dos);
    dos.writeShort(version);
    dos.writeShort(current);
    dos.writeShort(total);
    dos.writeBoolean(enabled);
    // The entry count is one byte, read back signed, so at most 127 entries survive a save and
    // load.
    dos.writeByte(shortValues.size());
    for(i = 0;i  < shortValues.size(); i++)
    {
      dos.writeShort(((Short)shortValues.elementAt(i)).shortValue());
      dos.writeByte(((Byte)firstBytes.elementAt(i)).byteValue());
      dos.writeByte(((Byte)secondBytes.elementAt(i)).byteValue());
      dos.writeByte(((Byte)thirdBytes.elementAt(i)).byteValue());
      dos.writeLong(((Long)longValues.elementAt(i)).longValue());
      dos.writeByte(((Byte)lastBytes.elementAt(i)).byteValue());
    }

  }

  /**
   * Clears first, so loaded entries replace the old ones; a short stream throws EOFException with
   * the object partly filled.
   */
  public final void load(DataInputStream dis)
    throws IOException
  {
    int i = 0;
    enabled = false;
    clearAll();
    header.read(dis);
    version = dis.readShort();
    current = dis.readShort();
    total = dis.readShort();
    enabled = dis.readBoolean();
    int j = dis.readByte();
    for(i = 0; i < j; i++)
    {
      shortValues.addElement(new Short(dis.readShort()));
      firstBytes.addElement(new Byte(dis.readByte()));
      secondBytes.addElement(new Byte(dis.readByte()));
      thirdBytes.addElement(new Byte(dis.readByte()));
      longValues.addElement(new Long(dis.readLong()));
      lastBytes.addElement(new Byte(dis.readByte()));
    }
  }
}
