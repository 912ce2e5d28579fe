/*
 * Exports the device's contacts into an Excel sheet at the root of external storage, copies that
 * sheet to a shared or remote disk and records where it went, and can later bring the sheet back
 * and add its rows as new contacts. readContact builds the sheet and hands it to copyToSmb, which
 * writes the destination path into a small file in the app's private files directory. addContact
 * reads that path back through copyToLocal, fetches the sheet, and inserts each row through
 * addPerson. Before inserting, it loads the existing display names into listName so that names
 * already on the device are skipped.
 */
package com.gallatia.sdk.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.gallatia.remotefile2.FileTransferTask;
import com.gallatia.sdk.KIFileItem;
import com.gallatia.sdk.KILocalFileItem;
import com.gallatia.sdk.KIRemoteFileItem;
import com.gallatia.sdk.KISMBFileItem;
import com.gallatia.sdk.router.FileSystemService;
import com.gallatia.sdk.router.FileSystemServiceImpl;
import com.gallatia.sdk.router.KIServiceImpl;
import com.gallatia.sdk.router.RouterServiceImpl;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.json.JSONObject;

public class Contact {
	private String FILESPATH;
	String ess = Environment.getExternalStorageState();// 判断sdcard是否存在
	File esd = Environment.getExternalStorageDirectory();// 获取sd卡的路径
	String fn = "/contact.xls";
	/**
	 * Local export and import path: external storage root plus "/contact.xls". readContact writes
	 * it, copyToSmb uploads it, and addContact rebuilds the same path to read it.
	 */
	String fileName = esd+fn;
	/**
	 * Display names already on the device; loadContactNames fills it and addPerson checks against
	 * it, so it must be loaded before any insert.
	 */
	List<String> listName = new ArrayList<String>();
	private String ki_bakup_path_suffix="KI_Contact/";
	private String keepInfoPathName = "KI_Infor.txt";
	private String memFilePathRoot = Environment.getExternalStorageDirectory().getPath();// 文件路径
	/**
	 * Next sheet row to write; row 0 holds the header, so data starts at 1 and the final value is
	 * one more than the contacts written.
	 */
	int row = 1;
	/**
	 * Result of the last copyToLocal; only the remote download path updates it.
	 */
	int copyToLocal = 0;
	String keepPath = "";
	FileSystemService fileSystemService = new FileSystemServiceImpl();

	public String getKeepPath() {
		return keepPath;
	}

	public void setKeepPath(String keepPath) {
		this.keepPath = keepPath;
	}

