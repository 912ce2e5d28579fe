/*
 * Tests the contacts export and restore while logged in through the cloud. One test logs in with
 * RemoteMode and puts one contact into a PhoneContacts provider registered for the contacts
 * authority. It exports the contact and reads the resulting xls from the stub disk with jxl, then
 * empties the contacts twice and restores them each time. Requests to router_file_action recorded
 * by CloudStub show that the file went through the cloud. @After removes the KI_Contact folder
 * from the shared disk.
 */
package com.gallatia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.gallatia.RemoteMode;
import com.gallatia.TestUtil;
import com.gallatia.stubs.CloudStub;
import com.gallatia.stubs.Stubs;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 29, remote side: logged in through the cloud, the contacts export reaches the router's disk
 * through the relays, and the restore brings them back.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactActivityRemoteTest {
	final File backup = new File(Stubs.DISK, "sda1/KI_Contact");

	@After
	public void clean() {
		delete(backup);
	}

	/**
	 * listFiles returns null for a file or a missing path, which ends the recursion. Each folder's
	 * content is removed before the folder itself.
	 */
	static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		f.delete();
	}

	@Test
	public void exportsTheContactsToTheRouterAndRestoresThemThroughTheRelays() throws Exception {
		MainActivity_ main = RemoteMode.login("13800000029");
		// Registers PhoneContacts for ContactsContract.AUTHORITY, so the resolver's contact calls
		// below and the screen's contact calls reach it.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		ContentResolver phone = TestUtil.app().getContentResolver();
		// An empty raw contact is inserted, and its id is parsed from the returned URI. The name
		// and number rows refer to it through RAW_CONTACT_ID.
		long id = ContentUris.parseId(phone.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues name = new ContentValues();
		name.put(Data.RAW_CONTACT_ID, id);
		name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		name.put(StructuredName.GIVEN_NAME, "Ann");
		name.put(StructuredName.FAMILY_NAME, "Lee");
		phone.insert(Data.CONTENT_URI, name);
		ContentValues number = new ContentValues();
		number.put(Data.RAW_CONTACT_ID, id);
		number.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		number.put(Phone.NUMBER, "13800000001");
		phone.insert(Data.CONTENT_URI, number);
		ContactActivity_ screen = ToolsTab.open(main, ContactActivity_.class, R.id.layout_yjbeifen, R.id.layout_contact_beifen);

		screen.findViewById(R.id.bt_contact_ex).performClick();
		TestUtil.waitFor("the export over", 30,
				() -> screen.getString(R.string.contact_beiover).equals(ShadowToast.getTextOfLatestToast()));
		File xls = new File(backup, Build.MANUFACTURER + "/contact.xls");
		// The toast may come before the file is on the router's disk, so this waits for the file
		// separately.
		TestUtil.waitFor("the xls on the router", 30, xls::isFile);
		Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
		// Two rows, with the one contact in row 1. Column 1 holds the given and family names
		// joined by a space, and column 2 holds the number.
		assertEquals(2, sheet.getRows());
		assertEquals("Ann Lee", sheet.getCell(1, 1).getContents());
		assertEquals("13800000001", sheet.getCell(2, 1).getContents());
		// At least one router file request went through the cloud stub.
		assertFalse(CloudStub.requests("router_file_action").isEmpty());

		// restored from the router at the first tap, and again at the next
		for (int restore = 0; restore < 2; restore++) {
			// A null selection deletes every raw contact, so the restore must bring back the
			// contact from the router's copy.
			phone.delete(RawContacts.CONTENT_URI, null, null);
			screen.findViewById(R.id.bt_contact_add).performClick();
			TestUtil.waitFor("the restore over", 30,
					() -> screen.getString(R.string.contact_restore_over).equals(ShadowToast.getTextOfLatestToast()));
			// The restored contact's display name is built from the given and family names.
			try (Cursor c = phone.query(Contacts.CONTENT_URI, null, null, null, null)) {
				assertTrue(c.moveToFirst());
				assertEquals("Ann Lee", c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME)));
			}
		}
	}
}
