/*
 * Transfers one file to or from a TCP server, run as its own thread, using numbered frames sent in
 * windows of up to max_windows_size. The constructor checks the config and opens the local stream:
 * a ".swap" writer for downloads, or a reader placed at the resume offset for uploads. run() then
 * connects, repeats a login frame until the server answers, and exchanges JSON file details before
 * entering the download or upload loop. A download collects data frames by sequence number, asks
 * again for missing ones, and writes each complete window to the swap file; at the end it checks
 * the MD5 and renames the file. An upload reads a window of file chunks whenever the server asks,
 * and resends chunks the server reports lost.
 */
package com.gallatia.tcp.test;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import com.gallatia.remotefile2.FormatTransfer;
import com.gallatia.remotefile2.Frame;
import com.gallatia.remotefile2.MD5FileUtil;

/**
 * Callers build a config with generate_download_config or generate_upload_config, pass it to the
 * constructor and call start(). The whole transfer then runs on this thread.
 */
public class KIRemoteFileClient extends Thread{
	/**
	 * In a download this holds received data frames by sequence number until they are written. In
	 * an upload it holds the server's lost-frame requests until resend_lost_frame answers them.
	 */
	Map<Integer,Frame> recv_map = new HashMap<Integer,Frame>();
	/**
	 * In an upload this holds the current window of data frames so that lost ones can be resent.
	 * In a download ask_for_lost_frame reuses it to count the sequence numbers it has asked for.
	 */
	Map<Integer,Frame> send_map = new HashMap<Integer,Frame>();
	List<Long> timeoutMillisList = new ArrayList<Long>();
	/**
	 * Sequence number for the next outgoing data frame. It starts at 1 and grows by one for each
	 * chunk readFileToMap reads.
	 */
	int currentSendSeq = 1;
	/**
	 * Lowest sequence number not yet written to the swap file. Data frames below it are dropped as
	 * repeats.
	 */
	int currentRecvSeq = 1;
	int max_windows_size = 100;
	int current_windosw_size = 0;
	/**
	 * Starts as "not configured". The constructor and each transfer step overwrite it, and run()
	 * starts a transfer only when it reads CONFIG_OK.
	 */
	int status = KIFileProtoDefine.FILE_TRANSFER_NOT_CONFIG;
	/**
	 * Length of an existing swap file. It is used to check the resume offset and the free space.
	 */
	long localFileSize = 0;
	InputStream in=null;
	boolean isFileReadFinish = false;
    /**
     * Writer for the swap file. It appends when resuming and truncates when the start offset is 0.
     */
    BufferedOutputStream Buff ;
    int type = 0;
    String tmpPath = null;
    /**
     * Expected MD5 for finish(). It is taken from the config and replaced by the md5 in the
     * server's file-info reply.
     */
    String fileMd5 = "";
    String ip = "";
    int port = 0;
    private TcpClientSocket socket;
    
    private long timeoutMillis = 1000;
    /**
     * Guard for every receive loop. freeResource clears it, so each loop stops at its next check.
     */
    boolean socketIsNotClose = true;
    boolean isConnected = false;
    KIFileConfig config;

    /**
     * A null config leaves every field at its default, so status stays "not configured" and run()
     * does nothing. Checks go in order: IP, then port, then the type-specific file checks. For
     * example, port 70000 gives PORT_ERR and the file is never opened.
     */
    public KIRemoteFileClient(KIFileConfig config,int max_windows_size,String connectMsg)
    {
    	
    	 if(config != null)
    	 {
    		 this.config = config;
	    	 this.max_windows_size = max_windows_size;
	    	 this.connectMsg = connectMsg;
	    	 current_windosw_size = 0;
	    	 
	    	type = config.getType();
	    	
	    	
	    	// isIp also accepts "*" in place of any of the four parts.
	    	if(!isIp(config.getRemoteIp()))
	        {
	        	setStatus(KIFileProtoDefine.FILE_TRANSFER_IP_ERR);
	        }
	    	else if(config.getRemotePort()<=0||config.getRemotePort()>65535)
			{
	    		setStatus(KIFileProtoDefine.FILE_TRANSFER_PORT_ERR);	
			}
	        else
	        {	
	        	this.ip = config.getRemoteIp() ;
	            this.port = config.getRemotePort() ;
	            
	            setStatus(KIFileProtoDefine.FILE_TRANSFER_CONFIGING);
	        	// A type that is neither download nor upload skips both checks and still ends
	        	// CONFIG_OK.
	        	if(config.getType() == KIFileProtoDefine.FILE_TRANSFER_TYPE_DOWNLOAD)
		    		configDownloadFile(config);
		    	else
		    	if(config.getType() == KIFileProtoDefine.FILE_TRANSFER_TYPE_UPLOAD)
		    		configUploadFile(config);
		    	
		    	// Each configure step leaves CONFIGING in place when it succeeds, so any error it
		    	// set is kept here.
		    	if(status == KIFileProtoDefine.FILE_TRANSFER_CONFIGING)
		    		setStatus(KIFileProtoDefine.FILE_TRANSFER_CONFIG_OK);
		    	
		    	
	        }
    	 }
    }
    public KIRemoteFileClient(String ip,
    						int port,
    						String localFolderPath,
    						String localFileName,
    						String remoteFolderPath,
    						String remoteFileName)
    {
    	
       
    	
    }
    
    public void setStatus(int status)
    {
    	this.status = status;
    }
    public int getStatus()
    {
    	return this.status;
    }

