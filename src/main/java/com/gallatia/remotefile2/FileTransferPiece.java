/*
 * Moves one file, or one piece of it, between the local disk and a remote peer over a socket, in
 * frames with a 10-byte header. The constructor opens the local file: it appends to a swap file
 * for a download and reads the source file for an upload. run() then calls init() to connect, log
 * in with a JSON frame and exchange file details, and start_transfer() picks download() or
 * upload() from the task's transfer type. A bit mask in status records connected, exchanged,
 * running, finished and error, and setError clears it to just the error bit, which ends every
 * transfer loop at its next check. Type 4 tasks do all of the setup in the constructor and pull
 * byte ranges through playFileOnlineRead(); freeResource() closes the socket and file streams when
 * a transfer ends.
 */
package com.gallatia.remotefile2;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import com.gallatia.sdk.router.RouterNetServiceHttpImpl;

/*
 * 
 * this class is used to do the real transfer action, one task may have one piece 
 * or more
 * 
 * */
public class FileTransferPiece extends Thread {
	/*server sock*/
	Socket sock;
	
	/*network*/ 
	InputStream in; //network input stream 
	/**
	 * Both socket streams are taken only in the TCP branch of connect; send, recv and readBytes
	 * all use them directly.
	 */
	OutputStream out; // network out put stream 
	
	
	/*file to read*/
	InputStream fileInputStream;
	
	/*file to write*/
	DataOutputStream fileOutputStream;
	
	/*piece file*/
	File file; // the file to transfer 
	
	String filePiecePath;
	
	/*data buf*/
	byte[] byteBuffer = new byte[1024*100+14];
	boolean byteBufferReadStatus=false;;
	
	
	/*transfer buf*/
	byte[] buf = new byte[1024]; //for send data
	byte[] header = new byte[10];
	/**
	 * buf (1024 bytes) holds one whole frame: 10 header bytes plus at most 1014 body bytes, which
	 * is why recvFrame rejects longer bodies and upload reads 1014-byte chunks. len_b receives
	 * header bytes 6 and 7, the body length, for FormatTransfer.hBytesToShort.
	 */
	byte[] len_b = new byte[2];
	/**
	 * Number of bytes collected in byteBuffer by the latest readDataToByteBuffer call; it is reset
	 * to 0 at the start of each call.
	 */
	int sessionSize=0;
	

	/*protocal*/
	int groupDataSize; // set the max send frame per data request 
	/**
	 * Starts at 1, then takes the value the server returns in exchangeInfo, or 0 when the reply
	 * has no version. With version 0 the peers confirm each group of frames before the next group
	 * starts.
	 */
	byte protoVersion; // the proto version 
	/**
	 * The value 3, set in fileTransferPieceInit, selects a plain TCP socket in connect; 2 selects
	 * the three-argument Socket constructor.
	 */
	int networkProto; // the network proto 
	
	/*vars*/
	int taskId;
	/**
	 * Appended to the swap file name when the task has a pieces list, so several pieces of one
	 * file use separate swap files.
	 */
	int pieceNum;
	long pieceStartPostion;
	long pieceLength;
	long pieceEndPostion;
	long pieceReadWriteSize; // the size realy read or write to disk
	/**
	 * Bytes moved on the wire, with 10 header bytes counted for every frame received or sent;
	 * readBytes also reads it to detect a stall.
	 */
	long pieceTransferSize;
	
	/**
	 * Bit mask: 1 connected, 2 exchanged, 4 running, 0x20 finished, 0x80 error. getStatus maps it
	 * to a single task status.
	 */
	int status; // connect status 
	boolean isPieceReadWriteFinish; // to to read or write to disk finished 
	
	/**
	 * The code of the last failure, 0 if none; it is returned by download() and upload().
	 */
	int error; // the piece error code
	/**
	 * Set to 0 by fileTransferPieceInit and to 1 by init; upload increments it before each frame,
	 * so the first data frame carries 2.
	 */
	int sendSeq; // send sequnce
	long recvSeq; // recv sequence
	
	
	/**
	 * Gives the paths, transfer type, file size and md5, and the session fields for login;
	 * exchangeInfo and download write the size and md5 back into it.
	 */
	FileTransferTask task;
	
	/*server*/
	String serverIP;
	int serverPort;
	
	/**
	 * The task must be stored before fileTransferPieceInit, because that method reads the transfer
	 * type and paths from it. For type 4 the connection and handshake happen here in the
	 * constructor, on the caller's thread, instead of in run().
	 */
	public FileTransferPiece(int taskId,int pieceNum,FileTransferTask task){
		setTask(task);
		setTaskId(taskId);
		setPieceNum(pieceNum);
		fileTransferPieceInit();
		
		if(task.getTransferType()==4){		
			init();
		}
	}

	/**
	 * Builds a request id of 10 characters, each drawn at random from the 36 letters and digits;
	 * two ids can match, because nothing checks them for uniqueness.
	 */
	public static String JSONRPC_id()
	{
		String str="abcdefghijklmnopqrstuvwxyz0123456789";
		Random random=new Random();
		StringBuffer sf=new StringBuffer();
		for(int i=0;i<10;i++){
			int number=random.nextInt(str.length());
			sf.append(str.charAt(number));
		}
		return sf.toString();
	}
	