	/**
	 * 查询本机所有联系人形成列表
	 * 
	 * @param context
	 */
	private void loadContactNames(Context context) {
		// Appends every DISPLAY_NAME row to listName without clearing it first; addContact clears
		// it before calling.
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(Contacts.CONTENT_URI, null, null, null, null);
		while (cursor.moveToNext()) {
			int nameFieldColumnIndex = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
			String contact = cursor.getString(nameFieldColumnIndex);
			listName.add(contact);
		}
		cursor.close();
	}
	/**
	 * 读取通讯录并上传至云端
	 * @param context
	 * @return row 
	 */
		public int readContact(Context context) {
			// A leftover sheet from an earlier run is deleted so the workbook is built from
			// scratch.
			KIFileItem ki_dat = new KILocalFileItem( fileName);
			if (ki_dat.exist()) {
				ki_dat.delete(ki_dat.getPath());
			}
			// Reset on each call because the field outlives calls; with 3 contacts the method
			// returns 4.
			row = 1;
			try {
				// 打开文件 
				WritableWorkbook book = Workbook.createWorkbook(new File(fileName));
				// 生成名为“联系人”的工作表，参数0表示这是第一页 为联系人01分页
				WritableSheet sheet = book.createSheet("联系人01", 0);
				Log.i("file", "sheet");
				ContentResolver resolver = context.getContentResolver();
				Log.i("file", "resolver");
				Uri uri = Contacts.CONTENT_URI;
				Log.i("file", "uri");
				Cursor cursor = resolver.query(uri, null, null, null, null);
				Log.i("file", "cursor");
				if (uri == null) {
					Log.i("file", "没有权限");
					return -1;
				}
				// 标题页第一行
				Label label1 = new Label(0, 0, "序号");
				Label label2 = new Label(1, 0, "姓名");
				Label label3 = new Label(2, 0, "电话1");
				Label label4 = new Label(3, 0, "电话2");
				Label label5 = new Label(4, 0, "邮箱");
				Log.i("file", "label5");

				// 将生成的单元格添加到工作表中
				sheet.addCell(label1);
				sheet.addCell(label2);
				sheet.addCell(label3);
				sheet.addCell(label4);
				sheet.addCell(label5);
				Log.i("file", "addCell");
				// 循环写入联系人信息
				while (cursor.moveToNext()) {
					// 写入第一列序号
					int columnIndex = cursor.getColumnIndex(Contacts._ID);
					// The contact _ID fills column 0 and is also the key for the phone and email
					// lookups below.
					String id = cursor.getString(columnIndex);
					Label id1 = new Label(0, row, id);
					sheet.addCell(id1);
					int columnIndex2 = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
					String name = cursor.getString(columnIndex2);
					Label name1 = new Label(1, row, name);
					sheet.addCell(name1);
					// 写入电话信息
					if (cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER) > 0) {
						// Phone numbers fill columns 2 and 3 (电话1, 电话2) in cursor order, one
						// column per number; column 4 is the email's.
						int i = 2;
						Cursor cursor2 = resolver.query(Phone.CONTENT_URI, null,
								Phone.CONTACT_ID + "=" + id, null, null);
						// The i < 4 bound keeps at most two numbers, so a third number never
						// spills into the email column.
						while (i < 4 && cursor2.moveToNext()) {
							int phoneColumn = cursor2.getColumnIndex(Phone.NUMBER);
							String phone = cursor2.getString(phoneColumn);
							Label phone1 = new Label(i, row, phone);
							sheet.addCell(phone1);
							i++;
						}
						cursor2.close();
					}
					// 写入邮箱信息
					Cursor cursor3 = resolver.query(Email.CONTENT_URI, null,
							Email.CONTACT_ID + "=" + id, null, null);
					// The contact's first address fills column 4 of the same row.
					if (cursor3.moveToNext()) {
						int mailColumn = cursor3.getColumnIndex(Email.DATA);
						String email = cursor3.getString(mailColumn);
						Label email1 = new Label(4, row, email);
						sheet.addCell(email1);
					}
					cursor3.close();
					row++;
				}
				cursor.close();
				// The workbook is only on disk after write and close; if an exception is caught
				// earlier, row keeps the count reached so far.
				book.write(); // 写入数据
				book.close(); // 关闭文件
				Log.i("file", "row==>" + row);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (RowsExceededException e) {
				e.printStackTrace();
			} catch (WriteException e) {
				e.printStackTrace();
			}
			// The sheet is uploaded only if it was created; copyToSmb blocks until the copy
			// finishes, so the local file can be deleted right after.
			if (ki_dat.exist()) {
				copyToSmb( context);
				ki_dat.delete(ki_dat.getPath());
			}
			return row;
		}
/**
 * 将通讯录检索到的联系人表格保存到KileX
 * @param context
 */
		private void copyToSmb(final Context context) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					String diskPath="";
					KIFileItem kiFileItem;
					if(!KIServiceImpl.isRemote)
					kiFileItem = new KISMBFileItem("smb://" + KIServiceImpl.getHost() + "/");
					else
						kiFileItem = new KIRemoteFileItem("/");	
					// Lists the top level of the share (SMB) or of the remote root, depending on
					// KIServiceImpl.isRemote.
					List<KIFileItem> fileList = kiFileItem.listFiles();
					String kiFile_Name;
					Log.i("info","list="+fileList.size() );
					boolean isValid = false;
					for (int i = 0; i < fileList.size(); i++) {
						kiFile_Name = fileList.get(i).getName();
						// The first entry whose name starts with "sd" is taken as the target disk;
						// if none matches, nothing is copied or recorded.
						if (kiFile_Name.startsWith("sd")) {
							diskPath = fileList.get(i).getPath();							
							isValid = true;
							break;
						}					
					}
					if (isValid) {
						// The target directory is that entry's folder plus "KI_Contact/" plus the
						// device manufacturer.
						String smbContactPath = diskPath + (diskPath.endsWith("/") ? "" : "/") + ki_bakup_path_suffix+Build.MANUFACTURER;
						if (!KIServiceImpl.isRemote) {
							fileSystemService.copy(fileName, smbContactPath);
						} else {
							if (smbContactPath != null) {
								// readContact deletes the exported file once this thread ends
								transfer(2, 3, fileName, smbContactPath);
							}
						}
						// The keep path is the destination folder; the file records that folder
						// plus "/contact.xls", which is the path copyToLocal later fetches.
						setKeepPath(smbContactPath);
						File keepInfoFile = new File(
								context.getFilesDir().getPath() + "/"
										+ keepInfoPathName);
						if (!keepInfoFile.exists()) {
							try {
								keepInfoFile.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						writeSDFile(smbContactPath + fn, keepInfoFile, context
								.getFilesDir().getPath()
								+ "/" + keepInfoPathName);

					}
				}

			});
			thread.start();
			try {
				// Joining makes the whole copy and path recording synchronous for the caller
				// despite running on another thread.
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
/**
 * Runs one transfer through the file relay, announced to the router with router_file_action, and
 * waits for its end: type 0 downloads srcPath into the folder destPath (action 2), type 2 uploads
 * srcPath into the folder destPath (action 3).
 */
		private FileTransferTask transfer(int type, int action, String srcPath, String destPath) {
			FileTransferTask fileTransferTask = new FileTransferTask(
					KIServiceImpl.getUserId(),
					KIServiceImpl.getSysId(),
					0,
					type,
					srcPath, destPath);
			System.out.println("srcPath -> " + srcPath
					+ "\r\n destPath -> " + destPath);
			JSONObject result = new RouterServiceImpl(
					KIServiceImpl.getUserId(),
					KIServiceImpl.getSysId(),
					KIServiceImpl.getSessionId())
					.router_file_action(2,
							KIServiceImpl.getR_session(),
							fileTransferTask.getSrcPath(),
							action,
							fileTransferTask.getFileName(),
							0);
			if (result != null)
				System.out.println("router_file_action -> "
						+ result);
			fileTransferTask.start();
			// Polls every 200 ms until the task thread ends; an interrupt stops the wait early and
			// returns the task, which may still be running.
			while (fileTransferTask.isAlive()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					break;
				}
			}
			return fileTransferTask;
		}
