package unnamed;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**             
* This is a thread based class.
* It checks if a task is waiting on the process_events_queue.  
* If such a task exists, it is processed, then pulled out of
* the queue and a new index request is posted to the server.
*/

public final class ProcessEventTask extends Thread {

	private Event event; /** Event to be processed */
	private int trialItemLimit = 130; /** Maximum number of information items a trial version is allowed to have */
	private DbConnection db; /** Database connection */
        
	/** Constructor */
	public ProcessEventTask() {
		event = new Event();
	}
        
        
        /**             
        * This method overides java.lang.Thread.run().
        * It is mainly a wrapper that calls processEvent()
        */
	public final void run() {
		
		db = new DbConnection();
		try {
			
			Logger.getRootLogger().info("Querying task queue...");
			db.connect(Config.getValue("db.host"), 
					Config.getValue("db.name"), Config.getValue("db.user"), Config.getValue("db.password"));
			
			ResultSet rs;
			
			// 
			// Checking if a task is waiting in the queue. 
			// If yes, proceed. If not, we're done;
			// 
			rs = db.query("SELECT * FROM process_events_queue ORDER BY " +
					"ENTRY_DATE_TIME LIMIT 1;");
			if ( ! rs.next()) { 
				Logger.getRootLogger().info("Completed."); 
				return;
			}
			
			//
			// Setting up the event object we passed on to the worker 
			// methods
			//
			event.guid = rs.getString("GUID");
			event.profileId = rs.getString("PROFILE_ID");
			event.lessonId = rs.getString("LESSON_ID");
			event.commentId = rs.getString("COMMENT_ID");
			event.eventType = rs.getString("EVENT_TYPE");
			event.entryDateTime = rs.getString("ENTRY_DATE_TIME");
			
			//
			// Processing our task
			//
			if (Thread.currentThread().isInterrupted()) return;
			
			try {
				processEvent();
			} catch (InterruptedException e) {
				Logger.getRootLogger().info("Interrupted exception resulted:", e);
				return;
			} catch (Exception e) {
				Logger.getRootLogger().warn(
						"An error occurred while processing the following event:"
						 + event.describe() + "\n\tThis event will be ignored by LLServer and deleted from the database.", e);
			}
			
			//
			// Deleting our task and posting a new index request
			//
			if (Thread.currentThread().isInterrupted()) return;
			
			db.execute("DELETE FROM process_events_queue WHERE GUID='" + event.guid + "';");
			
			 try {
                             URL url = new URL("http://" + Config.getValue("llserver.host") + 
                                     ":" + Config.getValue("llserver.port") + "/index_request");
                             url.openStream().close();
                                            } catch (MalformedURLException e) {
                                                   Logger.getRootLogger().warn("Failed to post another index_request to the server:", e);
                                            }
			
			
		} catch (Exception e) {
			Logger.getRootLogger().error("The following error took place in " +
					"ProcessEventTask:", e);
		} finally {
			try {
				db.close();
			} catch (Exception e2) { 
				Logger.getRootLogger().warn("Failed to close " +
						"database connection due to:", e2); 
			}
		}
	}
        
        
        /** 
         * This method will check what type of event it is, then executing the needed operation
         * @throws Exception
         */
	private void processEvent() throws Exception {
		
		ResultSet rs;
		int maxKey;
		
		Logger.getRootLogger().info("Event [" + event.eventType + "] received and being processed...");
		
		// 
		// Validating license key 
		// 
		LicenseChecker.recheckLicense();
		
		
		// 
		// Logging out a trial user if trial version item limit
		// was exceeded
		// 
		if (! LicenseChecker.checkClasspath() && ! event.profileId.equals("0")) {
			rs = db.query("SELECT MAX(ID) AS MAX_ID FROM infobase_" + event.profileId + ";");
			if (rs.next()) {
				maxKey = Integer.parseInt(rs.getString("MAX_ID"));
				if (maxKey > trialItemLimit) {
					db.execute("DELETE FROM sessions WHERE LOGIN_ID='" + 
							event.profileId + "' AND LOGIN_TYPE='USER_PROFILE';");
					Logger.getRootLogger().info("FORCED LOGOUT: Logging out " + 
							"profile id [" + event.profileId + "] because the " + 
							trialItemLimit + " information " +
									"items trial version limit has been exceeded.");
				}
			}
		}
		// 
                // Logging out users with id higher than (number_of_seats)
                // 
                if (Integer.valueOf(event.profileId).intValue() > LicenseChecker.getSeatCount()) {
                    db.execute("DELETE FROM sessions WHERE LOGIN_ID='" + 
                            event.profileId + "' AND LOGIN_TYPE='USER_PROFILE';");
                    Logger.getRootLogger().info("FORCED LOGOUT: Logging out " + 
                            "profile id [" + event.profileId + "] because holds an id higher than " + 
                            LicenseChecker.getSeatCount() + " profiles limitation.");
                    
                }
		
		
		// 
		// Updating the search index according to the event type.
		// 
		if (event.eventType.equals("LESSON_UPDATE")) {
			updateLesson();
		} else if (event.eventType.equals("REBUILD_PROFILE_INDEXES")) {
			rebuildProfileIndexes();
		} else if (event.eventType.equals("REBUILD_ALL_INDEXES")) {
			rebuildAllIndexes();
		} else if (event.eventType.equals("DELETE_PROFILE_INDEXES")) {
			deleteProfileIndexes();
		} else if (event.eventType.equals("LESSON_MOVED")) {
			moveLesson();
		} else if (event.eventType.equals("LESSON_DELETE")) {
			deleteLesson();
		} else if (event.eventType.equals("LABEL_ADD") ||
				event.eventType.equals("LABEL_RENAME") ||
				event.eventType.equals("COMMENT_ADD") ||
				event.eventType.equals("COMMENT_DELETE") ||
				event.eventType.equals("ATTACHMENT_DELETE") ||
				event.eventType.equals("ATTACHMENT_ADD")) {
			// No indexing of those at the moment
		} else {
			Logger.getRootLogger().warn("Unknown event type " +
					"[" + event.eventType + "].");
		}
		
		// 
		// Interrupt point: the sleep below may be interrupted
		// 
		if (Thread.currentThread().isInterrupted()) return;
		Thread.sleep(500);
		
		return;
	}
        
