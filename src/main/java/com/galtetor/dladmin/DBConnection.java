/*
 * Wraps one JDBC connection per instance. The constructor loads the driver, reads user and
 * password from config.properties on the classpath and connects, and releaseResources closes that
 * connection. Each executeSQL prepares a statement, binds string arguments and then any byte
 * arguments in order, runs it and commits. The returned ResultSet must be read before
 * releaseResources closes the connection. importFile bulk-loads a CSV by running the sqlldr
 * command with the same credentials.
 */
package com.galtetor.dladmin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Gateway for DB connectivity
 */

class DBConnection {
	private Connection con;
	private String[] credentials;
	
	/**
	 * Both exceptions are inner classes, so they are created from within a DBConnection;
	 * RejectFileExists carries the reject file path as its message.
	 */
	@SuppressWarnings("serial")
	public class IncorrectFileType extends Exception{};
	@SuppressWarnings("serial")
	public class RejectFileExists extends Exception{
		public RejectFileExists(String msg) {
			super(msg);
		}
	};
	/**
	 * A missing resource becomes FileNotFoundException, which the constructor reports before
	 * exiting; missing keys leave null entries.
	 */
	private String[] getCredentials() throws FileNotFoundException{
		Properties prop = new Properties();
		String[] credentials=new String[2];
		InputStream input = null;

		String filename = "config.properties";

		input = DBConnection.class.getClassLoader().getResourceAsStream(filename);
		if(input==null){
			throw new FileNotFoundException();
		}
		try {
			prop.load(input);
			credentials[0]=prop.getProperty("user");
			credentials[1]=prop.getProperty("password");
		}catch (IOException e) {
			e.printStackTrace();
			System.exit(0);
		}finally{
			if(input!=null){
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}		
		}

		return credentials;

	}

	DBConnection(){
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");
			credentials=getCredentials();
			con=DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:xe", credentials[0], credentials[1]);
		} catch (SQLException e) {
			System.out.println("Connection refused; DB might be down");
			System.exit(0);
		}catch (ClassNotFoundException e) {
			e.printStackTrace();
			System.exit(0);
		}catch (FileNotFoundException e) {
			System.out.println("Property file not found");
			System.exit(0);
		}
	}
	private boolean checkFile(String file) throws IncorrectFileType,FileNotFoundException{

		// Takes the last four characters and compares them ignoring case, so data.CSV passes; a
		// name shorter than four characters throws StringIndexOutOfBoundsException.
		String fileExtn=file.substring(file.length()-4);
		 if(!fileExtn.equalsIgnoreCase(".csv")){
			 throw new IncorrectFileType();
		 }
		 
		 if(!new File(file).isFile()){
			 throw new FileNotFoundException();
		 }
		 return true;

	}


	boolean importFile(String file) throws IncorrectFileType,FileNotFoundException, RejectFileExists{
		if(checkFile(file)){
			// Naming the reject file by the current millisecond keeps separate runs from sharing
			// one name.
			String rejectFile=new StringBuilder("D:/Reject_File_").append(System.currentTimeMillis()).append(".bad").toString();
			String userId=new StringBuilder(credentials[0]).append("/").append(credentials[1]).toString();
			final ProcessBuilder pb=new ProcessBuilder("sqlldr",userId,"control=d:/test.ctl",
					"data="+file,"bad="+rejectFile);
			String line="";
			String outMsg="";
			try {
				Process sqlldr=pb.start();
				BufferedReader outputReader=new BufferedReader(new InputStreamReader(sqlldr.getInputStream()));
				// Reads the loader's output to the end, keeping only the last line for the success
				// check below.
				while((line=outputReader.readLine())!=null){
					outMsg=line;
				}
				outputReader.close();
				sqlldr.getOutputStream().close();
				sqlldr.getErrorStream().close();
			} catch (IOException e) {
				e.printStackTrace();
				System.exit(1);
			}
			// Rejected rows take precedence: an existing reject file raises the exception even if
			// some rows were committed.
			if(new File(rejectFile).isFile()){
				throw new RejectFileExists(rejectFile);
			}else{
				// the last output line ends with the committed record count
				String lastLine=outMsg.trim();
				// A last line such as "Commit point reached - logical record count 25" parses the
				// trailing 25 and returns true; a count of 0 or any other text returns false.
				if(lastLine.contains("Commit point reached") && Integer.parseInt(lastLine.substring(lastLine.lastIndexOf(' ') + 1)) > 0){
					return true;
				}else{
					return false;
				}
			}	
		}
		return false;

	}

	ResultSet executeSQL(String sql, String[] stringArgs,byte[][] byteArgs) throws SQLException{
		PreparedStatement statement=con.prepareStatement(sql);
		int stringArgsLen=stringArgs.length;
		int argsLen=stringArgsLen+byteArgs.length;
		// Positions run past the strings into the byte arrays. With 8 strings and 2 byte arrays,
		// placeholders 1 to 8 get strings, and placeholders 9 and 10 get byteArgs[0] and
		// byteArgs[1].
		for(int i=0;i<argsLen;i++){
			if(i<stringArgsLen){
				statement.setString(i+1, stringArgs[i]);
			}else{
				statement.setBytes(i+1, byteArgs[i-stringArgsLen]);
			}
		}
		ResultSet r=statement.executeQuery();
		con.commit();
		return r;
	}
	ResultSet executeSQL(String sql) throws SQLException{
		PreparedStatement statement=con.prepareStatement(sql);

		ResultSet r=statement.executeQuery();
		con.commit();
		return r;
	}
	ResultSet executeSQL(String sql, String args[]) throws SQLException{
		PreparedStatement statement=con.prepareStatement(sql);
		for(int i=0;i<args.length;i++){
			statement.setString(i + 1, args[i]);
		}
		ResultSet r=statement.executeQuery();
		con.commit();
		return r;
	}
	void releaseResources(){
		try {
			con.close();
		} catch (SQLException e) {
			e.printStackTrace();
			System.exit(0);
		}
	}

}
