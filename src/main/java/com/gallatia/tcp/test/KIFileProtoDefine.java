/*
 * Shared constants for the file-transfer protocol: version and frame-type bytes, the largest frame
 * body, numeric result codes, transfer types and statuses, and a local UDP endpoint. The class is
 * final and holds only static final fields. TcpClientSocket.receive uses FRAME_BODY_MAX_LENGTH to
 * decide whether a frame's body is read at all.
 */
package com.gallatia.tcp.test;

public final class KIFileProtoDefine {
	public static final byte VERSION_0	= 0x00;
	public static final byte VERSION_1	= 0x01;
	/**
	 * Frame types take one byte each, 0x00 through 0x0a with no gaps; a new type needs a value not
	 * already in this list.
	 */
	public static final byte FRRAME_DATA = 0x00;
	public static final byte FRAME_REQUEST_DATA = 0x01;
	public static final byte FRAME_REQUEST_NEXT = 0x02;
	public static final byte FRAME_SEND_FINISH	= 0x03;
	public static final byte FRAME_EXCHANGE_REQ = 0x04;
	public static final byte FRAME_EXCHANGE_RESP = 0x05;
	public static final byte FRAME_FILE_SEND_FINISH = 0x06;
	public static final byte FRAME_FILE_RECV_FINISH = 0x07;
	public static final byte FRAME_REQEST_CURRENT = 0x08;
	public static final byte FRAME_REQEST_FILEINFO = 0x09;
	public static final byte FRAME_RECV_FILEINFO = 0x0a;
	/**
	 * A 10-byte header plus 1014 bytes of body is 1024, the size of TcpClientSocket.buf, so change both
	 * together.
	 */
	public static final int FRAME_BODY_MAX_LENGTH = 1014;
	
	/**
	 * Codes 500 to 515 name failed checks on download and upload setup; 520 to 522 follow after a
	 * gap, and 200 and 201 sit apart from both failure ranges.
	 */
	public static final int FILE_TRANSFER_NOT_CONFIG = 500;
	public static final int FILE_NAME_IS_NULL = 501;
	public static final int DOWNLOAD_FILE_HAS_EXIST = 502;
	public static final int DOWNLOAD_FILE_PATH_IS_FOLDER = 503;
	public static final int DOWNLOAD_FILE_START_OPS_ERR = 504;
	public static final int DOWNLOAD_FOLDER_NOT_EXIST = 505;
	public static final int DOWNLOAD_FOLDER_PATH_IS_NOT_FOLDER = 506;
	public static final int DOWNLOAD_FOLDER_CANNOT_WRITE = 507;
	public static final int DOWNLOAD_FOLDER_HAS_NO_SPACE = 508;
	public static final int DOWNLOAD_FILE_NOT_FOUND = 509;
	public static final int UPLOAD_FILE_IS_NOT_EXIST = 510;
	public static final int UPLOAD_FILE_IS_NOT_FILE = 511;
	public static final int UPLOAD_FILE_CANNOT_READ = 512;
	public static final int UPLOAD_FILE_START_OPS_ERR = 513;
	public static final int FILE_TOTAL_SIZE_ERR = 514;
	public static final int FILE_MD5_ERR = 515;
	
	public static final int FILE_TRANSFER_IP_ERR = 520;
	public static final int FILE_TRANSFER_PORT_ERR = 521;
	public static final int FILE_TRANSFER_DECODE_ERR = 522;
	public static final int FILE_TRANSFER_CONFIGING = 200;
	/**
	 * 文件传输配置成功
	 */
	public static final int FILE_TRANSFER_CONFIG_OK = 201;
	
	/**
	 * -1 lies outside every other code range here.
	 */
	public static final int FILE_TRANSFER_ERR = -1;
	
	/**
	 * Transfer types are 0 and 2; no type uses 1.
	 */
	public static final int FILE_TRANSFER_TYPE_DOWNLOAD = 0;
	public static final int FILE_TRANSFER_TYPE_UPLOAD = 2;
	
	/**
	 * Status values 10 to 15 overlap neither the type values nor the result codes, so one int
	 * cannot be mistaken for another.
	 */
	public static final int FILE_TRANSFER_STATUS_RUNNING = 10;
	public static final int FILE_TRANSFER_STATUS_PAUSE = 11;
	public static final int FILE_TRANSFER_STATUS_STOP = 12;
	public static final int FILE_TRANSFER_STATUS_FINISH = 13;
	public static final int FILE_TRANSFER_STATUS_INTERRUPT = 14;
	public static final int FILE_TRANSFER_STATUS_EXCEPTION = 15;
	
	public static final String UDP_SERVER_IP= "127.0.0.1";
	public static final int UDP_SERVER_PORT= 25700; 
}
