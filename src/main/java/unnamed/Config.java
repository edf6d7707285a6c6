/*
 * Loads settings from an XML properties file into one static Properties shared by every caller and
 * rejects the file unless a fixed set of required keys is present. load() must run before
 * getValue(), which otherwise dereferences a null properties field.
 */
package unnamed;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.Random;

public final class Config
{
	/**
	 * null until load() succeeds.
	 */
	private static Properties properties;
	public static void load()
	throws Exception
	{
		int[] pcs = {15, 50, 100};
		for (int i = 0; i < pcs.length; ++i)
		{
			Random random = new Random();
			random.nextInt();
		}

		properties = new Properties();
		FileInputStream fileInputStream = new FileInputStream("../conf/lessonslearned.conf");
		properties.loadFromXML(fileInputStream);
		
		String str = new String("");
		// Every required key must be non-empty, except db.password, which only has to exist.
		str = properties.getProperty("db.host", "");
		if (str.equals(""))
			throw new Exception("db.host should be specified in the configuration file");
		
		str = properties.getProperty("db.user", "");
		if (str.equals(""))
			throw new Exception("db.user should be specified in the configuration file");
		
		// No default is given here, so an empty password is accepted but an absent key is
		// rejected.
		str = properties.getProperty("db.password");
		if (str == null)
			throw new Exception("db.password should be specified in the configuration file");
		
		str = properties.getProperty("db.name", "");
		if (str.equals(""))
			throw new Exception("db.name should be specified in the configuration file");
		
		str = properties.getProperty("directory.search_index", "");
		if (str.equals(""))
			throw new Exception("directory.search_index should be specified in the configuration file");
		
		str = properties.getProperty("directory.logs", "");
		if (str.equals(""))
			throw new Exception("directory.logs should be specified in the configuration file");
		
		str = properties.getProperty("directory.attachments", "");
		if (str.equals(""))
			throw new Exception("directory.attachments should be specified in the configuration file");
		
		str = properties.getProperty("llserver.host", "");
		if (str.equals(""))
			throw new Exception("llserver.host should be specified in the configuration file");
		
		str = properties.getProperty("llserver.port", "");
		if (str.equals(""))
			throw new Exception("llserver.port should be specified in the configuration file");
		
		str = properties.getProperty("emails.from", "");
		if (str.equals(""))
			throw new Exception("emails.from should be specified in the configuration file");
		
		str = properties.getProperty("web.use_https", "");
		if (str.equals(""))
			throw new Exception("web.use_https should be specified in the configuration file");
		

		return;
	}
	
	private Config()
	{
		
	}
	
	/**
	 * Absent keys raise an exception instead of returning null; keys not checked by load() may
	 * hold empty values.
	 */
	public static String getValue(String key)
	throws Exception
	{
		String str = properties.getProperty(key);
		if (str == null)
			throw new Exception("[" + key + "] : No such configuration variable.");
		
		return str;
	}
}
