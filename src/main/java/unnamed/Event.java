/*
 * Carries one queued event's columns, filled from a queue row, and formats them for log messages.
 */
package unnamed;

public final class Event {
	
	public String guid;
	public String profileId;
	public String lessonId;
	public String commentId;
	public String eventType;
	public String entryDateTime;
	
	/**
	 * Each field starts a new tab-indented line, and a null field prints as "null" through string
	 * concatenation.
	 */
	public final String describe() {
		String out = new String("");
		out += "\n\t[GUID: " + guid + "]";
		out += "\n\t[ProfileID: " + profileId + "]";
		out += "\n\t[LessonID: " + lessonId + "]";
		out += "\n\t[CommentID: " + commentId + "]";
		out += "\n\t[EventType: " + eventType + "]";
		out += "\n\t[EntryDateTime: " + entryDateTime + "]";
		return out;
	}
}
