/*
 * Queues each kind of processing event and runs the queue until it empties, then checks the search
 * index, the ROOTN column or the log. Rows 1 and 2 of infobase_1, which reset keeps, act as roots:
 * lessons under 1 come out pub with ROOTN 1, and lessons under 2 come out pri with ROOTN 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Before;
import org.junit.Test;

public class QueueEventsTest
{
	/**
	 * The whole answer when nothing matches: a zero total, page 1 and CRLF line ends.
	 */
	private static final String NO_RESULTS = "total:0\r\npage:1\r\n";

	@Before
	public void setUp() throws Exception
	{
		ServerFixture.reset();
	}

	/**
	 * Inserts the lesson, queues its LESSON_UPDATE and returns only once the queue is empty, so
	 * the lesson is already indexed.
	 */
	private static void indexLesson(int id, int parentId, int childCount, String label) throws Exception
	{
		ServerFixture.lesson(id, parentId, childCount, label, "<p>" + label + "</p>");
		ServerFixture.queue("LESSON_UPDATE", 1, id);
		ServerFixture.process();
	}

	@Test
	public void movedLessonAndDescendantsBecomePrivate() throws Exception
	{
		indexLesson(3, 1, 1, "Parent lesson");
		indexLesson(4, 3, 0, "Child lesson");
		assertEquals("pub", SearchIndex.findLesson("1", "4").scope);

		// The queue row carries only the profile and the lesson, so the database must already show
		// parent 2 when LESSON_MOVED runs.
		ServerFixture.sql("UPDATE infobase_1 SET PID = 2 WHERE ID = 3");
		ServerFixture.queue("LESSON_MOVED", 1, 3);
		ServerFixture.process();

		// Child 4 was never queued, yet it must follow its parent to pri and ROOTN 2.
		for (String id : new String[] {"3", "4"})
		{
			assertEquals("pri", SearchIndex.findLesson("1", id).scope);
			assertEquals("2", ServerFixture.value("SELECT ROOTN FROM infobase_1 WHERE ID = ?", id));
		}
	}

	@Test
	public void deletedLessonLeavesTheResults() throws Exception
	{
		indexLesson(3, 1, 0, "Crane inspection");
		ServerFixture.queue("LESSON_DELETE", 1, 3);
		ServerFixture.process();
		assertEquals(NO_RESULTS, ServerFixture.search("crane"));
	}

	@Test
	public void rebuildProfileIndexesIndexesBothTrees() throws Exception
	{
		ServerFixture.lesson(3, 1, 1, "Public parent", "<p>public</p>");
		ServerFixture.lesson(4, 3, 0, "Public child", "<p>public</p>");
		ServerFixture.lesson(5, 2, 0, "Private lesson", "<p>private</p>");
		ServerFixture.queue("REBUILD_PROFILE_INDEXES", 1, null);
		ServerFixture.process();

		assertEquals("pub", SearchIndex.findLesson("1", "4").scope);
		assertEquals("pri", SearchIndex.findLesson("1", "5").scope);
		assertEquals("1", ServerFixture.value("SELECT ROOTN FROM infobase_1 WHERE ID = 4"));
		assertEquals("2", ServerFixture.value("SELECT ROOTN FROM infobase_1 WHERE ID = 5"));
	}

	@Test
	public void rebuildAllIndexesDropsStaleLessons() throws Exception
	{
		indexLesson(3, 1, 0, "Forklift training");
		// Deleting the row without an event leaves lesson 3 stale in the index until the rebuild.
		ServerFixture.sql("DELETE FROM infobase_1 WHERE ID = 3");
		ServerFixture.lesson(4, 1, 0, "Ladder safety", "<p>Ladder safety</p>");
		ServerFixture.queue("REBUILD_ALL_INDEXES", 0, null);
		ServerFixture.process();

		assertEquals(NO_RESULTS, ServerFixture.search("forklift"));
		assertTrue(ServerFixture.search("ladder").startsWith("total:1\r\npage:1\r\n1#4:Ladder safety"));
	}

	@Test
	public void deleteProfileIndexesEmptiesTheProfile() throws Exception
	{
		indexLesson(3, 1, 0, "Scaffold checks");
		ServerFixture.queue("DELETE_PROFILE_INDEXES", 1, null);
		ServerFixture.process();
		assertEquals(NO_RESULTS, ServerFixture.search("scaffold"));
	}

	@Test
	public void unknownEventIsLoggedAndRemoved() throws Exception
	{
		StringWriter log = new StringWriter();
		// Captures the root logger's output for the check below; the finally block detaches the
		// appender so later tests do not write into it.
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getRootLogger().addAppender(appender);
		try
		{
			ServerFixture.queue("NO_SUCH_EVENT", 1, null);
			ServerFixture.process();
		}
		finally
		{
			Logger.getRootLogger().removeAppender(appender);
		}
		assertTrue(log.toString(), log.toString().contains("Unknown event type [NO_SUCH_EVENT]"));
	}
}