    /**
     * Progress is transferSize*100/total in long arithmetic, truncated to an int. For example, 512
     * of 2048 bytes gives 25. A total of 0 gives 0, and any status other than running or finished
     * also gives 0.
     */
    public int getProgress()
    {
    	int progress = 0 ;
        if(status == KIFileProtoDefine.FILE_TRANSFER_STATUS_RUNNING)
        {
        	if(config.getRemoteTotalFileSize() > 0)
        	{
        		progress = (int)(config.getTransferSize()*100/config.getRemoteTotalFileSize());
        	}
        	
        	// A transfer count larger than the total would give more than 100; it is shown as 99.
        	if(progress>100)
        		progress=99;
        }
        else
        if(status==KIFileProtoDefine.FILE_TRANSFER_STATUS_FINISH)
        {
            progress = 100;
        }

        return progress;

    }
    
    
    public long getTotalSize()
    {
    	return config.getRemoteTotalFileSize();
    }
    
    public long getTransferSize()
    {
    	return config.getTransferSize();
    }

    

    /**
     * Returns the largest difference between neighbouring entries and empties the list. For
     * example, [100, 250, 300] has gaps of 150 and 50, so it returns 150; an empty or single-entry
     * list returns 0.
     */
    protected long calcTimeoutMillis(List<Long> timeoutList)
    {
        long timeoutMax = 0;
        long size = 1;
        long timeoutTmp = 0;
        // largest gap between consecutive timestamps
        while(size<timeoutList.size())
        {
            timeoutTmp = timeoutList.get((int)size)-timeoutList.get((int)size-1);
            size++;
            if(timeoutTmp>timeoutMax)
                timeoutMax= timeoutTmp;
        }
        timeoutList.clear();
        return timeoutMax;
    }
    
    /**
     * Body of the thread started by start(). It prints the status before and after the transfer.
     */
    public void run(){

    	
    	System.out.println("start\t-> "+status);
    	 if(status==KIFileProtoDefine.FILE_TRANSFER_CONFIG_OK) // a config error found by the constructor ends here
    		 startTransfer();
    	 System.out.println("status -> "+status);
    } 
    
    /**
     * Records the given status and stops all loops. It then flushes and closes the swap writer and
     * the upload reader, waits one second, and closes the socket. Calling it more than once
     * repeats these steps with the newer status.
     */
    public int freeResource(int status)
    {
  	   setStatus(status);
  	  
  	   // Cleared before anything else, so a loop that is still running sees the stop flag even if
  	   // closing a stream throws.
  	   socketIsNotClose = false;
  	   
  	   try {
  		   
  		  if(Buff != null)
  		  {
  			  Buff.flush();
  			  Buff.close();
  		  }
  		  
  		  if(in != null)
  			  in.close();
  		  
		  Thread.sleep(1000);
	  	} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
  	   
  		// Outside the try, so the socket is closed even when flushing or closing a file fails.
  		if(socket != null)
  			socket.close();

  	    return status;
    }
    
    /**
     * The swap file is renamed to the final path only when its MD5 matches the expected one,
     * ignoring case, and status becomes 13. On a mismatch the swap file is deleted and status is
     * 515; a missing or unreadable swap file gives -1.
     */
    public int finish()
    {
    	
    	// The swap writer must be flushed and closed before hashing, or buffered bytes would be
    	// missing from the MD5.
    	freeResource(status);
    		
  	   //计算MD5对照
  	   File tmpFile = new File(tmpPath);
  	   if(tmpFile.exists())
  	   {
  		   String md5;
  		try {
  			md5 = MD5FileUtil.getFileMD5String(tmpFile);
  			System.out.println("fileMd5--> "+md5+"\nfileMd5--> "+fileMd5+
  					" md5=="+md5.equalsIgnoreCase(fileMd5)+
  					"---localFilePath--"+config.getLocalFilePath())    ;
  			if(md5.equalsIgnoreCase(fileMd5))
  			{
  				System.out.println(tmpPath+" ----renameTo-- "+config.getLocalFilePath())    ;
  				tmpFile.renameTo(new File(config.getLocalFilePath()));
  				setStatus(KIFileProtoDefine.FILE_TRANSFER_STATUS_FINISH);
  			}
  			else
  			{
  				tmpFile.delete();
  				setStatus(KIFileProtoDefine.FILE_MD5_ERR);
  			}

  		} catch (IOException e) {
  			e.printStackTrace();
  			setStatus(KIFileProtoDefine.FILE_TRANSFER_ERR);
  		}
  	   }
  	   else 
  			{
  				setStatus(KIFileProtoDefine.FILE_TRANSFER_ERR);
  	       	  }
       return status;
    }

    
    /**
     * The swap file stays on disk. A later generate_download_config reads its length as the resume
     * offset.
     */
    public int pause()
    {   	
        freeResource(KIFileProtoDefine.FILE_TRANSFER_STATUS_PAUSE);
        return status;
    }