/**
 * 将附带已有云端通讯录信息的通讯录保存至本机
 * @param context
 * @return copyToLocal
 */
	private int copyToLocal(final Context context) {
		Thread ctlThrad = new Thread(new Runnable() {
			public void run() {
				// readSDFile returns an empty string when the file is missing or unreadable, which
				// lands in the no-backup branch below.
				String smbKeepContactPath = readSDFile(context.getFilesDir()
						.getPath()
						+ "/"
						+ keepInfoPathName);
				if (smbKeepContactPath.equals("")
						|| smbKeepContactPath == null) {
					Log.i("file", "云端备份已被删除");
				} else {
					KIFileItem kiFileItem;
					if (!KIServiceImpl.isRemote) {
						kiFileItem = new KISMBFileItem(smbKeepContactPath);
						if (kiFileItem.exist()) {
							// The SMB branch copies into the external storage root, where
							// addContact then looks for contact.xls.
							fileSystemService.copy(smbKeepContactPath, memFilePathRoot);
						}
					} else {
						// Only the remote branch sets the returned value, using the download's
						// progress. The SMB branch leaves the field as it was.
						copyToLocal = transfer(0, 2, smbKeepContactPath, memFilePathRoot).getProgress();
					}
				}
			}

		});
		ctlThrad.start();
		try {
			// The join makes the fetch complete before addContact checks whether the sheet exists.
			ctlThrad.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return copyToLocal;
	}
/**
 * 从本机保存的表格新增联系人
 * @param context
 * @return int
 */
	public int addContact(final Context context) {
		// Returns 0 once the sheet is found and processed, even if rows fail to insert, and -1
		// when no sheet is present after the fetch.
		int i = 0;
		listName.clear();
		// Existing names are loaded before the sheet is read so addPerson can skip duplicates.
		loadContactNames(context);
		copyToLocal(context);
		String fileName = Environment.getExternalStorageDirectory() + "/contact.xls";
		if (!new File(fileName).exists()) {
			i = -1;
		} else {
			try {
				Workbook readWb = Workbook.getWorkbook(new File(fileName));
				Sheet readSheet = readWb.getSheet(0);
				String name = "";
				String phone1 = "";
				String phone2 = "";
				String email = "";
				int rows = readSheet.getRows(); // 表格行数

				// Row 0 is the header, so reading starts at row 1.
				for (int j = 1; j < rows; j++) {
					// 逐行循环读取
					for (int k = 1; k < readSheet.getRow(j).length; k++) {
						if (k == 1)
							name = readSheet.getRow(j)[k].getContents();
						if (k == 2)
							phone1 = readSheet.getRow(j)[k].getContents();
						if (k == 3)
							phone2 = readSheet.getRow(j)[k].getContents();
						if (k == 4)
							email = readSheet.getRow(j)[k].getContents();
					}
					// The list always holds two entries, so addPerson inserts two phone rows even
					// when one or both are empty.
					List<String> phoneStrings = new ArrayList<String>();
					phoneStrings.add(phone1);
					phoneStrings.add(phone2);
					Linkman man = new Linkman(name, phoneStrings, email);
					phone1 = "";
					phone2 = "";
					email = "";
					addPerson(context, man);
				}
			} catch (BiffException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (new File(fileName).exists()) {
				// The imported sheet is removed after processing so a later call fetches a fresh
				// copy.
				new File(fileName).delete();
			}
		}
		return i;
	}
/**
 * 从本机保存的表格新增联系人方法
 * @param context
 * @param man
 */
	private void addPerson(Context context, Linkman man) {
		String name = man.getName();
		// Duplicates are matched on the exact full name string; a name that differs only in
		// spacing or case is added again.
		if (listName.contains(name)) {
			Log.i("file", "联系人已存在" + name);
		} else {

			ContentValues values = new ContentValues();
			ContentResolver resolver = context.getContentResolver();
			// Inserting an empty raw contact yields its id, which links every data row inserted
			// below.
			Uri uri = resolver.insert(RawContacts.CONTENT_URI, values);

			if (uri != null) {
				long contactId = ContentUris.parseId(uri);

				values.clear();
				values.put(StructuredName.RAW_CONTACT_ID, contactId);
				values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);

				String familyName = "";
				// Splits on single spaces: "Ann Lee" gives given name "Ann" and family name "Lee";
				// any third part is dropped.
				String[] temp = name.split(" ");
				String firstname = temp[0];
				if (temp.length > 1) {
					familyName = temp[1];
				}

				values.put(StructuredName.GIVEN_NAME, firstname);
				values.put(StructuredName.FAMILY_NAME, familyName);
				resolver.insert(Data.CONTENT_URI, values);

				List<String> _phones = man.getPhones();
				int k = 0;
				Log.i("file", "添加联系人" + name + _phones.toString());
				for (int j = 0; j < _phones.size(); j++) {
					values.clear();
					values.put(Phone.RAW_CONTACT_ID, contactId);
					values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
					values.put(Phone.NUMBER, _phones.get(j));
					// The first number is stored as mobile and every later one as home.
					if (k == 0) {
						values.put(Phone.TYPE, Phone.TYPE_MOBILE);
						k++;
					} else
						values.put(Phone.TYPE, Phone.TYPE_HOME);
					resolver.insert(Data.CONTENT_URI, values);
				}
				values.clear();
				values.put(Email.RAW_CONTACT_ID, contactId);
				values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
				// The email row is inserted even when the sheet's email cell was empty.
				values.put(Email.DATA, man.getEmail());
				values.put(Email.TYPE, Email.TYPE_HOME);
				resolver.insert(Data.CONTENT_URI, values);

			} else
				Log.i("file", "没有权限");
		}

	}
	/**
	 * 写txt文件
	 * 将路径信息写入sd卡
	 * @param text
	 * @param txt
	 * @param path
	 */
		private void writeSDFile(String text, File txt, String path) {

			try {
				// The text is written through a FileWriter on path; in copyToSmb, path and txt
				// name the same KI_Infor.txt file.
				FileWriter fw = new FileWriter(path);
				fw.write(text);

				FileOutputStream out = new FileOutputStream(txt);
				DataOutputStream oos = new DataOutputStream(out);
				oos.writeShort(2);
				oos.writeUTF("");
				System.out.println(oos);

				fw.flush();
				fw.close();
				System.out.println(fw);
			} catch (Exception e) {

			}

		}
		/**
		 * 读取KI_Infor.txt
		 * @param fileName
		 * @return res
		 */
		public String readSDFile(String fileName) {
			// Each byte is appended as one char, so only single-byte text comes back unchanged; a
			// missing file yields "".
			StringBuffer sb = new StringBuffer();
			File txt = new File(fileName);
			try {
				FileInputStream fis = new FileInputStream(txt);
				int c;
				while ((c = fis.read()) != -1) {
					sb.append((char) c);
				}
				fis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return sb.toString();

		}
	}
