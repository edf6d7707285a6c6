/*
 * Sends each plain command over HTTP to the fixture server and checks the answers it gives in
 * trial mode; an unknown path gets an empty body.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.telsadex.lessonslearned.MainServer;

public class CommandsTest
{
	@Before
	public void setUp() throws Exception
	{
		ServerFixture.reset();
	}

	@Test
	public void commandsAnswerInTrialMode() throws Exception
	{
		assertEquals(MainServer.version, ServerFixture.request("/version"));
		assertEquals("5", ServerFixture.request("/profileslimit"));
		// Reload is expected to answer FAILED while the server stays in trial mode.
		assertEquals("FAILED", ServerFixture.request("/reload"));
		assertEquals("", ServerFixture.request("/no_such_command"));
		//last: a /status request may run the licence check that stops the pools
		assertEquals("TRIAL_VERSION", ServerFixture.request("/status"));
	}
}
