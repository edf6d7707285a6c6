package unnamed;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class LessonTree {

private LessonTree() {};
        
        /**
         * this method return the descendant of a lesson. 
         * @param profileId the profile owning the lesson 
         * @param lessonId the lesson id for which we are looking its descendants
         * @return a set of descendant ids 
         * @throws Exception
         */
	public static Set getDescendantIds(String profileId, String lessonId) throws Exception {
		DbConnection db;
		Set descendantIds;
		ResultSet rs;
		Iterator itr;
		Set parentNodes;
		String parentNodesList;
		
		// 
		// Setting up database connection
		// 
		db = new DbConnection();
		db.connect(Config.getValue("db.host"), 
				Config.getValue("db.name"), Config.getValue("db.user"), Config.getValue("db.password"));
		
		try {
		descendantIds = new HashSet();
		parentNodes = new HashSet();
		parentNodes.add(new Integer(Integer.parseInt(lessonId)));
		
		do {
            itr = parentNodes.iterator();
            parentNodesList = new String("");
            
            while (itr.hasNext()) {
                parentNodesList += itr.next().toString() + ",";
            }
            parentNodesList = parentNodesList.substring(0, parentNodesList.length() -1);

            rs = db.query("SELECT ID, C_C FROM infobase_" + profileId + " " +
                    "WHERE PID IN (" + parentNodesList + ");");
            parentNodes.clear();
            while (rs.next()) {
        
                descendantIds.add(new Integer(rs.getInt("ID")));
                if (rs.getInt("C_C") != 0) parentNodes.add(new Integer(rs.getInt("ID")));
            }
		} while ( ! parentNodes.isEmpty());
		
		return descendantIds;
		} finally {
			db.close();
		}
	}
	
	/** 
	 * Finding the upper root node of a given node with id eqs lessonId.
	 * @param profileId the profile owning the lesson 
	 * @param lessonId the id of the lesson we are looking for its root and upper root
	 * @return the id of the upper root node
	 * @throws Exception
	 */
	public static String findUpperRootNode(String profileId, String lessonId) throws Exception {
		DbConnection db;
		String tmpNodeId;
		int currentNodeId;
		ResultSet rs;
		Set ids;
		
		// 
		// Setting up database connection
		// 
		db = new DbConnection();
		db.connect(Config.getValue("db.host"), 
				Config.getValue("db.name"), Config.getValue("db.user"), Config.getValue("db.password"));
		
		// 
		// Looping through parents to get the upper root node. Also checks for 
		// infinite iterations among the parents set.
		// 
		try {
		tmpNodeId = new String(lessonId);
		currentNodeId = Integer.parseInt(lessonId);
		ids = new HashSet();
		ids.add(new Integer(currentNodeId));
		while (true) {
			
			// 
			// If this is an upper root node, return root node
			// 
			if (currentNodeId >= 1 && currentNodeId <= 2) break;
			
			// 
			// Get parent node id
			// 
			rs = db.query("SELECT PID FROM infobase_" + profileId + " WHERE ID=" + tmpNodeId + ";");
			if ( ! rs.next()) {
				throw new Exception("While getting upper root node for node [" + lessonId 
						+ "], it failed at id [" + tmpNodeId + "].");
			}
			tmpNodeId = rs.getString("PID");
			currentNodeId = Integer.parseInt(tmpNodeId);
			
			// 
			// Checking for and infinite loop. If no more likely to be in an infinite 
			// loop, add this id to the list
			// 
			if (ids.contains(new Integer(currentNodeId))) {
				throw new Exception("Reached an infinite loop state when findind " +
						"upper root node for [" + lessonId + "], problem occurred " +
						"at node [" + tmpNodeId + "] with the set " +
						"containing " + ids + ".");
			}
			ids.add(new Integer(currentNodeId));
		}
		return tmpNodeId;
		} finally {
			db.close();
		}
	}
}
