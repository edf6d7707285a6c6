package unnamed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** Holds one database connection. Can query the database and also write to it.
  * */
public final class DbConnection
{
	private Connection connection;
	
	public DbConnection()
	{
		connection = null;
	}
	
	public final void connect(String host
							, String dbName
							, String dbUsername
							, String dbPassword) throws Exception
	{
		try
		{
			String url = "jdbc:mysql://" + host + "/" + dbName;
			Class.forName("org.gjt.mm.mysql.Driver");
			
			connection = DriverManager.getConnection(url, dbUsername, dbPassword);
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	
	/** Executes a database command from the encapsulated SQL command string. */
	public final void execute(String command) throws Exception
	{
		try
		{
			if (connection == null)
				throw new Exception("Use connect() first to connect to the database.");
			
			PreparedStatement ps = connection.prepareStatement(command);
			ps.execute();
			ps.close();
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	
	/** Executes a database query command from the encapsulated SQL command string and
	  * returns a JDBC ResultSet. */
	public final ResultSet query(String command) throws Exception
	{
		try
		{
			if (connection == null)
				throw new Exception("Use connect() first to connect to the database.");
			
			PreparedStatement ps = connection.prepareStatement(command);
			return ps.executeQuery();
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	
	/**Closes the connection to the database.*/
	public final void close() throws Exception
	{
		if (connection != null)
		{
			connection.close();
		}
	}
}
