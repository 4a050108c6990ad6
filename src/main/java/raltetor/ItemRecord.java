package raltetor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class ItemRecord {

  
    public ItemRecord() {
    text = null;
  }

  
  	/**
  	 * text is shared by reference; the result is always true.
  	 */
  	public final boolean copyFrom(ItemRecord other){
		  key = other.key;
		  kind = other.kind;
		  score = other.score;
		  bonus = other.bonus;
		  penalty = other.penalty;
		  text = other.text;
		  return true;
	  }
    
  	/**
  	 * Field order must match read exactly; text must be non-null, as writeUTF rejects null.
  	 */
  	public final void write(DataOutputStream dos) throws IOException {
	  dos.writeChar(key);
	  dos.writeUTF(text);
	  dos.writeByte(kind);
	  dos.writeShort(score);
	  dos.writeShort(bonus);
	  dos.writeShort(penalty);
  }

  public final void read(DataInputStream dis)	throws IOException {
	  key = dis.readChar();
	  text = dis.readUTF();
	  kind = dis.readByte();
	  score = dis.readShort();
	  bonus = dis.readShort();
	  penalty = dis.readShort();
  }

  public short bonus;
  public short penalty;
  public short score;
  public char key;
  public String text;
  public byte kind;


}