    /**
     * Runs the steps in order: connect, log in, exchange file info, then download or upload. Any
     * step can call freeResource, which ends the later loops early.
     */
    public void startTransfer()
    {
       
       
       try {
    	     //设置超时
    	     socket = new TcpClientSocket(ip, port); 
 			 // Each receive waits at most 3 s and then returns null. That timeout drives the
 			 // resend and give-up logic of the loops.
 			 socket.setSoTimeout(3000);
    	     
		} catch (Exception e1) {
			e1.printStackTrace();
			freeResource(KIFileProtoDefine.FILE_TRANSFER_ERR); // no server: the file streams are closed
		}
       // A failed connection ends the transfer here with FILE_TRANSFER_ERR.
       if(status==KIFileProtoDefine.FILE_TRANSFER_ERR)
       	return ;
       
       
       
     //发送登陆验证
       
       Frame loginFrame = new Frame(KIFileProtoDefine.VERSION_0,
       									KIFileProtoDefine.FRAME_EXCHANGE_REQ,
       									1,
       									(short) connectMsg.getBytes().length,
       									(byte)0,
       									(byte)0,
       									connectMsg.getBytes());
       
       long t1=System.currentTimeMillis();
       
       // The login frame is sent again on every pass, so a silent server gets it about every 3 s.
       // After 30 s re_connect_to_srv returns -1, and freeResource(522) ends the loop.
       while(!isConnected&&socketIsNotClose)
       {
    	   
    	   send_to_frame(loginFrame);
    	   Frame kifile =  msgRecevied();
    	   
    	   long t2=System.currentTimeMillis();
    	   long tt = t2 - t1;
    	   if(kifile == null)
    	   {
    		   //任务链接超过30秒 断开任务链接
    		   if(tt>30000)
    		   {
    			   if(re_connect_to_srv() == -1)
    			   {
    				   //直接退出
    					freeResource(522);
    		        }
    		   }
    		   
    		   // Without this check the loop would keep resending on a socket that has already
    		   // been shut down.
    		   if(socket.isClosed())
    			   return ;
    	   }
    	   else
    	   if(!isConnected&&kifile.getType()==KIFileProtoDefine.FRAME_EXCHANGE_RESP)//连接已确认
    	   {
    		   isConnected = true;
    	   }
       }
     
       
       //wait上一帧处理完
       try {
		Thread.sleep(500);
       } catch (InterruptedException e) {
		e.printStackTrace();
       }
      
        //交换文件信息
        exchangeFileInfo();
        
        
        if(this.type == KIFileProtoDefine.FILE_TRANSFER_TYPE_DOWNLOAD)//下载文件
        {
        	//wait上一帧处理完
            try {
    			Thread.sleep(5000);
    	    } catch (InterruptedException e) {
    			e.printStackTrace();
    	    }
        	startDownload();
        }
        else
        if(this.type == KIFileProtoDefine.FILE_TRANSFER_TYPE_UPLOAD)//上传文件
        {
        	startUpload();
        }
    }

    
    String connectMsg = "";
    /**
     * A download sends the remote path and its resume offset. An upload sends the target folder,
     * name, MD5 and size. The frame is resent until a FRAME_RECV_FILEINFO reply carries at least
     * one of size, md5 or ops. For example, {"size":2048,"ops":512} sets the total to 2048 and the
     * transfer count to 512.
     */
    private void exchangeFileInfo() 
    {
    	/*************
    	 * 消息主体
    	 ***************/
    	JSONObject bodyObj = new JSONObject();
    	try {
    		
    		if(config.getType()==KIFileProtoDefine.FILE_TRANSFER_TYPE_DOWNLOAD)
        	{
        		bodyObj.put("type", config.getType());
        		bodyObj.put("filePath", config.getRemoteFilePath());
        		bodyObj.put("ops", config.getLocalStartOps());
        		
        		// Bytes already in the swap file count toward progress from the start.
        		config.setTransferSize(config.getLocalStartOps());
        	}else
        	if(config.getType()==KIFileProtoDefine.FILE_TRANSFER_TYPE_UPLOAD)
        	{
        		bodyObj.put("type", config.getType());
        		bodyObj.put("path", config.getRemoteFolderPath());
        		bodyObj.put("name", config.getRemoteFileName());
        		bodyObj.put("md5", config.getLocalFileMd5());
        		bodyObj.put("size", config.getLocalTotalFileSize());
        	}
        	else return;

			byte[] body = bodyObj.toString().getBytes();
			
			System.out.println("bodylen-- "+body.length+" body -> "+bodyObj.toString());
			
			Frame fileInfoFrame = new Frame(KIFileProtoDefine.VERSION_0,
					KIFileProtoDefine.FRAME_REQEST_FILEINFO,
					1,
					(short) body.length,
					(byte)0,
					(byte)0,
					body);
			
			long t1 = System.currentTimeMillis();
			
			// Same give-up rule as the login loop: after 30 s of no valid reply, freeResource(522)
			// stops it.
			while(socketIsNotClose)
			{
				socket.send(fileInfoFrame.toBytes());
				Frame kifile =  msgRecevied();
				long t2 = System.currentTimeMillis();
					long tt = t2 - t1;
				
				if(kifile == null)
				{
				   if(tt>30000)//任务链接超过30秒 断开任务链接
				   {
					   if(re_connect_to_srv() == -1)
						{
							//直接退出
							freeResource(522);
					    }
				   }
				   // 断开 退出
				   if(socket.isClosed())
					   return ;
				}
				else
				{
				   System.out.println("type-> "+kifile.getType()+" len-> "+kifile.getLen()+
						   " body-> "+new String(kifile.getBody(),"gbk"));
					   
					if(kifile.getType()==KIFileProtoDefine.FRAME_RECV_FILEINFO)//文件信息应答
					{
						// The reply body is parsed as UTF-8 JSON. Each field is copied to both the
						// local and the remote side of the config.
						String jsonRpc = new String(kifile.getBody(), "utf-8");
						JSONObject jsonObj = new JSONObject(jsonRpc);
						
						// A reply with none of the three keys does not end the exchange; the
						// request is sent again.
						if( jsonObj.isNull("size")
							&&jsonObj.isNull("md5")
							&&jsonObj.isNull("ops")
						)
							continue;
						
						if(!jsonObj.isNull("size"))
						{
							config.setRemoteTotalFileSize(jsonObj.getLong("size"));
							config.setLocalTotalFileSize(jsonObj.getLong("size"));
						}
						
						if(!jsonObj.isNull("md5"))
						{
							config.setRemoteFileMd5(jsonObj.getString("md5"));
							config.setLocalFileMd5(jsonObj.getString("md5"));
							
							fileMd5 = config.getRemoteFileMd5();
						}
						
						if(!jsonObj.isNull("ops"))
						{
							config.setLocalStartOps(jsonObj.getLong("ops"));
							config.setRemoteStartOps(jsonObj.getLong("ops"));
							config.setTransferSize(jsonObj.getLong("ops"));
							
							 try {
									//skip已经传输的部分
								 in.skip(config.getRemoteStartOps());
								 
							  } catch (IOException e) {
									e.printStackTrace();
									setStatus(KIFileProtoDefine.UPLOAD_FILE_START_OPS_ERR);
							   }
						}
						
						System.out.println("type--"+kifile.getType()+" size "+config.getLocalTotalFileSize()+
								" md5 "+config.getLocalFileMd5()+" ops "+config.getLocalStartOps());
						
						//处理完成
						break;
					}
				}
			}
			
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}   
    }
    

