/*
 * Holds one record made of a character key, a text, a team byte and three short values. It can
 * copy another record or write itself to a data stream and read itself back.
 */
package raltetor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class ItemRecord {

  
    public ItemRecord() {
    text = null;
  }

  
  	/**
  	 * Copies field by field, so text refers to the same String object as in other. Always returns
  	 * true.
  	 */
  	public final boolean copyFrom(ItemRecord other){
		  key = other.key;
		  team = other.team;
		  score = other.score;
		  bonus = other.bonus;
		  skill = other.skill;
		  text = other.text;
		  return true;
	  }
    
  	/**
  	 * Writes in the order char, UTF text, byte, then score, bonus and skill as shorts, which read
  	 * must follow exactly. writeUTF rejects a null text, so text must be set first.
  	 */
  	public final void write(DataOutputStream dos) throws IOException {
	  dos.writeChar(key);
	  dos.writeUTF(text);
	  dos.writeByte(team);
	  dos.writeShort(score);
	  dos.writeShort(bonus);
	  dos.writeShort(skill);
  }

  public final void read(DataInputStream dis)	throws IOException {
	  key = dis.readChar();
	  text = dis.readUTF();
	  team = dis.readByte();
	  score = dis.readShort();
	  bonus = dis.readShort();
	  skill = dis.readShort();
  }

  public short bonus;
  public short skill;
  public short score;
  public char key;
  public String text;
  public byte team;


}