        /**
         * Update the Lesson (search indexes) .
         * @throws Exception
         */
	private void updateLesson() throws Exception{
		ResultSet rs;
		String rootNode;
		Lesson lesson;
		
		// 
		// Retrieving the lesson to be indexed
		// 
		rs = db.query("SELECT LABEL, LESSON_BODY, " +
				"DATE_FORMAT(CREATED_ON, '%Y%m%d') AS CREATED_ON, " +
				"DATE_FORMAT(LAST_UPDATE_ON,'%Y%m%d') AS LAST_UPDATE_ON " +
				"FROM infobase_" + event.profileId + " " +
				"WHERE ID='" + event.lessonId + "';");
		if ( ! rs.next()) return;
		lesson = new Lesson(event.profileId, event.lessonId);
		
		lesson.lastUpdateOn = rs.getString("LAST_UPDATE_ON");
		lesson.createdOn = rs.getString("CREATED_ON");
		lesson.label = rs.getString("LABEL");
		lesson.setContents(rs.getString("LESSON_BODY"));
		
		// 
		// Obtaining the 'rootn' value of this item and setting its scope
		// according to its upper root node
		// 
		rootNode = LessonTree.findUpperRootNode(event.profileId, event.lessonId);
		lesson.scope = Lesson.toAccessScope(rootNode);
		db.execute("UPDATE infobase_" + event.profileId + " SET ROOTN='" + rootNode + "'  " +
				"WHERE ID='" + event.lessonId + "';");
		
		
		// 
		// Updating lesson indexes
		// 
		SearchIndex.deleteItemIndex(event.profileId, event.lessonId);
		SearchIndex.addLesson(lesson);
		
		return;
		
	}
        
