/*
 * Stand-in for Oracle's thin JDBC driver: there is no Oracle XE server here, so each connection to
 * jdbc:oracle:thin:@HOST:PORT:SID is handed on to PostgreSQL's database SID on HOST at the port in
 * PGPORT (5432 when unset), through pgjdbc, so that dladmin's SQL runs unchanged.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver {
	private static final Pattern URL=Pattern.compile("jdbc:oracle:thin:@([^:]+):\\d+:(\\w+)");
	// An anonymous block around one procedure call, as in "begin NAME(?,?); end;".
	private static final Pattern BLOCK=Pattern.compile("\\s*begin\\s+(\\w+\\s*\\(.*\\))\\s*;\\s*end\\s*;\\s*",
			Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		Matcher m=URL.matcher(url);
		if(!m.matches()){
			return null;
		}
		String port=System.getenv().getOrDefault("PGPORT", "5432");
		Properties props=new Properties();
		props.putAll(info);
		// Strings reach date columns and comparisons as Oracle converts them.
		props.setProperty("stringtype", "unspecified");
		Connection con=new org.postgresql.Driver().connect("jdbc:postgresql://"+m.group(1)+":"+port+"/"+m.group(2), props);
		// DBConnection commits after every statement.
		con.setAutoCommit(false);
		return (Connection) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[]{Connection.class},
				(proxy, method, args) -> {
			if(method.getName().equals("prepareStatement") && args.length==1){
				Matcher block=BLOCK.matcher((String) args[0]);
				return wrap(con, con.prepareStatement(block.matches()?"call "+block.group(1):(String) args[0]));
			}
			return invoke(con, method, args);
		});
	}

	// executeQuery on a statement that returns no rows gives an empty result set, as Oracle's driver does.
	private static PreparedStatement wrap(Connection con, PreparedStatement statement) {
		return (PreparedStatement) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[]{PreparedStatement.class},
				(proxy, method, args) -> {
			if(method.getName().equals("executeQuery") && args==null){
				return statement.execute()?statement.getResultSet():con.createStatement().executeQuery("select where false");
			}
			return invoke(statement, method, args);
		});
	}

	private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	public boolean acceptsURL(String url) {
		return URL.matcher(url).matches();
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
