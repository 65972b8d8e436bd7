/*
 * Represents one administrator account that signs up and logs in against the admins table and,
 * once logged in, manages customer and license records. Each operation opens its own DBConnection,
 * binds its arguments, reads any results and closes the connection in a finally block, and an SQL
 * failure prints a message and ends the process. validateLogin checks the password by hashing it
 * with PasswordEncryption and comparing the result with the stored hash. A match sets the allowed
 * flag, which every customer method checks first, so login must succeed on the same instance
 * before those methods do anything.
 */
package com.galtetor.dladmin;

import java.io.FileNotFoundException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Admin {
	/**
	 * Set only by a successful validateLogin and never cleared; while it is false, customer
	 * methods return null or false, or do nothing.
	 */
	private boolean allowed=false;

	private String username;
	private String password;
	private String fname;
	private String lname;
	private String mobNum;
	private String altMobNum;
	private String email;
	private String altEmail;
	private String schoolName;

	
	private Admin(AdminBuilder builder) {
		this.username=builder.usernameBuilder;
		this.password=builder.passwordBuilder;
		this.fname=builder.fnameBuilder;
		this.lname=builder.lnameBuilder;
		this.mobNum=builder.mobNumBuilder;
		this.altMobNum=builder.altMobNumBuilder;
		this.email=builder.emailBuilder;
		this.altEmail=builder.altEmailBuilder;
		this.schoolName=builder.schoolNameBuilder;
	}

	/**
	 * Collects account fields before construction. The constructor requires username and password,
	 * the other fields stay null unless set, and each setter returns the builder for chaining.
	 */
	public static class AdminBuilder{
		private String usernameBuilder;
		private String passwordBuilder;
		private String fnameBuilder;
		private String lnameBuilder;
		private String mobNumBuilder;
		private String altMobNumBuilder;
		private String emailBuilder;
		private String altEmailBuilder;
		private String schoolNameBuilder;

		
		public AdminBuilder(String usernameBuilder, String passwordBuilder) {
			this.usernameBuilder=usernameBuilder;
			this.passwordBuilder=passwordBuilder;
		}

		public AdminBuilder setUsernameBuilder(String usernameBuilder) {
			this.usernameBuilder = usernameBuilder;
			return this;
		}

		public AdminBuilder setPasswordBuilder(String passwordBuilder) {
			this.passwordBuilder = passwordBuilder;
			return this;
		}

		public AdminBuilder setFnameBuilder(String fnameBuilder) {
			this.fnameBuilder = fnameBuilder;
			return this;
		}

		public AdminBuilder setLnameBuilder(String lnameBuilder) {
			this.lnameBuilder = lnameBuilder;
			return this;
		}

		public AdminBuilder setMobNumBuilder(String mobNumBuilder) {
			this.mobNumBuilder = mobNumBuilder;
			return this;
		}

		public AdminBuilder setAltMobNumBuilder(String altMobNumBuilder) {
			this.altMobNumBuilder = altMobNumBuilder;
			return this;
		}

		public AdminBuilder setEmailBuilder(String emailBuilder) {
			this.emailBuilder = emailBuilder;
			return this;
		}

		public AdminBuilder setAltEmailBuilder(String altEmailBuilder) {
			this.altEmailBuilder = altEmailBuilder;
			return this;
		}

		public AdminBuilder setSchoolnameBuilder(String schoolNameBuilder) {
			this.schoolNameBuilder = schoolNameBuilder;
			return this;
		}
		
		public Admin build(){
			return new Admin(this);
		}
		
	}
	
	/**
	 * Stores a new account with a fresh random token and the hash derived from it. The eight
	 * strings fill placeholders 1 to 8 and the hash and token fill 9 and 10. It reaches true only
	 * when the call completes, because an SQL failure exits instead.
	 */
	public boolean signupUser(){
		DBConnection con=new DBConnection();		
		String sql="begin dlapp_add_admin(?,?,?,?,?,?,?,?,?,?); end;";
		byte[] token=PasswordEncryption.generateToken();
		byte[] pwdHash=PasswordEncryption.hashPassword(password, token);
		String[] stringArgs={fname,lname,mobNum,altMobNum,email,altEmail,username,schoolName};
		byte[][] byteArgs={pwdHash,token};
		try{
			con.executeSQL(sql, stringArgs,byteArgs);
		}catch(SQLException e){
			System.out.println("Admin cannot be added.");
			e.printStackTrace();
			System.exit(0);
		}finally{
			con.releaseResources();
		}		return true;
	}
	/**
	 * The count query yields a single row, so the loop reads it once; one or more matching
	 * usernames give true.
	 */
	private boolean isAdmin(){
		String sql="select count(admin_id) from admins where username = ?";
		String[] arg={username};
		DBConnection con= new DBConnection();
		int count=0;
		try{
			ResultSet r=con.executeSQL(sql,arg);
			while(r.next()){
				count=r.getInt(1);
			}
		}catch(SQLException e){
			System.out.println("Admin cannot be verified.");
			e.printStackTrace();
			System.exit(0);
		}finally{
			con.releaseResources();
		}
		return count>0;
	}

	public boolean validateLogin(){		
		if(isAdmin()){
			// Reached only after isAdmin found the username; index 0 is the stored hash and index
			// 1 the token.
			byte[][] dbPwdTokenHash=retrievePwdHash();
			byte[] dbPwd=dbPwdTokenHash[0];
			byte[] dbToken=dbPwdTokenHash[1];
			// Hashing the supplied password with the stored token reproduces the stored hash only
			// for the same password.
			byte[] computedPwd=PasswordEncryption.hashPassword(password, dbToken);				
			if(isEqual(dbPwd, computedPwd)) {
				allowed=true;
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}

	}
	/**
	 * Compares without returning early. The length difference seeds diff, and each byte pair over
	 * the shorter length ORs in its XOR, so any mismatch leaves diff nonzero. For example, lengths
	 * 64 and 63 give diff 127 before the loop, so the arrays never compare equal.
	 */
	private boolean isEqual(byte[] a, byte[] b){
		int diff=a.length^b.length;
		for(int i=0;i<a.length && i<b.length;i++){
			diff|=a[i]^b[i];
		}
		if(diff==0){
			return true;
		}else{
			return false;
		}
	}
	private byte[][] retrievePwdHash(){
		String sql="select pwd_hash,pwd_token from admins where username=?";
		String[] arg={username};
		DBConnection con= new DBConnection();
		try{

			ResultSet r=con.executeSQL(sql,arg);
			// Each slot starts as a one-byte array and is replaced by the row's columns; with no
			// row these placeholders are returned.
			byte[][] result=new byte[2][1];
			try{
				while(r.next()){
					result[0]=r.getBytes(1);
					result[1]=r.getBytes(2);
				}
				return result;
			}catch(SQLException e){
				e.printStackTrace();
				System.exit(0);
			}
			return result;
		}catch(SQLException e){
			System.out.println("Admin credentials cannot be retrieved.");
			e.printStackTrace();
			System.exit(0);

		}finally{
			con.releaseResources();
		}
		return null;
	}

	/**
	 * Shifts the current date and time by the given number of days, so 7 gives the same time one
	 * week ahead and negative values move backward.
	 */
	private static Date incrementTodate(int days){
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.DATE, days);		
		return cal.getTime();
	}

	/**
	 * Returns the 18 columns of the matching customers_view row as strings. Columns 1 to 14 are
	 * kept as read, and columns 15 to 18 are dates formatted yyyy-MM-dd, or null when missing.
	 * With no match every slot is null, and with several rows the last one wins.
	 */
	public String[] retrieveCustomerDetails(String licNum){
		if(allowed){
			DBConnection con=new DBConnection();

			String sql="select * from customers_view where lic_num=?";
			String[] arg={licNum};
			SimpleDateFormat fromFormat=new SimpleDateFormat("yyyy-MM-dd");
			String[] customer=new String[18];
			try{
				ResultSet r=con.executeSQL(sql, arg);
				while(r.next()){
					for(int i=0;i<14;i++){
						customer[i]=r.getString(i+1);
					}
					for(int i=14;i<18;i++){
						Date date=r.getDate(i+1);
						if(date!=null){
							customer[i]=fromFormat.format(date);							
						}else{
							customer[i]=null;
						}
					}
				}
				return customer;			
			}catch(SQLException e){
				System.out.println("Customer details cannot be fetched.");
				e.printStackTrace();
				System.exit(0);
			}finally{
				con.releaseResources();
			}
		}
		return null;			
	}

	/**
	 * File-type, missing-file and reject exceptions from importFile pass to the caller, and the
	 * finally block closes the connection even when they are thrown.
	 */
	public boolean importCustomers(String file) throws DBConnection.IncorrectFileType, FileNotFoundException, DBConnection.RejectFileExists{
		if(allowed){
			DBConnection con= new DBConnection();
			try{
				return con.importFile(file);
			}finally{
				con.releaseResources();
			}
		}
		return false;
	}
	
	public void renewCustomerLicense(String licNum,Date expiryDate){
		if(allowed){
			DBConnection con= new DBConnection();
			// Day, abbreviated month and four-digit year, matching the to_date mask in the
			// statement.
			SimpleDateFormat dateFormat=new SimpleDateFormat("dd-MMM-yyyy");
			String sql="update license set lic_exp_date=to_date(?,'dd-mon-yyyy') where lic_num=?";
			String[] arg={dateFormat.format(expiryDate),licNum};
			try{
				 con.executeSQL(sql, arg);
			}catch(SQLException e){
				System.out.println("Customer details cannot be fetched.");
				e.printStackTrace();
				System.exit(0);
			}finally{
				con.releaseResources();
			}
		}
		
	}

	/**
	 * Lists customers whose license expires between the start of today and a cutoff, excluding the
	 * cutoff. days is either ALL, which gives a far-future cutoff, or a whole number of days from
	 * now, and any other text throws NumberFormatException. For example, days 30 gives the date 30
	 * days ahead, formatted dd-MMM-yyyy for binding.
	 */
	public String[][] retrieveCustomers(String days){
		if(allowed){
			DBConnection con=new DBConnection();
			SimpleDateFormat dateFormat=new SimpleDateFormat("dd-MMM-yyyy");
			String lastDate=days.equals("ALL")?"31-Dec-9999":dateFormat.format(incrementTodate(Integer.parseInt(days)));

			String sql="select count(*) count from customers_view where lic_exp_date>=trunc(current_date) and lic_exp_date<?";
			String[] arg={lastDate};
			ArrayList<String[]> customers=new ArrayList<String[]>();
			try{

				ResultSet r=con.executeSQL(sql, arg);				
				// The count runs first so that no matching rows yields null rather than an empty
				// array.
				r.next();
				if(r.getInt("count")<=0){
					return null;
				}

				sql="select first_name||' '||last_name name,lic_num license,mob_num mobile,lic_exp_date expiry from customers_view where lic_exp_date>=trunc(current_date) and lic_exp_date<?";
				r=con.executeSQL(sql, arg);
				while(r.next()){
					String[] customer=new String[4];
					for(int i=0;i<=3;i++){
						customer[i]=r.getString(i+1);
					}
					// Replaces the expiry string the loop read with the same dd-MMM-yyyy format
					// used for the cutoff.
					customer[3]=dateFormat.format(r.getDate("expiry"));
					customers.add(customer);
				}
			}catch(SQLException e){
				System.out.println("Customer details cannot be fetched.");
				e.printStackTrace();
				System.exit(0);
			}finally{
				con.releaseResources();
			}
			// The list fills a new array of its own size; an empty list would instead return the
			// one-slot array holding null.
			return customers.toArray(new String[1][]);
		}
		return null;
	}

	public String[][] retrieveAllCustomers(){
		String[][] customers=null;
		if(allowed){
			customers=retrieveCustomers("ALL");
		}
		return customers;
	}

	public boolean isAdminUnique(String columnName,String columnValue){
		return isUnique("admins",columnName,columnValue);
	}
	public boolean isLinceseUnique(String columnName,String columnValue){
		return isUnique("license",columnName,columnValue);
	}
	public boolean isCustomerUnique(String columnName,String columnValue){
		return isUnique("customers",columnName,columnValue);
	}
	/**
	 * Reports whether no row of the table holds the value in the column, ignoring case because
	 * both sides are lowercased. The table and column names become part of the statement text
	 * while the value is bound, so columnName must name a column of that table. When not logged in
	 * it returns false, which reads the same as a taken value.
	 */
	private boolean isUnique(String tableName,String columnName,String columnValue){
		if(allowed){
			DBConnection con=new DBConnection();
			int count=1;
			String sql=new StringBuilder("select count(1) from ").append(tableName)
					.append(" where lower(").append(columnName).append(")=?").toString();
			String[] arg={columnValue.toLowerCase()};
			try{
				ResultSet r=con.executeSQL(sql, arg);
				r.next();
				count=r.getInt(1);
			}catch(SQLException e){
				System.out.println("DB might be down");
				e.printStackTrace();
				System.exit(0);
			}finally{
				con.releaseResources();
			}
			if(count==0){
				return true;
			}else{
				return false;
			}
		}
		return false;
	}

	public boolean addCustomer(String fname, String lname, String gname, String dob, String gender, String mob_num,
			String alt_mob_num, String lic_num, String lic_type,
			String lic_issue_dt, String lic_exp_dt, String lic_ren_dt,
			String perm_add1, String perm_add2, String perm_pin,
			String temp_add1, String temp_add2, String temp_pin) {
		if(allowed){
			DBConnection con= new DBConnection();
			String sql="begin add_customer(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);end;";
			// The procedure receives values in this array's order, not the method's parameter
			// order. Gender follows gname, the addresses come before the license fields and dob is
			// last, so positions must not be shuffled.
			String[] args={fname, lname, gname, gender, mob_num,
					alt_mob_num, perm_add1,perm_add2,perm_pin,
					temp_add1, temp_add2, temp_pin, lic_num, lic_type,
					lic_issue_dt, lic_exp_dt, lic_ren_dt, dob};
			try{
				con.executeSQL(sql, args);
			}catch(SQLException e){
				System.out.println("Customer cannot be added.");
				e.printStackTrace();
				System.exit(0);
			}finally{
				con.releaseResources();
			}
			return true;
		}
		return false;
	}

	public boolean updateCustomer(String fname, String lname, String gname,
			String dob, String gender, String mob_num, String alt_mob_num,
			String lic_num, String lic_type, String lic_issue_dt,
			String lic_exp_dt, String lic_ren_dt, String perm_add1,
			String perm_add2, String perm_pin, String temp_add1,
			String temp_add2, String temp_pin) {
		if(allowed){
			DBConnection con=new DBConnection();
			String sql="begin update_customer(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);end;";
			// Uses the same order as addCustomer, with lic_num at position 13.
			String[] args={fname, lname, gname, gender, mob_num,
					alt_mob_num, perm_add1,perm_add2,perm_pin,
					temp_add1, temp_add2, temp_pin, lic_num, lic_type,
					lic_issue_dt, lic_exp_dt, lic_ren_dt, dob};
			try {
				con.executeSQL(sql, args);
			} catch (SQLException e) {
				System.out.println("Customer cannot be updated.");
				e.printStackTrace();
				System.exit(0);
			}finally{
				con.releaseResources();
			}
			
			return true;
		}
		return false;
	}
	

}
