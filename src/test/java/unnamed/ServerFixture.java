package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.apache.log4j.BasicConfigurator;

/** Test fixture: joins the server's classes as MainServer.start() does, behind its licence
  * checks: accepted sockets go to RequestHandler on the worker pool, queue work to
  * ProcessEventTask on the serial pool. Runs against the database of conf/schema.sql. */
final class ServerFixture
{
	//the Unix class path that LicenseChecker.checkClasspath() accepts: the server stays in trial mode
	private static final String CLASS_PATH = "lib/conn-pool.jar:lib/log4j-1.2.13.jar:lib/Tidy.jar"
			+ ":lib/mm.mysql-2.0.4-bin.jar:lib/lucene-core-1.9.1.jar:lib/highlighter.jar";
	private static boolean started = false;

	private ServerFixture()
	{
	}

	/** Loads the configuration, starts accepting requests once, and empties the database's
	  * lessons, queue, sessions and the search index. */
	static synchronized void reset() throws Exception
	{
		if (!started)
		{
			System.setProperty("java.class.path", CLASS_PATH);
			BasicConfigurator.configure();
			Config.load();
			final ServerSocket serverSocket = new ServerSocket(Integer.parseInt(Config.getValue("llserver.port")));
			Thread acceptor = new Thread(() -> {
				while (true)
				{
					try
					{
						ThreadPools.getWorkerPool().execute(new RequestHandler(serverSocket.accept()));
					}
					catch (Exception e)
					{
						return;
					}
				}
			});
			acceptor.setDaemon(true);
			acceptor.start();
			started = true;
		}
		sql("DELETE FROM process_events_queue");
		sql("DELETE FROM infobase_1 WHERE ID > 2");
		sql("DELETE FROM sessions");
		SearchIndex.emptyIndexes();
	}

	private static Connection connect() throws Exception
	{
		return DriverManager.getConnection("jdbc:mysql://" + Config.getValue("db.host") + "/" + Config.getValue("db.name"),
				Config.getValue("db.user"), Config.getValue("db.password"));
	}

	private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws Exception
	{
		PreparedStatement ps = connection.prepareStatement(sql);
		for (int i = 0; i < params.length; ++i)
			ps.setObject(i + 1, params[i]);
		return ps;
	}

	static void sql(String sql, Object... params) throws Exception
	{
		try (Connection connection = connect(); PreparedStatement ps = prepare(connection, sql, params))
		{
			ps.execute();
		}
	}

	static String value(String sql, Object... params) throws Exception
	{
		try (Connection connection = connect(); PreparedStatement ps = prepare(connection, sql, params))
		{
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Puts a lesson of profile 1 in the database, the way the web application does. */
	static void lesson(int id, int parentId, int childCount, String label, String body) throws Exception
	{
		sql("INSERT INTO infobase_1 (ID, PID, C_C, LABEL, LESSON_BODY, CREATED_ON, LAST_UPDATE_ON) VALUES (?, ?, ?, ?, ?, NOW(), NOW())",
				id, parentId, childCount, label, body);
	}

	static void queue(String eventType, int profileId, Integer lessonId) throws Exception
	{
		sql("INSERT INTO process_events_queue (GUID, PROFILE_ID, LESSON_ID, EVENT_TYPE, ENTRY_DATE_TIME) VALUES (?, ?, ?, ?, NOW())",
				UUID.randomUUID().toString(), profileId, lessonId, eventType);
	}

	/** Starts queue work as the server does when it starts, and waits for the queue to empty. */
	static void process() throws Exception
	{
		ThreadPools.getSerialPool().execute(new ProcessEventTask());
		awaitEmptyQueue();
	}

	static void awaitEmptyQueue() throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (!"0".equals(value("SELECT COUNT(*) FROM process_events_queue")) || ThreadPools.getSerialPool().getActiveCount() > 0)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the event queue was not processed");
			Thread.sleep(100);
		}
	}

	/** Sends one HTTP request to the server and returns the body of its answer; times out
	  * when the licence check in RequestHandler has stopped the pools. */
	static String request(String path) throws Exception
	{
		try (Socket socket = new Socket(Config.getValue("llserver.host"), Integer.parseInt(Config.getValue("llserver.port"))))
		{
			socket.setSoTimeout(30000);
			OutputStream out = socket.getOutputStream();
			out.write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes("ASCII"));
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int r; (r = in.read(buffer)) != -1; )
				answer.write(buffer, 0, r);
			String text = answer.toString("UTF-8");
			int body = text.indexOf("\r\n\r\n");
			return body < 0 ? text : text.substring(body + 4);
		}
	}

	/** Searches profile 1's own lessons; retries the trial version's refusals. */
	static String search(String query) throws Exception
	{
		return search(query, "1");
	}

	/** Searches as profile 1 the lessons of the browsed profile; retries the trial version's refusals. */
	static String search(String query, String browsedProfileId) throws Exception
	{
		for (int i = 0; i < 20; ++i)
		{
			String answer = request("/search?q=" + query + "&p=1&s=1&uid=" + browsedProfileId);
			if (!answer.equals("TRIAL_VERSION"))
				return answer;
		}
		throw new AssertionError("every search answered TRIAL_VERSION");
	}

	/** The number of files this process holds open. */
	static int openFiles()
	{
		return new File("/proc/self/fd").list().length;
	}
}
