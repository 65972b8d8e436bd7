/*
 * Exercises Admin's customer jobs against a live database, sharing one admin that logIn signs up
 * and logs in once before any test. The add and update helpers fill every customer field with
 * fixed values, leaving only the licence (and the expiry for add) to the caller. Each test builds
 * its own licence numbers from RUN plus a letter, so tests do not meet each other's rows whatever
 * order JUnit runs them in. Results are read back mostly through retrieveCustomerDetails, whose
 * array order the assertions index into.
 */
package com.galtetor.dladmin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each job through Admin against the database that stubs/start-db readies. Usernames and
 * licence numbers carry this run's own suffix, so a second run passes too.
 */
public class AdminTest {
	/**
	 * Milliseconds written in base 36 give a short suffix; for example, 35 becomes "z".
	 */
	private static final String RUN=Long.toString(System.currentTimeMillis(), 36);
	private static Admin admin;

	/**
	 * Tests that use the shared admin count on this having run, since an Admin that has not passed
	 * validateLogin gets false or null from customer operations.
	 */
	@BeforeClass
	public static void logIn() {
		admin=new Admin.AdminBuilder("admin"+RUN, "secret").build();
		admin.signupUser();
		admin.validateLogin();
	}

	/**
	 * Gives an ISO date such as yesterday for -1, the form addCustomer is given throughout.
	 */
	private static String day(int fromToday) {
		return LocalDate.now().plusDays(fromToday).toString();
	}

	/**
	 * The null argument reads back as index 16 of retrieveCustomerDetails.
	 */
	private static boolean add(Admin by, String lic, String expiry) {
		return by.addCustomer("Raj", "Kumar", "Ravi", "1990-05-01", "M", "9000000001", "9000000002", lic, "LMV",
				"2020-01-01", expiry, null, "1 Main St", "Town", "560001", "2 Side St", "City", "560002");
	}

	/**
	 * Changes the last name, phone, licence class, expiry and the field at index 16; the test at
	 * 144 checks exactly those indexes.
	 */
	private static boolean update(Admin by, String lic) {
		return by.updateCustomer("Raj", "Sharma", "Ravi", "1990-05-01", "M", "9111111111", "9000000002", lic, "HMV",
				"2020-01-01", "2032-02-03", "2022-01-01", "1 Main St", "Town", "560001", "2 Side St", "City", "560002");
	}

	/**
	 * Rows from retrieveCustomers and retrieveAllCustomers hold the licence at index 1, as the
	 * expected row {"Raj Kumar", lic, phone, expiry} shows.
	 */
	private static List<String> licences(String[][] customers) {
		return Arrays.stream(customers).map(c -> c[1]).collect(Collectors.toList());
	}

	@Test
	public void signedUpAdminLogsInWithItsOwnPasswordOnly() {
		assertTrue(new Admin.AdminBuilder("other"+RUN, "pw").setFnameBuilder("Ann").build().signupUser());
		assertTrue(new Admin.AdminBuilder("other"+RUN, "pw").build().validateLogin());
		assertFalse(new Admin.AdminBuilder("other"+RUN, "wrong").build().validateLogin());
		assertFalse(new Admin.AdminBuilder("nobody"+RUN, "pw").build().validateLogin());
	}

	@Test
	public void customerOperationsAnswerNothingBeforeLogin() throws Exception {
		// Same credentials as the shared admin, but validateLogin is never called on it.
		Admin stranger=new Admin.AdminBuilder("admin"+RUN, "secret").build();
		String lic="DL"+RUN+"N";
		assertFalse(add(stranger, lic, day(10)));
		assertFalse(update(stranger, lic));
		assertNull(stranger.retrieveCustomerDetails(lic));
		assertNull(stranger.retrieveCustomers("30"));
		assertNull(stranger.retrieveAllCustomers());
		assertFalse(stranger.isLinceseUnique("lic_num", lic));
		assertFalse(stranger.importCustomers("missing.csv"));
		// The logged-in admin confirms that the refused add left no row behind.
		assertTrue(admin.isLinceseUnique("lic_num", lic));
	}

	@Test
	public void takenValuesAreNotUniqueInAnyLetterCase() {
		String lic="DL"+RUN+"U";
		assertTrue(add(admin, lic, day(100)));
		// "ADMIN"+RUN clashes with the signed-up "admin"+RUN, so the check ignores letter case.
		assertFalse(admin.isAdminUnique("username", "ADMIN"+RUN));
		assertTrue(admin.isAdminUnique("username", "fresh"+RUN));
		assertFalse(admin.isLinceseUnique("lic_num", lic.toLowerCase()));
		assertTrue(admin.isLinceseUnique("lic_num", "fresh"+RUN));
		assertFalse(admin.isCustomerUnique("first_name", "RAJ"));
		assertTrue(admin.isCustomerUnique("first_name", "fresh"+RUN));
	}