	/**
	 * The download loop only sees frames after this first request for data.
	 */
	private void startDownload() 
	{
		setStatus(KIFileProtoDefine.FILE_TRANSFER_STATUS_RUNNING);
		ask_next_data();
	    messageRecvedDownload();
	}
	/**
	 * No request is sent here. The upload loop waits for the server's FRAME_REQUEST_NEXT.
	 */
	private void startUpload() 
	{
		setStatus(KIFileProtoDefine.FILE_TRANSFER_STATUS_RUNNING);
		messageRecvedUpload();
	}

    /**
     * The folder must exist, be a directory and be writable. Then the swap writer is opened: with
     * no swap file a new one is made; with an existing one, offset 0 truncates it, an offset equal
     * to its length appends, and any other offset is an error.
     */
    public void configDownloadFile(KIFileConfig config)
    {
    	
    	//create local file
       if(config.getLocalFilePath()==null)
       {
    	   setStatus(KIFileProtoDefine.FILE_NAME_IS_NULL);
    	   return ;
       }
       
    	tmpPath = config.getLocalFilePath()+".swap";
       //创建存储目录
       File folder = new File(config.getLocalFolderPath());
       //检测是不是存在
       if(!folder.exists())
       {
    	   setStatus(KIFileProtoDefine.DOWNLOAD_FOLDER_NOT_EXIST);
    	   return;
       }
       else //检测是不是文件夹
       if(!folder.isDirectory())
       {
    	   setStatus(KIFileProtoDefine.DOWNLOAD_FOLDER_PATH_IS_NOT_FOLDER);
    	   return;
       }
       else //检测是不是可写
       if(folder.canWrite()==false)
       {
    	   setStatus(KIFileProtoDefine.DOWNLOAD_FOLDER_CANNOT_WRITE);
    	   return;     
       }
	        
       File tmpFile = new File(tmpPath);

       try {
	    	   //检测文件是否存在
			   if(tmpFile.exists())
			   {
			    //检测文件是不是目录
				   if(tmpFile.isDirectory())
				   {
					   setStatus(KIFileProtoDefine.DOWNLOAD_FILE_PATH_IS_FOLDER);
					   return ;
				   }	
				   else
				   {
					   localFileSize  = tmpFile.length();
					   if(config.getLocalStartOps() == 0)//大小从0开始
					   {
						   localFileSize  = 0;
						   Buff = new BufferedOutputStream(new FileOutputStream(new File(tmpPath)));
					   }
					   else
					   if(config.getLocalStartOps() != localFileSize) //大小错误
			 	       {
			 		       	setStatus(KIFileProtoDefine.DOWNLOAD_FILE_START_OPS_ERR);
			 		       	return;
			 	       }
					   else
					   {
						   Buff = new BufferedOutputStream(new FileOutputStream(new File(tmpPath),true));
					   } 
				   }
				   
			   }
			   else
			   {localFileSize  = 0;
				   FileOutputStream outStream = new FileOutputStream(tmpFile);
				   Buff = new BufferedOutputStream(outStream);
			   }
			   
			 /*检测存储空间*/     	 
	    	 if(folder.getUsableSpace()<config.getRemoteTotalFileSize()-localFileSize)
	       	 {
	       		 setStatus(KIFileProtoDefine.DOWNLOAD_FOLDER_HAS_NO_SPACE);
	       		 return;
	       	 }
		 } catch (FileNotFoundException e) {
			 	e.printStackTrace();
			 	setStatus(KIFileProtoDefine.DOWNLOAD_FILE_NOT_FOUND);
		 }

       fileMd5 = config.getRemoteFileMd5();
    }
	
