/*
 * Fills the index through the queue or directly and checks the /search answers: header lines,
 * profile#id:label rows and highlighted matches. The last test checks that repeated searches and
 * lookups do not keep index files open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.junit.Before;
import org.junit.Test;

public class SearchTest
{
	@Before
	public void setUp() throws Exception
	{
		ServerFixture.reset();
	}

	@Test
	public void searchFindsIndexedLessonsWithHighlights() throws Exception
	{
		ServerFixture.lesson(3, 1, 0, "Pump maintenance", "<html><body><p>Check the <b>pumps</b> weekly for leaks.</p></body></html>");
		ServerFixture.lesson(4, 1, 0, "Budget review", "<p>Review the budget every quarter.</p>");
		ServerFixture.queue("LESSON_UPDATE", 1, 3);
		ServerFixture.queue("LESSON_UPDATE", 1, 4);
		ServerFixture.process();

		String answer = ServerFixture.search("pump");
		assertTrue(answer, answer.startsWith("total:1\r\npage:1\r\n1#3:Pump maintenance\r\n"));
		// The matched word comes back wrapped in the highlighter's markers, with the HTML tags
		// around it removed.
		assertTrue(answer, answer.contains("Check the [{_yElLoW_}]pumps[{/_yElLoW_}]"));
		assertEquals("total:0\r\npage:1\r\n", ServerFixture.search("zebra"));
	}

	@Test
	public void browsingAnotherProfileShowsItsPublicLessons() throws Exception
	{
		for (String profileId : new String[] {"1", "2"})
		{
			// The same lesson id goes into two profiles, both public, straight into the index
			// without the database.
			Lesson lesson = new Lesson(profileId, "3");
			lesson.label = "Valve torque";
			lesson.setContents("<p>Valve torque</p>");
			lesson.scope = "pub";
			SearchIndex.addLesson(lesson);
		}
		// Searching as profile 1 while browsing profile 2 must return only profile 2's copy.
		String answer = ServerFixture.search("valve", "2");
		assertTrue(answer, answer.startsWith("total:1\r\npage:1\r\n2#3:Valve torque\r\n"));
	}

	@Test
	public void searchesAndLookupsReleaseTheIndexFiles() throws Exception
	{
		Lesson lesson = new Lesson("1", "3");
		lesson.label = "Valve torque";
		lesson.setContents("<p>Valve torque</p>");
		SearchIndex.addLesson(lesson);
		//SearchWriter directly, as RequestHandler runs it: each request risks the random licence check
		SearchWriter.writeResults(new StringWriter(), "valve", 1, "1", "1");
		SearchIndex.findLesson("1", "3");
		// Counting starts only after one search and one lookup, so files opened once on first use
		// are not taken as leaks; the count reads /proc, so it needs a system that has one.
		int before = ServerFixture.openFiles();
		for (int i = 0; i < 30; ++i)
		{
			SearchWriter.writeResults(new StringWriter(), "valve", 1, "1", "1");
			SearchIndex.findLesson("1", "3");
		}
		int after = ServerFixture.openFiles();
		assertTrue(before + " open files before, " + after + " after", after < before + 10);
	}
}