	@Test
	public void addedCustomerIsRetrievedInViewOrder() {
		String lic="DL"+RUN+"A";
		assertTrue(add(admin, lic, "2031-02-03"));
		// Index 16 is null because add passed null there.
		assertArrayEquals(new String[]{"Raj", "Kumar", "Ravi", "M", "9000000001", "9000000002", "1 Main St", "Town", "560001",
				"2 Side St", "City", "560002", lic, "LMV", "2020-01-01", "2031-02-03", null, "1990-05-01"},
				admin.retrieveCustomerDetails(lic));
	}

	@Test
	public void updateChangesOnlyThatLicencesCustomer() {
		String lic="DL"+RUN+"B", other="DL"+RUN+"C";
		add(admin, lic, "2031-02-03");
		add(admin, other, "2031-02-03");
		assertTrue(update(admin, lic));
		String[] updated=admin.retrieveCustomerDetails(lic);
		assertEquals(Arrays.asList("Sharma", "9111111111", "HMV", "2032-02-03", "2022-01-01"),
				Arrays.asList(updated[1], updated[4], updated[13], updated[15], updated[16]));
		assertEquals("Kumar", admin.retrieveCustomerDetails(other)[1]);
	}

	@Test
	public void expiryListHoldsLicencesDueWithinTheDays() {
		String soon="DL"+RUN+"S", later="DL"+RUN+"L", expired="DL"+RUN+"E";
		add(admin, soon, day(10));
		add(admin, later, day(60));
		add(admin, expired, day(-1));
		String[][] due=admin.retrieveCustomers("30");
		// The expiry list shows dates as, for example, 05-Mar-2030, not in ISO form.
		String expiry=new SimpleDateFormat("dd-MMM-yyyy").format(java.sql.Date.valueOf(day(10)));
		assertTrue(Arrays.stream(due).anyMatch(c -> Arrays.equals(c, new String[]{"Raj Kumar", soon, "9000000001", expiry})));
		assertFalse(licences(due).contains(later));
		assertFalse(licences(due).contains(expired));
		// With zero days the result is null rather than an empty array.
		assertNull(admin.retrieveCustomers("0"));
		assertTrue(licences(admin.retrieveAllCustomers()).contains(later));
	}

	@Test
	public void renewalMovesTheExpiryDate() {
		String lic="DL"+RUN+"R";
		add(admin, lic, day(10));
		admin.renewCustomerLicense(lic, java.sql.Date.valueOf("2035-06-07"));
		assertEquals("2035-06-07", admin.retrieveCustomerDetails(lic)[15]);
	}

	/**
	 * Fields follow the retrieveCustomerDetails order; empty fields such as index 5 load as null.
	 */
	private static String row(String lic) {
		return "Raj,Kumar,Ravi,M,9000000001,,1 Main St,Town,560001,,,,"+lic+",LMV,2020-01-01,2031-01-01,,1990-05-01";
	}

	/**
	 * Returns the written path, suffixed by RUN, as the string importCustomers takes.
	 */
	private static String csv(String name, String... rows) throws Exception {
		return Files.write(Paths.get("target", name+RUN+".csv"), Arrays.asList(rows)).toString();
	}

	@Test
	public void importLoadsGoodLinesAndRejectsTheOthers() throws Exception {
		// Both letter cases are created so that d:/test.ctl resolves, as a relative directory
		// where no drive letter exists, before the copy.
		Files.createDirectories(Paths.get("d:"));
		Files.createDirectories(Paths.get("D:"));
		Files.copy(Paths.get("sql/test.ctl"), Paths.get("d:/test.ctl"), StandardCopyOption.REPLACE_EXISTING);
		String first="DL"+RUN+"I1", second="DL"+RUN+"I2", third="DL"+RUN+"I3";
		assertTrue(admin.importCustomers(csv("good", row(first), row(second))));
		assertEquals(second, admin.retrieveCustomerDetails(second)[12]);
		assertNull(admin.retrieveCustomerDetails(first)[5]);

		// The second line repeats a licence already loaded; the exception message is the path of a
		// file holding just that line.
		DBConnection.RejectFileExists rejected=assertThrows(DBConnection.RejectFileExists.class,
				() -> admin.importCustomers(csv("taken", row(third), row(first))));
		assertEquals(Arrays.asList(row(first)), Files.readAllLines(Path.of(rejected.getMessage())));
		// The good line before the rejected one is still loaded.
		assertEquals(third, admin.retrieveCustomerDetails(third)[12]);

		// The .txt name fails on type, the missing .csv on the file being absent.
		assertThrows(DBConnection.IncorrectFileType.class, () -> admin.importCustomers("target/customers.txt"));
		assertThrows(FileNotFoundException.class, () -> admin.importCustomers("target/missing"+RUN+".csv"));
	}
}
