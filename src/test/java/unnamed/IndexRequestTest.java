/*
 * Checks that /index_request sets the event queue working, so a queued update of lesson 3 reaches
 * profile 1's search index.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class IndexRequestTest
{
	@Before
	public void setUp() throws Exception
	{
		ServerFixture.reset();
	}

	@Test
	public void indexRequestProcessesTheQueue() throws Exception
	{
		ServerFixture.lesson(3, 1, 0, "Valve check", "<p>Close the valve first.</p>");
		ServerFixture.queue("LESSON_UPDATE", 1, 3);
		assertEquals("OK", ServerFixture.request("/index_request"));
		// Wait for the queue to empty before looking the lesson up.
		ServerFixture.awaitEmptyQueue();
		assertEquals("Valve check", SearchIndex.findLesson("1", "3").label);
	}
}