    /**
     * The file must exist, be a regular file, be readable, and have an offset between 0 and its
     * length. An offset equal to the length is accepted, so the first read hits end of file.
     */
    public void configUploadFile(KIFileConfig config)
    {
    	File file = new File(config.getLocalFilePath());

    	if(!file.exists())
		{
			setStatus(KIFileProtoDefine.UPLOAD_FILE_IS_NOT_EXIST);
			return;
		}
			else
		if(!file.isFile())
		{
			setStatus(KIFileProtoDefine.UPLOAD_FILE_IS_NOT_FILE);
			return;
		}	    
		else
		if(file.canRead()==false)
		{
			setStatus(KIFileProtoDefine.UPLOAD_FILE_CANNOT_READ);
			return;
		}
		else
		if(config.getRemoteStartOps()>file.length()||
				config.getRemoteStartOps()<0)
		{
			setStatus(KIFileProtoDefine.UPLOAD_FILE_START_OPS_ERR);
			return;
		}

		try {
			in=new FileInputStream(file); 
			 try {
					//skip已经传输的部分
					 in.skip(config.getRemoteStartOps());
			  } catch (IOException e) {
					e.printStackTrace();
					setStatus(KIFileProtoDefine.UPLOAD_FILE_START_OPS_ERR);
				}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
	  }

    
    private boolean isIp(String str)
    {
    	Pattern pattern = Pattern.compile(
        "^((\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5]|[*])\\.){3}(\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5]|[*])$"
       );
    	return pattern.matcher(str).matches();
    }
    
	/**
	 * Joins each folder and file name with exactly one slash added if missing. For example, "/tmp"
	 * and "test.log" give "/tmp/test.log". The resume offset is the swap file's length when it is
	 * a regular file, else 0, and the remote offset copies it.
	 */
	public static KIFileConfig generate_download_config(String ip,
														int port,
														String localFolderPath,
														String localFileName,
														String remoteFolderPath,
														String remoteFileName)
	{
		
		KIFileConfig config = new KIFileConfig();

		config.setType(KIFileProtoDefine.FILE_TRANSFER_TYPE_DOWNLOAD);//下载
		config.setRemoteIp(ip);
		config.setRemotePort(port);
		//local
		config.setLocalFolderPath(localFolderPath);
		config.setLocalFileName(localFileName);

		if(localFolderPath.endsWith("/"))
			config.setLocalFilePath(localFolderPath
				+localFileName);
		else
			config.setLocalFilePath(localFolderPath
						+"/"+localFileName);
		String tmpPath = config.getLocalFilePath()+".swap";
		//获取已经传递的文件大小
		File tmpFile = new File(tmpPath);
		if(tmpFile.exists()&&tmpFile.isFile())
			config.setLocalStartOps(tmpFile.length());
		else
			config.setLocalStartOps(0);
		
		//remote
		config.setRemoteFileName(remoteFileName);
		config.setRemoteFolderPath(remoteFolderPath);
		
		String remoteFilePath = remoteFolderPath;
		if(!remoteFolderPath.endsWith("/"))
			remoteFilePath = remoteFilePath +"/";
		remoteFilePath = remoteFilePath + remoteFileName;
		
		config.setRemoteFilePath(remoteFilePath);
		
		System.out.println(
				"download fileName-> "+config.getRemoteFileName()
				+"  folderPath-> "+config.getRemoteFolderPath()
				+"  filePath->"+config.getRemoteFilePath());
		
		config.setRemoteStartOps(config.getLocalStartOps());
		return config;
	}
	
	/**
	 * The remote folder and name come before the local ones here, the reverse of
	 * generate_download_config. Size and MD5 are filled only for an existing regular file. If
	 * hashing throws, the MD5 is left unset.
	 */
	public static KIFileConfig generate_upload_config(String ip,
			int port,
			String remoteFolderPath,
			String remoteFileName,
			String localFolderPath,
			String localFileName)
    {
		
		KIFileConfig config = new KIFileConfig();

		config.setType(KIFileProtoDefine.FILE_TRANSFER_TYPE_UPLOAD);//上传
		config.setRemoteIp(ip);
		config.setRemotePort(port);
		//local
		config.setLocalFolderPath(localFolderPath);
		config.setLocalFileName(localFileName);
		
		if(localFolderPath.endsWith("/"))
			config.setLocalFilePath(localFolderPath
				+localFileName);
		else
			config.setLocalFilePath(localFolderPath
						+"/"+localFileName);
		//获取本地文件大小和MD5
		File file = new File(config.getLocalFilePath());
		if(file.exists()&&file.isFile())
		{
			config.setLocalTotalFileSize(file.length());
			try {
				config.setLocalFileMd5(MD5FileUtil.getFileMD5String(file));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
			config.setLocalTotalFileSize(0);
		
		//remote
		config.setRemoteFileName(remoteFileName);
		config.setRemoteFolderPath(remoteFolderPath);
		
		String remoteFilePath = remoteFolderPath;
		if(!remoteFolderPath.endsWith("/"))
			remoteFilePath = remoteFilePath +"/";
		remoteFilePath = remoteFilePath + remoteFileName;
		
		config.setRemoteFilePath(remoteFilePath);
		
		System.out.println(
				"upload fileName-> "+config.getRemoteFileName()
				+"  folderPath-> "+config.getRemoteFolderPath()
				+"  filePath->"+config.getRemoteFilePath());
		
		// java.io.File.length() gives 0 for a missing file, so the remote total is 0 in that case.
		config.setRemoteTotalFileSize(file.length());
		config.setRemoteStartOps(config.getLocalStartOps());
		
		config.setRemoteFileMd5(config.getLocalFileMd5());
		
		return config;
    }
    
  //下载消息处理
    private void messageRecvedDownload()
    {
    	currentRecvSeq = 1;  
    	
    	boolean isLastFinish = false;
    	while(socketIsNotClose) 
        {

    		Frame kifile =  msgRecevied();
    		if(kifile==null)
	        {
	        	if(socket.isClosed())
	        	{
	        		if(re_connect_to_srv() == -1)
	        			freeResource(522); // the server closed the connection
	        	}
	        	else
	        	{
	        			
			        if(ask_for_lost_frame()==0)
			        {
			            //Recv over, write data to file
			            writeDataToFile();
			            recv_map.clear();  
			            current_windosw_size = 0;
			            ask_next_data();	
			            System.out.println("ask for next data");
			        }	 
	        	}
	        }
        	else
        	 if(kifile.getType()==KIFileProtoDefine.FRRAME_DATA)//数据帧
	         {
        		 
        		 
        		 // Repeats of frames that were already written are dropped, and duplicates in the
        		 // current window are ignored.
        		 if(kifile.getSeq()<currentRecvSeq)
        			 continue;
        		 
        		 if(!recv_map.containsKey(kifile.getSeq()))
        		 {
        			 
        			 recv_map.put(kifile.getSeq(),kifile);
        			 current_windosw_size++;
        		 
        			 isLastFinish = false;
        		 }
	         }
                /*
                 * notification for last window send over & last one frame   send over
                 */
        	 else
	         if(kifile.getType()==KIFileProtoDefine.FRAME_SEND_FINISH)
	         {
        		 
	        	 // isLastFinish stops a repeated send-finish from writing and requesting again. It
	        	 // is reset when a new data frame arrives.
	        	 if(!isLastFinish && ask_for_lost_frame()==0)
	 	         {
	 	            //Recv over, write data to file
	        		 writeDataToFile();
	 	            recv_map.clear();
	 	            current_windosw_size = 0;

	 	            ask_next_data();
	 	           System.out.println("ask for next data");
	 	            
	 	           isLastFinish = true;
	             }
		         
                
	         }
		     //文件发送完毕
		     else
		     if(kifile.getType()==KIFileProtoDefine.FRAME_FILE_SEND_FINISH)
		     {
 
		    	 // This frame's seq is one past the last data frame. For example, currentRecvSeq
		    	 // 201 and seq 250 give a window of 49 frames.
		    	 current_windosw_size = kifile.getSeq()-currentRecvSeq;
		 
		         // The explicit end keeps a short last window from asking for sequence numbers
		         // past the file's end.
		         if(ask_for_lost_frame(currentRecvSeq,kifile.getSeq())==0)
		         {
		            //Recv over, write data to file
		        	 writeDataToFile();
		 	         recv_map.clear();	
		 	        send_to_recv_finish();
		 	       finish();
		 	       System.out.println("send_to_recv_finish");
				   break;
		         }

		     }
    	
       }
    	  
    }
    
    /**
     * Returns -1 on every call, so every caller takes its freeResource branch.
     */
    private int re_connect_to_srv()
    {
    	return -1;
    }
    
  //上传消息处理
    private void messageRecvedUpload()
    {
    	 while(socketIsNotClose) 
         {
    		 
    		 Frame kifile =  msgRecevied();
    		 
        	if(kifile==null)
	        {
        		 if(socket.isClosed())
	        	{
	        		if(re_connect_to_srv() == -1)
	        			freeResource(522); // the server closed the connection
	        	}
	        	else
	        		send_to_send_finish();
	        }
        	else
        	if(kifile.getType()==KIFileProtoDefine.FRAME_REQUEST_NEXT)//准备数据传输
	        {
	        	//读取文件内容到map
	        	readFileToMap();
	        	send_send_map();
	        	
	        	
	 	       if(isFileReadFinish)
	 	    	  send_to_file_send_finish();
	 	       else
	 	    	  send_to_send_finish();
    		
	        }
	        else if(kifile.getType()==KIFileProtoDefine.FRAME_REQUEST_DATA)//丢帧请求
	        {
	        	
	        	//缓存ack的数据到map
	        	
	        	if(!recv_map.containsKey(kifile.getSeq()))
	        		recv_map.put(kifile.getSeq(),kifile);
	        	//将缺少的帧转发给服务器
	        	resend_lost_frame();
	        }
	        else if(kifile.getType()==KIFileProtoDefine.FRAME_FILE_RECV_FINISH)//接收完成
	        {
	        	try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        	freeResource(KIFileProtoDefine.FILE_TRANSFER_STATUS_FINISH);
	        	
	        	break;
	        }
         }
    }
    
    /**
     * Returns null on a timeout, a receive error, too short a buffer, or a header that fails the
     * checks below. The last two also call freeResource with DECODE_ERR.
     */
    public Frame msgRecevied()
    {
    	Frame kifile = null;
    	
 		byte buf[]= null;
 		try 
 		{
 			buf = socket.receive();
 		} catch(SocketTimeoutException s)
        {
        	System.out.println("recv timeout");      
        	return null;
        }catch (Exception e) {
			e.printStackTrace();
		}

 		if(buf == null)
 		{
 			return kifile;
 		}
 		
 		if(buf.length < 10)
 		{
 			handleMalformedFrame();
 			return null;
 		}
 		
 		// header: version(1) type(1) seq(4) len(2) encry(1) crc(1), then body
	    byte version = buf[0];
	    byte type = buf[1];
 			    
	    //分析得到帧序号
   
	    byte seq_b[] = new byte[4];
	    System.arraycopy(buf, 2, seq_b, 0, 4);
	    int seq = FormatTransfer.hBytesToInt(seq_b);
		    
	    byte len_b[] = new byte[2];
	    System.arraycopy(buf, 6, len_b, 0, 2);
	    short len = FormatTransfer.hBytesToShort(len_b);
		    
	    
	    byte encry = buf[8];
	    byte crc = buf[9];
	    byte body[] = null;
	    // A length of 0, or a buffer with no bytes after the header, leaves the body null. A
	    // length larger than the bytes present counts as malformed.
	    if(len>0&&buf.length>10)
	    {
	    	if(len > buf.length - 10)
	    	{
	    		handleMalformedFrame();
	    		return null;
	    	}
	    	body = new byte[len];
	    	System.arraycopy(buf, 10, body, 0, len);
	    }
	    
	    kifile = new Frame(version, type,seq,len,encry,crc,body);
	    
	  
	    
	    // A data frame is rejected if its length is negative or above FRAME_BODY_MAX_LENGTH, or if
	    // both its seq and length are 0. Any type outside 0 to 10 is also rejected. len is a
	    // signed short, so a length field above 32767 reads as negative.
	    if(   kifile.getType()<0||kifile.getType()>10
	    	|| (kifile.getType()==KIFileProtoDefine.FRRAME_DATA
	    	    &&(kifile.getLen()<0||kifile.getLen()>KIFileProtoDefine.FRAME_BODY_MAX_LENGTH))
	    	|| (kifile.getType()==KIFileProtoDefine.FRRAME_DATA
	    	    && kifile.getSeq()==0&&kifile.getLen()==0)) 
	    {
	    		System.out.println("--------解析异常-------");
	    	    if(re_connect_to_srv() == -1)
	    	    {
	    	    	//直接退出
	    		    freeResource(KIFileProtoDefine.FILE_TRANSFER_DECODE_ERR);
	    	    }
	    		    	  
	    	    kifile = null;
	    		    
	    }
		    
	    return kifile;
    }

    private void handleMalformedFrame()
    {
    	System.out.println("--------解析异常-------");
    	if(re_connect_to_srv() == -1)
    	{
    		//直接退出
    		freeResource(KIFileProtoDefine.FILE_TRANSFER_DECODE_ERR);
    	}
    }

    /**
     * After writing, currentRecvSeq is one past the last frame. For example, frames 1 to 250 give
     * currentRecvSeq 251, so this sends seq 252.
     */
    public void send_to_recv_finish()
    {
    	  Frame kifile = new Frame(KIFileProtoDefine.VERSION_0,
    			  							KIFileProtoDefine.FRAME_FILE_RECV_FINISH,
    			  							currentRecvSeq+1,
    			  							(short) 0,
    			  							(byte)0,
    			  							(byte)0,
    			  							null);
	      try {
				socket.send(kifile.toBytes());
		    } catch (IOException e) {
				e.printStackTrace();
		    }
		 
    }
    
    /**
     * After readFileToMap, currentSendSeq is one past the last data frame. The receiving side uses
     * it as the exclusive end for its final check.
     */
    public void send_to_file_send_finish()
    {
    	  Frame kifile = new Frame(KIFileProtoDefine.VERSION_0,
    			  KIFileProtoDefine.FRAME_FILE_SEND_FINISH,
    			  currentSendSeq,
    			  (short) 0,
    			  (byte)0,
    			  (byte)0,
    			  null);
	      try {
				socket.send(kifile.toBytes());
		    } catch (IOException e) {
				e.printStackTrace();
		    }
    }

    public void send_to_send_finish()
    {
    	send_to_frame(KIFileProtoDefine.FRAME_SEND_FINISH, currentSendSeq+1);
    }
    
    /**
     * Clears the last window, then reads up to max_windows_size chunks into new frames. Each frame
     * carries a full-size buffer but states the bytes read as its length. For example, with a
     * window of 100 and exactly 100 chunks, the first call returns 100 without setting the finish
     * flag; the next gets -1 at once, returns 0 and sets it.
     */
    public int readFileToMap()
    {
    	  byte[] body=new byte[KIFileProtoDefine.FRAME_BODY_MAX_LENGTH];
    	  int readLen = 0;
    	  send_map.clear();
    	  
          try {
    	      for(int i=0;i<max_windows_size;)
    	     {
    	    	 readLen = in.read(body);
    	    	 
    	    	 if(readLen==-1)
    	    		 break;
    	    	    Frame kifile =  new Frame(KIFileProtoDefine.VERSION_0,
    	    	   						  KIFileProtoDefine.FRRAME_DATA,
    	    	   						      currentSendSeq,
    	    	   						     (short) readLen,
    	    	   							(byte)0,
    	    	   							 (byte)0,
    	    	   							 body);

    	    		 send_map.put(currentSendSeq, kifile);
    	    		 // The transfer count grows as chunks are read, before the server confirms
    	    		 // them.
    	    		 config.setTransferSize(config.getTransferSize()+readLen);
    	   
    	    		 currentSendSeq++;
    	    		 i++;
    	    		
    	    		 // A fresh array is allocated for each frame, so no two stored frames share a
    	    		 // buffer.
    	    		 body=new byte[KIFileProtoDefine.FRAME_BODY_MAX_LENGTH];
    	      }
    	      
    	      if(readLen==-1)
    	    	  isFileReadFinish = true;
    	     
        } catch (IOException e) {
				e.printStackTrace();
		    }
          
    	  return send_map.size();
    }

    public void writeDataToFile()
    {
    	// Walks currentRecvSeq up to the stored count. For example, currentRecvSeq 101 with 100
    	// frames writes 101 to 200 and leaves 201.
    	int totalSize = currentRecvSeq+recv_map.size();
    	   try {
	    		while(currentRecvSeq < totalSize)
	    		{
	    			
	    			Frame kifile = recv_map.get(currentRecvSeq);
	    			// Only type 0 frames with a body and a positive length are written; any other
	    			// sequence number is passed over.
	    			if(kifile!=null&&kifile.getType()==0
	    					&&kifile.getLen()>0&&kifile.getBody()!=null)
	    			{
					    Buff.write(kifile.getBody());
					    config.setTransferSize(config.getTransferSize()+kifile.getLen());
	    			}
				   
				    currentRecvSeq++;		  		    
	    		}
	    		
	    		Buff.flush();
	         }
    	   catch (IOException e) {
				e.printStackTrace();
		    }
    }
 
    public void resend_lost_frame()
    {
    	// Each stored request is answered with the frame of its sequence number, then dropped.
    	for(Frame kifile : recv_map.values())
    	{
    		//lost frame

    		if(kifile != null && kifile.getType() == KIFileProtoDefine.FRAME_REQUEST_DATA)
       		{
				
       			// Answers come from send_map, which readFileToMap refills for each new window.
       			send_to_frame(send_map.get(kifile.getSeq()));

       		}
    	}
    	recv_map.clear();
    }
    
    /**
     * Sends in HashMap iteration order, which is not guaranteed to follow sequence order. The
     * receiver stores frames by seq, so order does not matter to it.
     */
    public void send_send_map()
    {
    	for (Map.Entry<Integer, Frame> entry : send_map.entrySet()) {
    	    try {
				socket.send(entry.getValue().toBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    
	    public void send_to_frame(Frame kifile)
	    {
	    	try {
				socket.send(kifile.toBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	
	    public void send_to_frame(byte type,int seq)
	    {
	    	  Frame kifile = new Frame(KIFileProtoDefine.VERSION_0,
	    			  type,
	    			  seq,
					  (short) 0,
					  (byte)0,
					  (byte)0,
					  null);
				try {
					socket.send(kifile.toBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
	    }

      //设置需要的index_id重传到服务器
    public int ask_for_lost_frame(int start,int end)
    { 
  	  // A single frame object is reused. Its seq is set to each missing number and sent at once,
  	  // and send_map counts how many were asked for. For example, start 1, end 101 and frames 37
  	  // and 58 absent send two requests and return 2. A result of 0 means the range is complete.
  	  Frame kifile = new Frame(KIFileProtoDefine.VERSION_0,
											  KIFileProtoDefine.FRAME_REQUEST_DATA,
											  currentSendSeq,
											  (short) 0,
											  (byte)0,
											  (byte)0,
											  null);
  	  
  	  send_map.clear();
      for(int i=start;i<end;i++)
      {
      		if(!recv_map.containsKey(i))
      		{
      			 kifile.setSeq(i);
      			 
      			 send_map.put(i,kifile);
      			 try {
    				socket.send(kifile.toBytes());
      			 } catch (IOException e) {
					e.printStackTrace();
              	 }
      			
      		}
      }
      
      	System.out.println("lost size :"+send_map.size()+
  			  					"start seq-> "+start+" end seq-> "+
  			  					end);
        return send_map.size();
    }

    public int ask_for_lost_frame()
    {

    	// Checks the full window from currentRecvSeq, max_windows_size numbers wide.
    	return ask_for_lost_frame(currentRecvSeq,currentRecvSeq + max_windows_size);

    }

    public void ask_next_data()
    {
    	// Always uses seq 1.
    	send_to_frame(KIFileProtoDefine.FRAME_REQUEST_NEXT, 1);
    }

    public void ask_current_data()
    {
    	send_to_frame(KIFileProtoDefine.FRAME_REQEST_CURRENT, currentRecvSeq);
    }

    
    public static void main(String args[]) {
    	String ip = args.length > 0 ? args[0] : "127.0.0.1"; // the relay's address, given on the command line
    	KIFileConfig uploadConfig = KIRemoteFileClient.generate_upload_config(ip, 
    			30333,
    			"/tmp/",
    			"test2.log",
    			"d://",
    			"java_test.log");

        KIRemoteFileClient.generate_download_config(
        	    		ip, 
        				30333,
        				"d://",
        				"java_test.log",
        				"/tmp/",
        				"test.log");

    	// Login body sent as the exchange frame during the login step.
    	JSONObject connectObj = new JSONObject();
    	try {
			connectObj.put("sysId","abcdefg");
			connectObj.put("userId","aaaaaaaaaa");
			connectObj.put("from",0);
			connectObj.put("taskId",0);
			
		} catch (JSONException e3) {
			e3.printStackTrace();
		}
   
        // Window of 100 frames per batch. start() runs run() on a new thread.
        KIRemoteFileClient client = new KIRemoteFileClient(uploadConfig,100,connectObj.toString());
        
        client.start();

    }
    
    
    
    
}