	/**
	 * Sends a JSON-RPC "router_file_action" call over HTTP before a type 4 piece connects. Types 0
	 * and 4 send type and action 2 with the source path, type 2 sends 3 with the destination path,
	 * and other types send neither. It returns true only when the reply holds result 101; a JSON
	 * build failure, a null reply or an unreadable reply gives false.
	 */
	public boolean router_file_action()
	{
		boolean result = true;
		JSONObject json_object = new JSONObject();
		JSONObject params = new JSONObject();
		try {
			if(getTask().getTransferType() == 0)
			{
				params.put("type", 2);
				params.put("action", 2);
				params.put("path", task.getSrcPath());
			}
			else if(getTask().getTransferType() == 2)
			{
				params.put("type", 3);
				params.put("action", 3);
				params.put("path", task.getDestPath());
			}
			else if(getTask().getTransferType() == 4)
			{
				params.put("type", 2);
				params.put("action", 2);
				params.put("path", task.getSrcPath());
			}
			params.put("name", task.getFileName());
			params.put("taskId", getTaskId());
			
			json_object.put("method", "router_file_action");
			json_object.put("id", JSONRPC_id());
			json_object.put("params", params);
			json_object.put("isRemote", true);
			json_object.put("r_session", task.getR_session());
		    json_object.put("userId", task.getUserId());
		    json_object.put("deviceSysId", task.getSysId());
		    json_object.put("sessionId", task.getSession());
		}catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		RouterNetServiceHttpImpl rsHttp = new RouterNetServiceHttpImpl();
		JSONObject resp_obj;
		resp_obj = rsHttp.json_rpc_call(json_object);
		if(null != resp_obj)
			try {
				if(resp_obj.has("result")&& resp_obj.getInt("result")==101)
				{					
					return result;
				}else
				{
					result = false;
				}
			} catch (JSONException e) {
				result = false;
				e.printStackTrace();
				
			}
		else
		{
			result = false;
		}
		return result;
	}
	/**
	 * Resets the flags and counters, then works through three steps in order: the router call for
	 * type 4, connect, and login then exchange. Each step runs only when the one before it
	 * succeeded.
	 */
	private void init(){
		status = 0x00;
		error = 0;
		sendSeq = 1;
		recvSeq = 1;
		setConnectedToServerStatus();
		if(task.getTransferType() == 4)
		{
			if(!router_file_action())
			{
				System.out.println("router file action failed");
				return ;
			}
		}
		// The socket is reused when it is already connected. If connect() fails, login and
		// exchange are skipped; connect() has already recorded error 106 or 206 in that case.
		if(!isConnected() && !connect()){
			
		}else {
			
			System.out.println("connect to server ");
			if(!connectToServer()){
				setError(223);
				System.out.println("connect server error");
			}else{
				System.out.println("connected server!");
				// Bit 2 is set before the exchange runs. A failed exchange adds the error bit
				// through setError, and getStatus reports the error first.
				setExchangeInfo();
				System.out.println("exchagne info !");
				
				if(!exchangeInfo()){//exchange info first
					setError(222);
					System.out.println("exchange info error");
				}else{
					
					try {
						// Login and exchange wait up to 60 s for a reply; data frames go back to
						// the 30 s read timeout.
						sock.setSoTimeout(1000*30);
					} catch (SocketException e) {
						e.printStackTrace();
					}
				
				}
			}
		}
	}
	
	
	/**
	 * Hands the piece to FileTransferTask's queue instead of starting the thread here.
	 */
	public void preStart(){
		FileTransferTask.addQueue(this);	
	
	}
	@Override
	public void run(){
		// init() runs on this thread for every transfer type other than 4, so connecting never
		// blocks the thread that made the piece.
		init();//init this block status 
		if(isError()){ // no connection, login or exchange: nothing to transfer
			freeResource();
		}else{
			start_transfer();
		}
	}
	
	/**
	 * Keeps everything from the last '/' on, including the slash itself: "/s/a.txt" gives
	 * "/a.txt".
	 */
	public String getFileName(String s){
		if(s==null)return null;
		return s.substring(s.lastIndexOf("/"));
	}
	/**
	 * An upload (type 2) reads its source path directly. A download writes to
	 * "<dest>/<name>.swap", with ".<pieceNum>" added when the task has a pieces list.
	 */
	public String getLocalSwapFilePath(){
		
		if(task.getTransferType() ==2 ){
			return task.getSrcPath();
		}
		
		if(task.getPieces()!=null) return task.getDestPath()+"/"+ getFileName(task.getSrcPath())+".swap"+"."+getPieceNum();
		return task.getDestPath()+"/"+ getFileName(task.getSrcPath())+".swap";
		
	}
	/**
	 * The final location of the downloaded file; download() renames the swap file to this path, or
	 * to a numbered variant of it.
	 */
	public String getLocalRealFilePath(){

			
			if(task.getTransferType() ==2 ){
				return task.getSrcPath();
			}

		return task.getDestPath()+"/"+ getFileName(task.getSrcPath());

	
	}	

