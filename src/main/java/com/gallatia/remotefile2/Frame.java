/*
 * Holds one protocol frame and converts it to and from bytes. The frame is a 10-byte header
 * followed by len body bytes starting at offset 10. The header holds version at 0, type at 1, a
 * 4-byte seq at 2, a 2-byte len at 6, encry at 8 and crc at 9. The byte-array constructors parse
 * that layout, the field constructors build a frame to send, and toBytes writes the same layout
 * back, so len must match the body length.
 */
package com.gallatia.remotefile2;

public class Frame {
	byte version;	
	byte type;
	int seq;
	short len;
	byte[] body;
	byte encry;
	byte crc;
	
	/**
	 * Expects at least 10 bytes. When len is positive and buf holds more than the header, buf must
	 * hold 10 + len bytes or the copy throws. A buffer of exactly 10 bytes with a positive len
	 * leaves body null.
	 */
	public Frame(byte[] buf) {
		version = buf[0];
		type = buf[1];
		byte[] seq_b = new byte[4];
		System.arraycopy(buf, 2, seq_b, 0, 4);
		seq = FormatTransfer.hBytesToInt(seq_b);
		byte[] len_b = new byte[2];
		System.arraycopy(buf, 6, len_b, 0, 2);
		len = FormatTransfer.hBytesToShort(len_b);
		encry = buf[8];
		crc = buf[9];
		if(len > 0 && buf.length > 10) {
			body = new byte[len];
			System.arraycopy(buf, 10, body, 0, len);
		}
	}
	public Frame(boolean isHeader,byte[] buf) {
		version = buf[0];
		type = buf[1];
		byte[] seq_b = new byte[4];
		System.arraycopy(buf, 2, seq_b, 0, 4);
		seq = FormatTransfer.hBytesToInt(seq_b);
		byte[] len_b = new byte[2];
		System.arraycopy(buf, 6, len_b, 0, 2);
		len = FormatTransfer.hBytesToShort(len_b);
		encry = buf[8];
		crc = buf[9];
		// a header-only buffer carries no body
		if(!isHeader && len > 0 && buf.length > 10) {
			body = new byte[len];
			System.arraycopy(buf, 10, body, 0, len);
		}
	}
	public Frame(byte version, byte type, int seq, short len, byte encry,
			byte crc, byte[] body) {
		super();
		this.version = version;
		this.type = type;
		this.seq = seq;
		this.len = len;
		this.encry = encry;
		this.crc = crc;
		this.body = body;
	}
	/**
	 * len is 0 and encry and crc keep their default 0, so toBytes yields a bare 10-byte header.
	 */
	public Frame(byte version, byte type, int seq) {
		super();
		this.version = version;
		this.type = type;
		this.seq = seq;		
		this.len = 0;
		this.body = null;
	}
	/**
	 * A body length outside 1..1014 leaves len 0 and body null. 1014 is the largest body that
	 * keeps the whole frame at 10 + 1014 = 1024 bytes.
	 */
	public Frame(byte version, byte type, int seq, short body_len) {		
		this.version = version;
		this.type = type;
		this.seq = seq;		
		if((body_len>0) && (body_len<=1014)) {
			this.len = body_len; // toBytes writes len bytes of the body
			this.body = new byte[body_len];
		}
	}
	public byte getVersion() {
		return version;
	}

	public void setVersion(byte version) {
		this.version = version;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public short getLen() {
		return len;
	}

	public void setLen(short len) {
		this.len = len;
	}

	public byte getEncry() {
		return encry;
	}

	public void setEncry(byte encry) {
		this.encry = encry;
	}

	public byte getCrc() {
		return crc;
	}

	public void setCrc(byte crc) {
		this.crc = crc;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}
	
	/**
	 * When len is positive, body must hold at least len bytes; a null or shorter body makes the
	 * copy throw.
	 */
	public byte[] toBytes() {
		byte[] bytes = new byte[this.getLen() + 10];		
		bytes[0] = this.getVersion();
		bytes[1] = this.getType();
		byte[] byteSeq = FormatTransfer.toHH(this.getSeq(),4);
		byte[] byteLen = FormatTransfer.toHH(this.getLen(),2);	
		System.arraycopy(byteSeq, 0, bytes, 2, 4);
		System.arraycopy(byteLen, 0, bytes, 6, 2);
		bytes[8] = this.getEncry();
		bytes[9] = this.getCrc();	
		if(this.getLen() > 0) {
			System.arraycopy(this.getBody(), 0, bytes, 10, this.getLen());
		}
		return bytes;
	}
	
	/**
	 * Little-endian: byte i gets bits 8i..8i+7, so 0x01020304 with length 4 gives 04 03 02 01.
	 * Slots past the fourth stay 0.
	 */
	public static byte[] toByteArray(int iSource, int iArrayLen) { 
		byte[] bLocalArr = new byte[iArrayLen]; 
		for (int i = 0; (i < 4) && (i < iArrayLen); i++) 
			bLocalArr[i] = (byte)((iSource>>8*i)&0xFF); 
		return bLocalArr; 
	}
	
	/**
	 * Inverse of toByteArray: 04 03 02 01 gives 0x01020304, and the two bytes FF 00 give 255
	 * because each byte is masked to its unsigned value.
	 */
	public static int toInt(byte[] bRefArr) { 
		int iOutcome = 0; 
		for (int i = 0; i < bRefArr.length; i++) { 
			byte bLoop = bRefArr[i]; 
			iOutcome += (bLoop & 0xFF) << (8 * i); 
		} 
		return iOutcome; 
	}
}
