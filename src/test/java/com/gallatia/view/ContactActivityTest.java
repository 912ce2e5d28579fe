/*
 * Tests the contact backup screen against the router stub's disk and a contacts provider under
 * Robolectric. Contacts are seeded through the provider by add, the screen's export and restore
 * buttons are clicked, and results are checked both in the written xls and by reading the provider
 * back through contacts. Each test starts in router from a reset router stub with PhoneContacts
 * registered, and clean deletes the export folder afterwards. Contact lists and sheet rows are
 * sorted before comparing, so the order the provider or sheet returns them in does not matter.
 */
package com.gallatia.view;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.gallatia.TestUtil;
import com.gallatia.stubs.RouterStub;
import com.gallatia.stubs.Stubs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 29, LAN side: the phone's contacts go to an xls on the router's disk over SMB, and come back from it. */
@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {
	/** Where the export goes: KI_Contact/<maker> on the router's first disk. */
	final File backup = new File(new File(Stubs.DISK, "sda1"), "KI_Contact");
	/**
	 * The app's resolver, bound in router after the provider is registered; add writes through it
	 * and contacts reads through it.
	 */
	ContentResolver phone;

	@Before
	public void router() throws Exception {
		TestUtil.lan();
		RouterStub.reset();
		// Registers PhoneContacts under the contacts authority, so the ContactsContract URIs used
		// by add, contacts and the screen resolve to it.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		phone = TestUtil.app().getContentResolver();
	}

	@After
	public void clean() {
		// Deleting the export folder means restoreWithNoBackupOnTheRouterFails cannot find a
		// contact.xls left by another test.
		BackupScreens.delete(backup);
	}

	/** A contact as a phone's contacts app adds it: a raw contact, then its name, phone and email (if any) rows. */
	void add(String given, String family, String email, String... numbers) {
		// The raw contact's id is parsed from the URI the insert returns; every data row below is
		// tied to it through RAW_CONTACT_ID.
		long id = ContentUris.parseId(phone.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues name = new ContentValues();
		name.put(Data.RAW_CONTACT_ID, id);
		name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		name.put(StructuredName.GIVEN_NAME, given);
		name.put(StructuredName.FAMILY_NAME, family);
		phone.insert(Data.CONTENT_URI, name);
		// One mobile row per number, in the order given: three numbers make three phone rows.
		for (String number : numbers) {
			ContentValues row = new ContentValues();
			row.put(Data.RAW_CONTACT_ID, id);
			row.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			row.put(Phone.NUMBER, number);
			row.put(Phone.TYPE, Phone.TYPE_MOBILE);
			phone.insert(Data.CONTENT_URI, row);
		}
		// A null email adds no email row at all.
		if (email == null)
			return;
		ContentValues mail = new ContentValues();
		mail.put(Data.RAW_CONTACT_ID, id);
		mail.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
		mail.put(Email.ADDRESS, email);
		mail.put(Email.TYPE, Email.TYPE_HOME);
		phone.insert(Data.CONTENT_URI, mail);
	}

	/** The phone's contacts, each as "name: numbers; emails" (empty values left out). */
	List<String> contacts() {
		List<String> all = new ArrayList<String>();
		try (Cursor c = phone.query(Contacts.CONTENT_URI, null, null, null, null)) {
			while (c.moveToNext()) {
				// The contact id is the argument for the "=?" placeholders in both queries below.
				String[] id = { c.getString(c.getColumnIndex(Contacts._ID)) };
				StringBuilder s = new StringBuilder(c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME)) + ":");
				try (Cursor p = phone.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=?", id, null)) {
					// Empty numbers are skipped here, but emails below are appended even when
					// empty, so an empty email row shows as a trailing space after the semicolon.
					while (p.moveToNext())
						if (!p.getString(p.getColumnIndex(Phone.NUMBER)).equals(""))
							s.append(" ").append(p.getString(p.getColumnIndex(Phone.NUMBER)));
				}
				// The semicolon is written even with no phones or emails, e.g. "Cy Wu: 13600000001
				// 13600000002;" before any email.
				s.append(";");
				try (Cursor e = phone.query(Email.CONTENT_URI, null, Email.CONTACT_ID + "=?", id, null)) {
					while (e.moveToNext())
						s.append(" ").append(e.getString(e.getColumnIndex(Email.ADDRESS)));
				}
				all.add(s.toString());
			}
		}
		// Sorting makes the comparison independent of the provider's order.
		Collections.sort(all);
		return all;
	}

	@Test
	public void exportsContactsToTheRouterDiskAndRestoresThem() throws Exception {
		add("Ann", "Lee", "ann@example.com", "13800000001", "13900000002");
		add("Bo", "Chen", "bo@example.com", "13700000003");
		List<String> contacts = Arrays.asList("Ann Lee: 13800000001 13900000002; ann@example.com",
				"Bo Chen: 13700000003; bo@example.com");
		assertEquals(contacts, contacts());
		ContactActivity_ screen = ToolsTab.open(ContactActivity_.class, R.id.layout_yjbeifen, R.id.layout_contact_beifen);

		// exported twice on one screen: the sheet holds each contact once, with no blank rows
		for (int export = 0; export < 2; export++) {
			screen.findViewById(R.id.bt_contact_ex).performClick();
			TestUtil.waitFor("the export over", 30, () -> BackupScreens.toast(R.string.contact_beiover));
		}
		// The export file is per maker, backup/<Build.MANUFACTURER>/contact.xls; just its first
		// sheet is read.
		Sheet sheet = Workbook.getWorkbook(new File(backup, Build.MANUFACTURER + "/contact.xls")).getSheet(0);
		List<String> rows = new ArrayList<String>();
		for (int r = 1; r < sheet.getRows(); r++) {
			StringBuilder s = new StringBuilder();
			for (Cell cell : Arrays.copyOfRange(sheet.getRow(r), 1, sheet.getRow(r).length))
				s.append(cell.getContents()).append("|");
			rows.add(s.toString());
		}
		Collections.sort(rows);
		assertEquals(Arrays.asList("Ann Lee|13800000001|13900000002|ann@example.com|", "Bo Chen|13700000003||bo@example.com|"), rows);

		// a restore adds none that the phone has, and a later one brings back those deleted since
		for (int restore = 0; restore < 2; restore++) {
			screen.findViewById(R.id.bt_contact_add).performClick();
			TestUtil.waitFor("the restore over", 30, () -> BackupScreens.toast(R.string.contact_restore_over));
			// On the first pass the phone still holds both contacts, so this checks that the
			// restore adds no duplicates.
			assertEquals(contacts, contacts());
			// Deleting every raw contact empties the list, so the second pass restores into an
			// empty phone.
			phone.delete(RawContacts.CONTENT_URI, null, null);
			assertEquals(0, contacts().size());
		}
	}

	/** The sheet has two phone columns, then the email's: a third number is not brought back as an email. */
	@Test
	public void aThirdPhoneIsNotRestoredAsAnEmail() throws Exception {
		add("Cy", "Wu", null, "13600000001", "13600000002", "13600000003");
		ContactActivity_ screen = ToolsTab.open(ContactActivity_.class, R.id.layout_yjbeifen, R.id.layout_contact_beifen);
		screen.findViewById(R.id.bt_contact_ex).performClick();
		TestUtil.waitFor("the export over", 30, () -> BackupScreens.toast(R.string.contact_beiover));
		phone.delete(RawContacts.CONTENT_URI, null, null);

		screen.findViewById(R.id.bt_contact_add).performClick();
		TestUtil.waitFor("the restore over", 30, () -> BackupScreens.toast(R.string.contact_restore_over));
		// The trailing space is an email row with an empty address: the third number is dropped
		// and nothing is written where the email column is read.
		assertEquals(Arrays.asList("Cy Wu: 13600000001 13600000002; "), contacts());
	}

	@Test
	public void restoreWithNoBackupOnTheRouterFails() throws Exception {
		add("Ann", "Lee", "ann@example.com", "13800000001");
		ContactActivity_ screen = ToolsTab.open(ContactActivity_.class, R.id.layout_yjbeifen, R.id.layout_contact_beifen);
		// Baseline, so the count below is of toasts shown by this restore.
		int toasts = ShadowToast.shownToastCount();

		screen.findViewById(R.id.bt_contact_add).performClick();
		// No success toast comes, so the wait is on the restore button being enabled again.
		TestUtil.waitFor("the restore ended", 30, () -> screen.findViewById(R.id.bt_contact_add).isEnabled());
		assertEquals("还原通讯录失败，请重试", ShadowToast.getTextOfLatestToast());
		// "restoring", then the failure
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		// The failed restore leaves the phone's contact as it was.
		assertEquals(Arrays.asList("Ann Lee: 13800000001; ann@example.com"), contacts());
	}
}
