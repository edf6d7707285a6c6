/*
 * Checks that processing a queued LABEL_ADD logs a user profile out by removing its sessions rows
 * once a trial limit is passed. This happens either when profile 1 gets one lesson too many or
 * when the event comes from profile 6.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class TrialLimitsTest
{
	private static final String SESSIONS = "SELECT COUNT(*) FROM sessions WHERE LOGIN_ID = ? AND LOGIN_TYPE = 'USER_PROFILE'";

	@Before
	public void setUp() throws Exception
	{
		ServerFixture.reset();
	}

	@Test
	public void profilePastTheItemLimitIsLoggedOut() throws Exception
	{
		ServerFixture.sql("INSERT INTO sessions (LOGIN_ID, LOGIN_TYPE) VALUES ('1', 'USER_PROFILE')");
		// Lesson 130 keeps profile 1's session, while adding 131 ends it.
		ServerFixture.lesson(130, 1, 0, "At the limit", "");
		ServerFixture.queue("LABEL_ADD", 1, 130);
		ServerFixture.process();
		assertEquals("1", ServerFixture.value(SESSIONS, "1"));

		ServerFixture.lesson(131, 1, 0, "Past the limit", "");
		ServerFixture.queue("LABEL_ADD", 1, 131);
		ServerFixture.process();
		assertEquals("0", ServerFixture.value(SESSIONS, "1"));
	}

	@Test
	public void profileAboveTheSeatCountIsLoggedOut() throws Exception
	{
		ServerFixture.sql("DROP TABLE IF EXISTS infobase_6");
		// Profile 6 gets its own table shaped like infobase_1, holding only the two root rows; the
		// finally block drops it so the next run can create it again.
		ServerFixture.sql("CREATE TABLE infobase_6 LIKE infobase_1");
		try
		{
			ServerFixture.sql("INSERT INTO infobase_6 SELECT * FROM infobase_1 WHERE ID <= 2");
			ServerFixture.sql("INSERT INTO sessions (LOGIN_ID, LOGIN_TYPE) VALUES ('6', 'USER_PROFILE')");
			ServerFixture.queue("LABEL_ADD", 6, null);
			ServerFixture.process();
			assertEquals("0", ServerFixture.value(SESSIONS, "6"));
		}
		finally
		{
			ServerFixture.sql("DROP TABLE infobase_6");
		}
	}
}
