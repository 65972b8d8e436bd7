/*
 * A short example of an application's use of dladmin: signs up an admin and logs in, adds a customer,
 * lists the licences expiring in 30 days, renews that licence, prints its details and imports a CSV.
 * Arguments: USERNAME PASSWORD [FILE.csv]; the README shows how to run it.
 */
import java.time.LocalDate;
import java.util.Arrays;

import com.galtetor.dladmin.Admin;

public class Example {
	public static void main(String[] args) {
		// Needs USERNAME and PASSWORD; with fewer than two arguments this throws
		// ArrayIndexOutOfBoundsException before anything runs.
		Admin admin=new Admin.AdminBuilder(args[0], args[1]).setFnameBuilder("Asha").setLnameBuilder("Rao").build();
		System.out.println("signupUser: "+admin.signupUser());
		System.out.println("validateLogin: "+admin.validateLogin());

		// One licence per username, e.g. DL-asha for USERNAME asha.
		String lic="DL-"+args[0];
		// An expiry 20 days from today falls inside the 30-day window asked for below, so this
		// licence shows in that list.
		System.out.println("addCustomer: "+admin.addCustomer("Vikram", "Singh", "Ajit Singh", "1985-04-12", "M",
				"9876543210", null, lic, "LMV", "2016-01-01", LocalDate.now().plusDays(20).toString(), null,
				"12 MG Road", "Pune", "411001", null, null, null));
		System.out.println("retrieveCustomers(\"30\"): "+Arrays.deepToString(admin.retrieveCustomers("30")));

		admin.renewCustomerLicense(lic, java.sql.Date.valueOf(LocalDate.now().plusYears(10)));
		System.out.println("renewCustomerLicense: done");
		System.out.println("retrieveCustomerDetails: "+Arrays.toString(admin.retrieveCustomerDetails(lic)));

		if(args.length>2){
			try {
				System.out.println("importCustomers: "+admin.importCustomers(args[2]));
			} catch (Exception e) {
				System.out.println("importCustomers: "+e);
			}
		}
	}
}