	/**
	 * Sets protocol defaults, zeroes the counters and opens the local file. A file error is
	 * recorded at once, so run() frees resources without connecting.
	 */
	public void fileTransferPieceInit(){
		setGroupDataSize(100);
		setProtoVersion((byte)1);
		setNetworkProto(3);
		
		
		setPieceReadWriteSize(0);
		setPieceTransferSize(0);
		setSendSeq(0);
		setRecvSeq(0);
		setPieceStartPostion(0);
		setPieceLength(0);
		setPieceEndPostion(0);
		
		// Type 0 is a download and writes to the swap file; every other type reads the source
		// file.
		if(task.getTransferType() ==0 ){
			try {		
				file = new File(getLocalSwapFilePath());		
				if(file.exists()){//an existing swap file is appended to, resuming the download
					// The bytes already on disk become the resume offset, which exchangeInfo sends
					// to the server as "ops".
					setPieceReadWriteSize(file.length());

					fileOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file,true)));
				}else{
					setPieceReadWriteSize(0);
					fileOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file )));
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				setError(104);
			}	
		}else{
			try {
				file = new File(task.srcPath);
				if(!file.exists()){
					// A missing source file sets the error bit before any connection is made.
					setError(FileTransferTask.ERROR_FILE_NOT_EXIST);
				}else{
					fileInputStream = new FileInputStream(file);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				setError(104);
			}
		}
		// Default host and port; connect replaces the host with its resolved IP address.
		setServerIP("file.transfer.example");
		setServerPort(30333);
		
	}

	/**
	 * Connects to an address given by the server in a "reconnect" reply. The name is resolved
	 * first, so the stored server IP is numeric, and the method returns whether the new socket
	 * reports itself connected.
	 */
	public boolean connect(String serverIp,int port){
		boolean res = false;

		try {
				try {
					InetAddress ip = InetAddress.getByName(serverIp);
					setServerIP(ip.getHostAddress());
					setServerPort(port);
					System.out.println("serve ip - >" + getServerIP() + "  port ->" + getServerPort());
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
					setError(106);
					return res;
				}

				if(getNetworkProto() == 2){
					// Uses the deprecated Socket(String, int, boolean) constructor, whose false
					// flag asks for a datagram socket; in and out are not set on this path.
					sock = new Socket(serverIp, port, false);
					
				}else{ // get tcp connect 
					sock = new Socket(); 
					// A connect attempt fails after 30 s.
					sock.connect(new InetSocketAddress(getServerIP(),getServerPort()),30000);
					in = sock.getInputStream();
					out = sock.getOutputStream();
				}
			
		} catch (IOException e) {
			setError(206);
			e.printStackTrace();
			return res;
		}
		
		try {
			sock.setSoTimeout(1000*30); // set the default read timeout to 30s
		} catch (SocketException e) {
			e.printStackTrace();
		}
		
		res = sock.isConnected();
		return res;
		
	}
	/**
	 * Same steps as connect(String, int), but against the fixed default host and port 30333.
	 */
	public boolean connect(){
		boolean res = false;

		try {
			InetAddress ip;
			try {
				ip = InetAddress.getByName("file.transfer.example");
				setServerIP(ip.getHostAddress());
				setServerPort(30333);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
				setError(106);
				return res;
			}
			
			try {
				System.out.println("serve ip - >" + getServerIP() + "  port ->" + getServerPort());
				if(getNetworkProto() == 2){
					sock = new Socket(getServerIP(), getServerPort(), false);
				}else{ // get tcp connect 
					sock = new Socket(); 
					sock.connect(new InetSocketAddress(getServerIP(),getServerPort()),30000);
					in = sock.getInputStream();
					out = sock.getOutputStream();
				}
			} catch (UnknownHostException e) {
				setError(206);
				e.printStackTrace();
			}
			
		} catch (IOException e) {
			setError(206);
			e.printStackTrace();
		}
		
		try {
			sock.setSoTimeout(1000*30); // set the default read timeout to 30s
		} catch (SocketException e) {
			e.printStackTrace();
		}
		
		res = sock.isConnected();
		return res;
		
	}

	
	
	
	/**
	 * Returns false when the socket rejects the timeout, and leaves the old timeout in force.
	 */
	public boolean setSoTimeout(int milles){//set timeout
		boolean result=false;
		try {
			sock.setSoTimeout(milles);
			result=true;
		} catch (SocketException e) {
			e.printStackTrace();
		}
			
		return result;
		
	
	}

	/**
	 * Socket.isConnected stays true once a connection has been made, even after the socket is
	 * closed; playFileOnlineRead therefore also checks isClosed.
	 */
	public boolean isConnected(){
		if(sock == null) return false;
		return sock.isConnected();
	}
	
	/**
	 * A write failure records error 105, which clears the running bit, so the calling loop stops
	 * at its next check instead of getting a return value.
	 */
	public void send(byte[] data){
		try {
			out.write(data); // send it!
		} catch (IOException e) {

			e.printStackTrace();
			setError(105);
		}
	}
	public void send(byte[] data,int len){
		try {
			out.write(data,0,len); // send it!
		} catch (IOException e) {

			e.printStackTrace();
			setError(105);
		}
	
	}
	/**
	 * A null frame is ignored.
	 */
	public void sendFrame(Frame frame){
		if(frame!=null){
			send(frame.toBytes());
		}
	
	
	}
	/*
	 * read from the server
	 * returns the number of bytes read, -1 on error
	 * */
	public int recv(byte[] data){
		int result = 0;
		try {
			result = in.read(data);
		} catch (IOException e) {
			e.printStackTrace();
			setError(FileTransferTask.ERROR_NETWORK);
			return -1;
        }
		return result;
	}
	
	/**
	 * Reads exactly 10 header bytes, then takes the body length from header bytes 6 and 7. A
	 * length of 1 to 1014 reads that many more bytes into buf after the header; 0 makes a
	 * header-only frame. A negative length, one above 1014, or a short read returns null. Example:
	 * header bytes 6 and 7 give 300, so 300 body bytes land at buf[10..309].
	 */
	public Frame recvFrame() {
		int len = 0;
		Frame recvFrame = null;
		
		
		byte[] bh = null;
		bh = readBytes(10);
		if (bh == null) {
			System.out.println("1------retun null");
			return null;
		} else {
			System.arraycopy(bh, 0, buf, 0, 10);
		}
        
       
        
        System.arraycopy(bh, 6, len_b, 0, 2);
        len = FormatTransfer.hBytesToShort(len_b);
        // 1014 is 1024 minus the 10-byte header, the most body that fits in buf.
        if ((len > 0) && (len <= 1014)) {
        	bh = null;
        	bh = readBytes(len);
    		if (bh == null) {
    			System.out.println("2------retun null");
    			return null;
    		} else {
    			System.arraycopy(bh, 0, buf, 10, len);
    			recvFrame=new Frame(buf);
    		}
        
        } else if (len == 0) 
            recvFrame=new Frame(buf); 
        else {
            
            System.out.println("len---"+len);
            System.out.println("3------retun null");
            return null;
 
        } //end else
         
		return recvFrame;
		
	}
	
	/**
	 * A header-only control frame carrying the negotiated protocol version.
	 */
	public void sendFrame(byte type,int seq) {
		Frame frame = new Frame(getProtoVersion(), type, seq);
		sendFrame(frame);
	}
	
	/**
	 * Logs in with a type 4 frame (version 2, seq 1) whose body is JSON with sysId, userId, taskId
	 * and from=0. It waits up to 60 s, and only a reply of type 5 counts as success.
	 */
	public boolean connectToServer() {
		boolean result=false;
		JSONObject js=new JSONObject();
		try { 
			js.put("sysId", task.getSysId());
			js.put("userId", task.getUserId());
			js.put("taskId", getTaskId());
			System.out.println("taskid---"+getTaskId());
			js.put("from", 0);
		} catch (JSONException e) {
			e.printStackTrace();
			return result;
		}
		
		
		String msg=js.toString();
		
		Frame frame=new Frame((byte)2, (byte)4, 1, (short)msg.length(), (byte)0x00,(byte)0x00, msg.getBytes());
		send(frame.toBytes());
		setSoTimeout(1000*60);
		Frame recv=recvFrame();
		if(recv==null){
			System.out.println("recv is null!");
		}else if(recv.getType()==5){
			result=true;
		
			
		}
		return result;
	}
	
	
	/**
	 * Sends a type 9 frame with the file details for the transfer type and expects a type 10 JSON
	 * reply. A download sends the bytes it already has ("ops") and gets back size and md5. An
	 * upload sends destination, name, md5 and size, and gets back "ops", the bytes the server
	 * already holds. A type 4 read gets the size.
	 */
	public boolean exchangeInfo() {
		try {
			sock.setSoTimeout(1000*60); // set the read timeout to 60s
		} catch (SocketException e) {
			e.printStackTrace();
		}
		JSONObject bodyObj=new JSONObject();
		byte[] body=null;
		try {
			bodyObj.put("type", task.getTransferType());
			bodyObj.put("version", 2);
			if(task.getTransferType() == 0){
				bodyObj.put("filePath", task.getSrcPath());
				bodyObj.put("ops", getPieceReadWriteSize());
			}else if(task.getTransferType() == 2){
				bodyObj.put("path", task.getDestPath());
				bodyObj.put("name", task.getFileName());
				bodyObj.put("md5", task.getFileMd5());
				bodyObj.put("size", task.getFileTotalSize());					
			}else if(task.getTransferType() == 4){
				bodyObj.put("filePath", task.getSrcPath());
			}
			System.out.println("exchange info -> "+bodyObj.toString()+" time -> "+System.currentTimeMillis());
			
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			body =bodyObj.toString().getBytes("UTF-8");//encode as utf-8
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Frame frame = new Frame((byte)2, (byte)9, 1, (short)body.length,(byte)0x00,(byte)0x00,body);
		sendFrame(frame);

		Frame recv=recvFrame();
		System.out.println("exchange info recv time -> "+System.currentTimeMillis());
		
		
		
		
		if (recv == null) {
			return false;
			
		}else if(recv.getType()!=10){
			return false;
		}else{

			String jsonRpc;
			try {
				jsonRpc = new String(recv.getBody(),"utf-8");
				System.out.println(" recv resp msg -> "+jsonRpc);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return false;
			}
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(jsonRpc);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return false;
			}
			
			// A "reconnect" reply moves the piece to another server; login and exchange then run
			// again there, and that nested call decides the result.
			if(jsonObj.has("reconnect")){
				try {
					connect(jsonObj.getJSONObject("reconnect").getString("ip"), jsonObj.getJSONObject("reconnect").getInt("port"));
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
				return connectToServer() && exchangeInfo(); // the new server is told the file too
			}
			//check whether the error occured
			if(jsonObj.has("error")&&(!jsonObj.isNull("error"))){
				return false;
			} 
            
           // A missing version field means protocol 0, where frames go in confirmed groups.
           if(jsonObj.has("version")){
        	   try {
				setProtoVersion((byte)jsonObj.getInt("version"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
           }else{
        	   setProtoVersion((byte)0);
           }
           System.out.println("version ->"+getProtoVersion());
			try {
				if(task.getTransferType() == 0){
					// A download cannot be checked at the end without both the size and the md5,
					// so a missing one fails the exchange.
					if(jsonObj.isNull("size")||jsonObj.isNull("md5")){
						return false;
					}
					task.setFileTotalSize(jsonObj.getLong("size"));
					task.setFileMd5(jsonObj.getString("md5"));
				}else if(task.getTransferType() == 2){
					if(jsonObj.isNull("ops")){
						return false;
					}
					setPieceReadWriteSize(jsonObj.getLong("ops"));
					
					try {
						// Moves the upload's read position past the bytes the server already has,
						// so sending resumes where the last attempt stopped.
						fileInputStream.skip(getPieceReadWriteSize());
					} catch (IOException e) {
						e.printStackTrace();
						setError(FileTransferTask.ERROR_FILE_READ);
						return false;
					}								
				}else if(task.getTransferType() ==4){
					task.setFileTotalSize(jsonObj.getLong("size"));
				}
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}

		}
	}
	/**
	 * Type 7 tells the sender that the whole file has arrived.
	 */
	public void sendFileRecvFinishFrame(int seq) {
		sendFrame((byte)7, seq);
	}
	/**
	 * Type 6 marks the end of the file.
	 */
	public void sendFileFinishFrame(int seq) {
		sendFrame((byte)6, seq);
	}
	
	/**
	 * Type 3 closes one group of data frames.
	 */
	public void sendFinshFrame(int seq) {
		sendFrame((byte)3, seq); // send one piece file finish
		
	}
	
	
	/**
	 * Type 2 asks for the next group of data; download sends it with seq 1 to start the stream.
	 */
	public void sendReqestNextFrame(int seq) {
		sendFrame((byte)2, seq); 
	}
	/**
	 * Type 11 asks for a byte range, given as JSON offset and length; readDataToByteBuffer uses
	 * it.
	 */
	public void sendRequestBySizeStart(int seq,long off,long len){
		JSONObject req=new JSONObject();
		try {
			req.put("offset",off);
			req.put("length", len);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Frame frame=new Frame(getProtoVersion(),(byte)11,seq,(short)req.toString().length(),(byte)0x00,(byte)0x00,req.toString().getBytes());
		sendFrame(frame);
	}
	/**
	 * Type 12 ends a ranged-read session; playFileOnlineClose sends it.
	 */
	public void sendReqestBySizeEnd(int seq){
		sendFrame((byte)12, seq); 
	}
	/**
	 * Type 14 confirms the type 13 end-of-range frame.
	 */
	public void sendRecvBySizeFinish(int seq){
		sendFrame((byte)14, seq); 
	}
	/**
	 * Writes a data-frame header straight into buf: byte 0 is the version, byte 1 is type 0, bytes
	 * 2 to 5 the seq, 6 and 7 the length, 8 and 9 zero, and the body starts at 10. len must be
	 * 1014 or less to fit. Example: a 1014-byte chunk sends 1024 bytes.
	 */
	public void sendDataFrame(int seq,byte[] data,int len) {

		buf[0]=getProtoVersion();
		buf[1]=0x00;
		byte[] b_s = FormatTransfer.toHH(seq,4);
		byte[] b_len = FormatTransfer.toHH(len,2);
		System.arraycopy(b_s, 0, buf, 2, 4);
		System.arraycopy(b_len, 0, buf, 6, 2);
		buf[8]=0x00;
		buf[9]=0x00;
		System.arraycopy(data, 0, buf, 10, len);
		
		send(buf,len+10);
	
	}
	/*
	 * download or upload
	 * 
	 * */
	
	public void start_transfer() {
		// Only types 0 and 2 transfer here; type 4 reads ranges through playFileOnlineRead.
		if(task.getTransferType() == 0){    	
			download();  		
    	
    	}else if(task.getTransferType() == 2){
    		upload();
    	
    	}else{
    		System.out.println("not support type");
    	}
		

		
		
	}
	public int download(){
				
		//start download from seq=1
		try {
			Thread.sleep(1000*2);// here sleep 2s
			//wait for two seconds wait for in.available()
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
		System.out.println("request next frame");
		// Setting the running bit starts the loop; setError or pause clears it and ends the loop.
		status |= 4;
		
		//discard any bytes already waiting on the stream
		try {
			while(in.available()>0){
				in.read();
			}
		} catch (IOException e2) {
			
			e2.printStackTrace();
		}
		
		// A single request starts the stream; under protocol 0, more requests follow after each
		// type 3 frame.
		sendReqestNextFrame(1);
		Frame frame = null; 
		System.out.println("isRunning ->"+isRunning());
		while(isRunning()){ //status is not paused or error
			frame = recvFrame();			
			if(frame == null) {
				System.out.println("recv frame is null!");				
				setError(FileTransferTask.ERROR_NETWORK);
				break;
			}
			// The 10 header bytes are counted for every frame, including control frames.
			pieceTransferSize += 10; //calculate the size send by network including header len and body len
			if(frame.getType() == 0){
				try {
					//write to disk
					fileOutputStream.write(frame.getBody());
					pieceTransferSize += frame.getLen();
					pieceReadWriteSize += frame.getLen(); // calculate read write 
				} catch (IOException e) {
					setError(104);
					e.printStackTrace();
					break; //failed write data
					
				}			
			}else if(frame.getType() == 3){
				// Under protocol 0 the sender waits for a request after each group; newer versions
				// keep streaming without one.
				if(getProtoVersion()==0){
					sendReqestNextFrame(1);//request next
				}
				try {
					fileOutputStream.flush();
		        } catch (IOException e) {
		            e.printStackTrace();
		            setError(104);
		            break; // failed write data
		        }	
			}else if(frame.getType() == 6){
				System.out.println("recv file finished");
				this.isPieceReadWriteFinish=true;
				
				try {					
					fileOutputStream.flush();
		        } catch (IOException e) {
		            e.printStackTrace();
		       
		        }
				break;
			}
		}
		try {
			fileOutputStream.flush();
	    } catch (IOException e) {
	        e.printStackTrace();	  
	    }
		

		
		// The running bit is still set only when no error or pause happened during the loop.
		if(isRunning()){
			if(isPieceReadWriteFinish()){
				
				System.out.println("send file finish frame");
				// The confirmation carries a seq one past that of the type 6 frame.
				sendFileRecvFinishFrame(frame.getSeq()+1);
				
				String md5;
				try {
					System.out.println("start get md5 ->"+System.currentTimeMillis());
					// Hashes the whole swap file and compares it, ignoring case, with the md5 the
					// server gave in exchangeInfo.
					md5 = MD5FileUtil.getFileMD5String(file);
					System.out.println("finish  md5 ->"+System.currentTimeMillis());
					if(fileOutputStream!=null){
						fileOutputStream.flush();
			        	fileOutputStream.close();
			        }
					System.out.println("local file md5 -> "+md5+" task md5 -> "+task.getFileMd5());
					if(md5.equalsIgnoreCase(task.getFileMd5())){//cmp md5
						
						//file transfer finish
						
						System.out.println("md5 cmp suc!");
						
						// On a match the swap file is renamed to the real path. If that name is
						// taken, "(n)" goes before the last dot, counting up from 0: "a.txt"
						// becomes "a(0).txt", then "a(1).txt"; a name with no dot becomes "a(0)".
						File newFile=new File(getLocalRealFilePath());
						//get a unuse file
						if(newFile.exists()){
							int index=0;
							while(true){
								String filePath=null;
								if(getLocalRealFilePath().lastIndexOf(".")>0){
									filePath=getLocalRealFilePath().substring(0, getLocalRealFilePath().lastIndexOf("."));
									filePath=filePath+"("+index+")";
									filePath=filePath+getLocalRealFilePath().substring(getLocalRealFilePath().lastIndexOf("."));
									
								}else{
									filePath=getLocalRealFilePath()+"("+index+")";
								}
								newFile=new File(filePath);
								if(!newFile.exists()){
									break;
								}
								index++;
							}
							
							
						}
							
							
						file.renameTo(newFile);
						
						
					}else{
						System.out.println("md5 cmp failed!");
						// On a mismatch the swap file is deleted and error 203 is recorded; the
						// error bit then ranks above the finished bit in getStatus.
						file.delete();
						setError(203);
					}
					
					setTransferFinished();
				} catch (IOException e) {
					e.printStackTrace();
				}		
		
				setTransferFinished();
			
			}else{
				System.out.println("transfer interrupt!");				
			}
			
		}		
		// Closes the socket and files whatever the outcome, and returns 0 when no error was
		// recorded.
		freeResource();	
		return getError();
	}
	
	public int upload(){
		System.out.println("start upload ");
		status |= 4;
		
		System.out.println("recv frame");
		// The peer must first ask for data with a type 2 frame; any other reply sets the error,
		// which keeps the send loop from running.
		Frame frame = recvFrame(); // get the request format 
		if(frame == null || frame.getType() != 2){
			setError(FileTransferTask.ERROR_NETWORK);
		}
		
		//send one piece of file to server 
		int readLen = 0;
		// 1014 bytes, so each chunk plus the 10-byte header fills buf exactly.
		byte[] body = new byte[1024-10];
		System.out.println("is running ->"+isRunning());
		// The label lets a read failure leave both loops at once.
		w:while(isRunning()){
			// Sends up to groupDataSize (100) frames before closing the group.
			for(int i=0;i<groupDataSize;i++){ // 100 frame per seq
				if(!isRunning()){
					break;
				}
				// send data
				sendSeq++;
				
				
				try {
					readLen = fileInputStream.read(body);
					// End of file marks the piece as read; the rest of the group is skipped.
					if(readLen == -1){ 
						System.out.println("file read finish!");
						this.isPieceReadWriteFinish=true;
						break;
					}				
					sendDataFrame(sendSeq, body, readLen);
					pieceReadWriteSize += readLen;
					pieceTransferSize += (readLen+10);
				} catch (IOException e) {
					setError(FileTransferTask.ERROR_FILE_READ);
					e.printStackTrace();
					break w;
				}
			}
			
			if(!isRunning()){
				System.out.println("something error or paused!");
				break;
			}
			
			
			// At end of file a type 6 frame follows. Newer protocol versions leave the loop there
			// and wait for the confirmation below; version 0 reads it inside the loop.
			if(isPieceReadWriteFinish()){
				// send finish frame and request recv edit md5 checker
				sendSeq++;
				
				System.out.println("send file finish frame! seq -> "+sendSeq);
				sendFileFinishFrame(sendSeq);
				
				if(getProtoVersion()!=0){
					break;
				}
			}else{
				sendFinshFrame(sendSeq); // send request next 	
			}
			
			
			// Under protocol 0 every group waits for a reply: type 2 continues, type 7 finishes,
			// and types 8 and 1 are errors.
			if(getProtoVersion()==0){
				frame = recvFrame(); // wait for request next support easily supended				
				if(frame == null){
					setError(FileTransferTask.ERROR_NETWORK);
					System.out.println("recv null frame");
					break;//nothing to send ,thus break 
				}else if(frame.getType() == 2){
					//contine send next 100 frame
				}else if(frame.getType()== 7){
					System.out.println("file recv finish!"+frame.getSeq());
					this.isPieceReadWriteFinish=true;
					setTransferFinished();
					break;
				}else if(frame.getType() == 8||frame.getType()==0x1){			
					setError(FileTransferTask.ERROR_NETWORK);
					break;
				}		
			}
		}		
		
		// Newer versions wait for a type 7 frame after the file ends. Example: a 2500-byte file
		// goes out as 1014, 1014 and 472 bytes with seq 2, 3 and 4, then a type 6 frame with seq
		// 5, then the wait.
		if (isRunning() && isPieceReadWriteFinish() && !isTransferFinished()) {
			frame = recvFrame(); // wait for the receiver to confirm the file				
			if(frame != null && frame.getType()==7){
				setTransferFinished();
			}else{
				setError(FileTransferTask.ERROR_NETWORK);
			}
		}else {
			System.out.println("file transfer error -> "+getError());
		}
	
		freeResource();
		
		return getError();
	}
	
	

	/*
	 * requests length bytes of the remote file starting at offset and
	 * collects the received data into byteBuffer, setting sessionSize
	 * */
	public void readDataToByteBuffer(long offset,long length){
		// Sets the running bit so the receive loop runs, then drops unread bytes so old frames are
		// not mixed into this range.
		status |= 4;
		try {
			while(in.available()>0){
				in.read();
			}
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		// Each range request starts at seq 1.
		sendRequestBySizeStart(1,offset,length);
		Frame frame = null;
		System.out.println("isRunning ->"+isRunning());
		System.out.println("recv start -> "+System.currentTimeMillis());
		sessionSize=0;
		while(isRunning()){ 
			frame = recvFrame();			
			if(frame == null) {
				System.out.println("recv frame is null!");				
				setError(FileTransferTask.ERROR_NETWORK);
				break;
			}		
			pieceTransferSize += 10; 
			// Data frames are appended to byteBuffer; type 3 and type 6 frames are ignored here.
			if(frame.getType() == 0){
				//write to byteBuffer
				if((sessionSize+frame.getLen())>(byteBuffer.length)){
					// Grows the buffer to sessionSize plus 101401 bytes and keeps the data already
					// held. Example: at sessionSize 102414, a 1014-byte frame would need 103428
					// bytes, so the new buffer holds 203815 bytes.
					byte[] newByteBuffer=new byte[sessionSize+1014*100+1];
					System.arraycopy(byteBuffer, 0, newByteBuffer, 0, byteBuffer.length);
					byteBuffer=null;
					byteBuffer=newByteBuffer;
				}
				System.arraycopy(frame.getBody(), 0, byteBuffer, sessionSize, frame.getLen());
				sessionSize+=frame.getLen();
				
				pieceTransferSize += frame.getLen();
				pieceReadWriteSize += frame.getLen(); // calculate read write 
				
				
							
			}else if(frame.getType() == 3){
				
			}else if(frame.getType() ==6){
				
			}else if(frame.getType()==13){
				  // Type 13 ends the range; the reply of type 14 uses the next send seq.
				  sendRecvBySizeFinish(++sendSeq);
				  break;
			}
			
			
		}
		System.out.println("recv end -> "+System.currentTimeMillis());
	}
	/*
	 * online play: read a range of the remote file into buff
	 * */
	

	public int playFileOnlineRead(byte[] buff,long offset,int length){
		// Reconnects when the socket is missing or closed, fetches the range, and copies at most
		// length bytes into buff. It returns the count copied, 0 when length is 0, and -1 when no
		// data arrived.
		int len=0;
		if(sock==null||sock.isConnected()==false||sock.isClosed()){
			System.out.println("error -> "+getError());
			freeResource();
			init();	
		}
		// The offset is counted from pieceReadWriteSize. Example: with pieceReadWriteSize 0,
		// offset 5000 asks the server for bytes from 5000.
		long offset_f=getPieceReadWriteSize()+offset; 
		int length_f=length;
		System.out.println("readWriteSize--"+getPieceReadWriteSize()+"----offset---"+offset+"--length--"+length_f);
			
		if(length_f==0){
			len=0;
		}else{
			
			readDataToByteBuffer(offset_f, length_f);
			
			if(sessionSize>0){
							
				// The server may send more than was asked for; only the first length bytes are
				// copied.
				if(sessionSize>length)
				len=length;
				else
				len=sessionSize;
				
				System.out.println("byteBuffer -> length"+byteBuffer.length+" buff length -> "+buff.length+" len -> "+len);
				System.arraycopy(byteBuffer, 0, buff, 0, len);
			}else{
				len=-1;				
			}
			
		}
	
		
		return len;
	
		
	}
public synchronized byte  playFileOnlineRead(){
		
		
		// Returns -1 as a byte on every call.
		return (byte)-1;
	}
	
	public void playFileOnlineClose(){
		// Only a type 4 piece has a ranged session to end before the resources are freed.
		if(getTask().getTransferType() ==4 ){
			sendReqestBySizeEnd(++sendSeq);
		}
		freeResource();
	}
	/**
	 * Logs the counters, then closes the socket before the streams; an IOException from one close
	 * skips the closes after it.
	 */
	public void freeResource(){
		try {
			System.out.println("network transfer size -> "+getPieceTransferSize());
			System.out.println("file read or write size -> "+getPieceReadWriteSize());
			System.out.println("file transfer error ->"+getError());
			if(sock!=null&&!sock.isClosed()){
				sock.close();
			}			
			if(in!=null){
				in.close();
			}
			if(out!=null){
				out.close();
			}
			if(fileInputStream != null){
				fileInputStream.close();
			}
			if(fileOutputStream != null){
				fileOutputStream.close();
			}			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads exactly len bytes and returns null when the peer closes the stream. A read timeout
	 * ends the read only when no bytes arrived since the last timeout. Example: pieceTransferSize
	 * 5000 and a first timeout at offset 0 give 5000 == 5000, so it returns null. At offset 300
	 * the baseline moves to 5300, and a second timeout still at 300 returns null.
	 */
	private byte[] readBytes(int len){
	    try {
	        byte[] buf = new byte[len];
	        int offset=0;
	        // pieceTransferSize does not change inside this loop, so progress shows up only
	        // through offset.
	        Long BfPieceTransferSize=this.getPieceTransferSize();
	        while(true){
	            try {
	                int readLen = in.read(buf, offset, len- offset);
	                if(readLen < 0){
	                	return null; // stream closed by the peer
	                }
	                offset += readLen;
	                if(offset == len){
	            
	                    return buf;
	                }
	            } catch (SocketTimeoutException e1) {
	            	e1.printStackTrace();
	            	System.out.println("start---"+offset+"---len--"+len+"ptsize---"+(this.getPieceTransferSize()+offset)+"--bfptsize--"+BfPieceTransferSize);
	            	if((this.getPieceTransferSize()+offset) == BfPieceTransferSize){ 
						System.out.println("4------retun null");
						return null;
					}
	            	BfPieceTransferSize=this.getPieceTransferSize()+offset; // a stall is a timeout with no byte since the last one
				}
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	        System.out.println("IOException");
	    }
	    return null;
	}
	

	
//-----------------------------getter and setter ----------------------------
	
	
	public Socket getSock() {
		return sock;
	}
	public void setSock(Socket sock) {
		this.sock = sock;
	}
	public byte getProtoVersion() {
		return protoVersion;
	}
	public void setProtoVersion(byte protoVersion) {
		this.protoVersion = protoVersion;
	}
	public int getTaskId() {
		return taskId;
	}
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}
	public int getPieceNum() {
		return pieceNum;
	}
	public void setPieceNum(int pieceNum) {
		this.pieceNum = pieceNum;
	}
	
	public int getNetworkProto() {
		return networkProto;
	}
	public void setNetworkProto(int networkProto) {
		this.networkProto = networkProto;
	}
	

	public boolean isRunning() {
		return ((status & 4) != 0);
	}
	public boolean isError(){
		return ((status & 0x80) != 0);
	}
	public boolean setRunningStatus(){
		status |= 4;
		return isRunning();
	}
	public boolean isConnectedToServer(){
		return ((status & 1) != 0);
	}
	public boolean setConnectedToServerStatus(){
		 status |= 1;
		 return true;
	}
	public boolean isExchangedInfo(){
		return ((status & 2) != 0);
	}
	public boolean setExchangeInfo(){
		 status |= 2;
		 return  isExchangedInfo();
	}
	
	public boolean isTransferFinished() {
		return ((status & 0x20) != 0);
	}

	public boolean setTransferFinished() {
		status |= 0x20;
		return isTransferFinished();
	}
	
	public boolean isPause(){
		return !isRunning();
	}
	/**
	 * Clears every bit, including the connected, exchanged and finished flags; transfer loops stop
	 * at their next check.
	 */
	public boolean pause() {
		this.status = 0;
		return isPause();
	}
	/**
	 * Reports the first matching state, checked in this order: error, finished, running,
	 * exchanged, connected, pause.
	 */
	public int getStatus() {
		int result=0;
		if(isError()){
			result=FileTransferTask.STATUS_ERROR;
		}else if(isTransferFinished()){
			result=FileTransferTask.STATUS_FINISHED;
		}else if(isRunning()){
			result=FileTransferTask.STATUS_RUNNING;
		}else if(isExchangedInfo()){
			result=FileTransferTask.STATUS_EXCHANGED;
		}else if(isConnectedToServer()){
			result=FileTransferTask.STATUS_CONNECTED;
		}else if(isPause()){
			result=FileTransferTask.STATUS_PAUSE;
		}
		
		return result;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	
	public int getError() {
		return error;
	}
	/**
	 * Clearing the status first drops the running bit, so any transfer loop ends at its next
	 * isRunning check.
	 */
	public void setError(int error) {
		pause();
		status |= 0x80;		
		this.error = error;
	}

	public long getPieceStartPostion() {
		return pieceStartPostion;
	}
	public void setPieceStartPostion(long pieceStartPostion) {
		this.pieceStartPostion = pieceStartPostion;
	}
	public long getPieceLength() {
		return pieceLength;
	}
	public void setPieceLength(long pieceLength) {
		this.pieceLength = pieceLength;
	}
	public long getPieceEndPostion() {
		return pieceEndPostion;
	}
	public void setPieceEndPostion(long pieceEndPostion) {
		this.pieceEndPostion = pieceEndPostion;
	}
	public long getPieceReadWriteSize() {
		return pieceReadWriteSize;
	}
	public void setPieceReadWriteSize(long pieceReadWriteSize) {
		this.pieceReadWriteSize = pieceReadWriteSize;
	}
	public long getPieceTransferSize() {
		return pieceTransferSize;
	}
	public void setPieceTransferSize(long pieceTransferSize) {
		this.pieceTransferSize = pieceTransferSize;
	}
	public boolean isPieceReadWriteFinish() {
		return isPieceReadWriteFinish;
	}
	public void setPieceReadWriteFinish(boolean isPieceReadWriteFinish) {
		this.isPieceReadWriteFinish = isPieceReadWriteFinish;
	}
	public int getGroupDataSize() {
		return groupDataSize;
	}
	public void setGroupDataSize(int groupDataSize) {
		this.groupDataSize = groupDataSize;
	}
	public long getSendSeq() {
		return sendSeq;
	}
	
	public void setSendSeq(int sendSeq) {
		this.sendSeq = sendSeq;
	}
	public long getRecvSeq() {
		return recvSeq;
	}
	public void setRecvSeq(long recvSeq) {
		this.recvSeq = recvSeq;
	}
	public FileTransferTask getTask() {
		return task;
	}
	public void setTask(FileTransferTask task) {
		this.task = task;
	}
	public String getFilePiecePath() {
		return filePiecePath;
	}
	public void setFilePiecePath(String filePiecePath) {
		this.filePiecePath = filePiecePath;
	}
	public String getServerIP() {
		return serverIP;
	}
	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}
	public int getServerPort() {
		return serverPort;
	}
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}




	
}