        /** 
         * rebuild lesson indexes.
         * @throws Exception
         */
	private void rebuildProfileIndexes() throws Exception {
		StringBuilder b;
		Lesson lesson = null;
		String upperRootNodeId;
		int ri;
		
		// 
		// Deleting previous indexes for this profile.
		// 
		SearchIndex.deleteProfileIndexes(event.profileId);
		
		// 
		// Looping through upper root nodes to build their sub trees
		// 
		String[] rootIds = {"1", "2"};
		for (ri=0; ri<rootIds.length; ri++) {
			b = new StringBuilder(1024); b.append("0");
			upperRootNodeId = rootIds[ri];
			
			// 
			// Looping through levels to add indexes for all items on each level
			// 
			lesson = new Lesson(event.profileId, "0");
			lesson.scope = Lesson.toAccessScope(upperRootNodeId);
			
			Set parentNodes = new HashSet();
			parentNodes.add(new Integer(Integer.parseInt(upperRootNodeId)));
			
			while ( ! Thread.currentThread().isInterrupted()) {
				Iterator itr = parentNodes.iterator();
				String parentNodesList = new String("");
				
				while (itr.hasNext()) {
					parentNodesList += itr.next().toString() + ",";
				}
				parentNodesList = parentNodesList.substring(0, parentNodesList.length() -1);
				
			
				// 
				// Get all information on this level and run by it
				// 
				ResultSet rs = db.query("SELECT ID, C_C, LABEL, LESSON_BODY, " +
						"DATE_FORMAT(CREATED_ON, '%Y%m%d') AS CREATED_ON, " +
						"DATE_FORMAT(LAST_UPDATE_ON, '%Y%m%d') AS LAST_UPDATE_ON " +
						"FROM infobase_" + event.profileId + " " +
						"WHERE PID IN (" + parentNodesList + ");");
				parentNodes.clear();
				while (rs.next() && ! Thread.currentThread().isInterrupted()) {
		
					lesson.lessonId = rs.getString("ID");
					lesson.lastUpdateOn = rs.getString("LAST_UPDATE_ON");
					lesson.createdOn = rs.getString("CREATED_ON");
					lesson.label = rs.getString("LABEL");
					lesson.setContents(rs.getString("LESSON_BODY"));
					
					// 
					// Indexing the lesson
					// 
					SearchIndex.addLesson(lesson);
		
					// 
					// Adding its id to the rootn update string
					// 
					b.append("," + rs.getString("ID"));
					
					// 
					// Using this id as a parent node for the next level 
					// (if it has any children)
					// 
					if (rs.getInt("C_C") != 0) {
						parentNodes.add(new Integer(rs.getInt("ID")));
					}
				}
		
				// 
				// If no more nodes to index, end the loop
				// 
				if (parentNodes.isEmpty()) break;
			}
			
			db.execute("UPDATE infobase_" + event.profileId + " " +
					"SET ROOTN='" + rootIds[ri] + "' " +
					"WHERE ID IN (" + b + ");");
			
		}
	}
        
        /**
         * Rebuild all indexes.
         * @throws Exception
         */
	private void rebuildAllIndexes() throws Exception {
		SearchIndex.emptyIndexes();
		ResultSet rs = db.query("SELECT ID FROM profiles WHERE STATUS<>'DELETED';");
		
		while (rs.next()) {
			event.profileId = rs.getString("ID");
			rebuildProfileIndexes();
			if (Thread.currentThread().isInterrupted()) break;
		}
	}
        
        /**
         * delete profile indexes.
         * @throws Exception
         */
	private void deleteProfileIndexes() throws Exception {
		SearchIndex.deleteProfileIndexes(event.profileId);
	}
        
        /**
         * delete lesson.
         * @throws Exception
         */
	private void deleteLesson() throws Exception {
		SearchIndex.deleteItemIndex(event.profileId, event.lessonId);
	}
        
        
        /** Move lesson from one upper root node to another 
         * @throws Exception
         */
	private void moveLesson() throws Exception {
		String newRootNode, oldAccessScope, newAccessScope;
		String descendantId;
		Set descendantIds;
		Iterator itr;
		Lesson lesson;
		StringBuilder b;
		
		// 
		// Getting a copy of the lesson and getting its sub tree
		// 
		lesson = SearchIndex.findLesson(event.profileId, event.lessonId);
		oldAccessScope = lesson.scope;
		newRootNode = LessonTree.findUpperRootNode(event.profileId, event.lessonId);
		newAccessScope = Lesson.toAccessScope(newRootNode);
		if (newAccessScope.equals(oldAccessScope)) return;
		lesson.scope = newAccessScope;
		
		//
		// Reindexing this item
		//
		SearchIndex.deleteItemIndex(event.profileId, event.lessonId);
		SearchIndex.addLesson(lesson);
		
		// 
		// Getting and reindexing all descendants
		// 
		descendantIds = LessonTree.getDescendantIds(event.profileId, event.lessonId);
		b = new StringBuilder(1024); b.append(event.lessonId);
		itr = descendantIds.iterator();
		while (itr.hasNext()) {
			descendantId = itr.next().toString();
			b.append("," + descendantId);
			try {
				lesson = SearchIndex.findLesson(event.profileId, descendantId);
				lesson.scope = newAccessScope;
				SearchIndex.deleteItemIndex(event.profileId, descendantId);
				SearchIndex.addLesson(lesson);
			} catch (Exception e) {
				Logger.getRootLogger().error("Error in processing [" + event.eventType + "] event " +
						"for item [" + event.profileId + "#" + event.lessonId + "] :", e);
			}
		}
		
		// 
		// Updating the values of the rootn field
		// 
		db.execute("UPDATE infobase_" + event.profileId + " " +
				"SET ROOTN='" + newRootNode + "'  " +
				"WHERE ID IN (" + b + ");");
		return;
	}
	
	
}
