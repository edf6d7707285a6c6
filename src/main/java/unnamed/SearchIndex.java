package unnamed;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public final class SearchIndex {
	
	private static Directory directory; /** the IndexDirectory object */
	private static IndexWriter writer;  /** The index-writter object. */ 
	private static int addCount = 0;            /** number of items added since the last optimization */     
	private static int optimizeThreshold = 50;  /** number of added items after which the indexes are optimized */
	
	
	/**
	 * opening the indexes. If the directory doesn't exist, create a new index; 
	 * if the index has no 'segments' file, create it.
	 * @throws Exception
	 */
	
	public static void openIndexes() throws Exception {
		
		File f;
		
		String path = Config.getValue("directory.search_index");
		Logger.getRootLogger().info("Opening the indexes and creating them if they are not " +
				"created at path [" + path + "].");

		f = new File(path);
		
		// 
		// If directory does not exist, create new index
		// 
		if ( ! f.exists()) {
			directory = FSDirectory.getDirectory(path, true);
			writer = new IndexWriter(directory, new StemmingAnalyzer(), true);
			writer.close();
		}
		
		// 
		// Checking access rights on the index directory
		// 
		if ( ! f.canRead()) throw new Exception("Index directory should be readable.");
		if ( ! f.canWrite()) throw new Exception("Index directory should be writable.");
		
		directory = FSDirectory.getDirectory(path, false);
		
		// 
		// If index does not have 'segments' file, create new index
		// 
		f = new File(path + "/segments");		
		if (! f.exists()) {
			writer = new IndexWriter(directory, new StemmingAnalyzer(), true);
			writer.close();
		}
		
		return;
	}
	
	/** 
	 * Empting the search index
	 * @throws Exception
	 */
	public static void emptyIndexes() throws Exception {
		
		File f;
		String[] files;
		File f2;
		
		String path = Config.getValue("directory.search_index");
		Logger.getRootLogger().info("Emptying the search indexes at [" + path + "].");
		
		f = new File(path);
		
		// 
		// If directory does not exist, create new index
		// 
		if ( ! f.exists()) {
			directory = FSDirectory.getDirectory(path, true);
			writer = new IndexWriter(directory, new StemmingAnalyzer(), true);
			writer.close();
		}
		
		// 
		// Checking access rights on the index directory
		// 
		if ( ! f.canRead()) throw new Exception("Index directory should be readable.");
		if ( ! f.canWrite()) throw new Exception("Index directory should be writable.");
		
		directory = FSDirectory.getDirectory(path, false);
		
		files = directory.list();
		for (int i=0; i<files.length; i++) {
			
			f2 = new File(f, files[i]);
			Logger.getRootLogger().info("Deleting index file [" + f2.getPath() + "].");
			f2.delete();
		}
		
		writer = new IndexWriter(directory, new StemmingAnalyzer(), true);
		writer.close();
		return;
	}
	
	
	/** 
	 * checking if the index directory has been set up. otherwise throw an exception
	 * @throws Exception
	 */
	private static void checkSetup() throws Exception {
		
		if (directory == null) 
			throw new Exception("Should call setup() method first.");
	}
	
	
	/** 
	 * adding an item into the indexed directory.
	 *  
	 * @param lesson the information item we want add it into directory indexed
	 * @throws Exception
	 */
	public static void addLesson(Lesson lesson) throws Exception{
		
		checkSetup();
		
		writer = new IndexWriter(directory, new StemmingAnalyzer(), false);
		try {
		writer.setUseCompoundFile(true);
	    writer.addDocument(lesson.toDocument());
	    
	    // 
	    // Instructing lucene to optimize the indexes after every 
	    // optimizeThreshold items added
	    // 
	    addCount++;
	    if (addCount == optimizeThreshold) {
	        writer.optimize();
	        addCount = 0;
	        Logger.getRootLogger().info("Optimizing search indexes.");
	    }
	    
	    // 
	    // Closing and returning
	    // 
		} finally {
	    writer.close();
		}
	    
	}
	
	
	/** 
	 * delete all the profile indexes
	 * @param profileId the profile for which we want delete all indexes
	 * @throws Exception
	 */
	public static void deleteProfileIndexes(String profileId) throws Exception {
		
		checkSetup();
		
		IndexReader reader;
		
		Logger.getRootLogger().info("Deleting all indexes for profile with id " +
				"[" + profileId + "]");
		
		reader = IndexReader.open(directory);
	    
	    try {
	    reader.deleteDocuments(new Term("uid", profileId));
	    } finally {
		reader.close();
	    }
		return;
	}
	
	
	/**
	 * delete one item index.
	 * @param profileId the user profile for which we want delete the index
	 * @param lessonId the id of the index to be removed.
	 */
	public static void deleteItemIndex(String profileId, String lessonId) throws Exception {
		
		checkSetup();
		
		IndexReader reader;

		Logger.getRootLogger().info("Deleting item index [" + profileId + "#" + lessonId + "].");
		
		reader = IndexReader.open(directory);
		try {
		reader.deleteDocuments(new Term("ulid", profileId + "#" + lessonId));
		} finally {
		reader.close();
		}
		
		return;
	}
	
	
	/** 
	 * find the information item in the Directory indexed
	 * @param profileId the user profile for which we are looking for the lesson
	 * @param lessonId the lesson corresponding to the profileId
	 * @return the lesson found
	 * @throws Exception
	 */
	public static Lesson findLesson(String profileId, String lessonId) throws Exception{
		Lesson lesson;
		String foundLessons;
		Hits hits;
		
		IndexSearcher idxSearcher = new IndexSearcher(directory);
		try {
	    hits = idxSearcher.search(new TermQuery(new Term("ulid", profileId + "#" + lessonId)));
	    
	    // 
	    // If 1 lesson was found, getting it and returning it
	    // 
	    if (hits.length() == 1) {
	    	lesson = new Lesson(hits.doc(0));
	    	return lesson;
	    }
	    
	    // 
	    // If no lessons or more than 1 was found, logging all entries
	    // and throwing an exception
	    // 
		foundLessons = new String("");
		for (int i=0; i<hits.length(); i++) {
			lesson = new Lesson(hits.doc(i));
			foundLessons += "\n\t[" + lesson.profileId + "#" + lesson.lessonId + ": " + lesson.label + "]";  
		}
		
		Logger.getRootLogger().warn(
				hits.length() + " documents were found with the item gid [" + profileId + "#" 
				+ lessonId + "] in the indexes. These are:" + foundLessons + 
				"\n\tAn exception will be thrown indicating the item was not found.\n\t" +
				"You might have corrupt indexes, the best way to resolve this issue is to " +
				"re-index all items from the Administration Interface.");

		throw new Exception("getLesson(" + profileId + "," + lessonId + "): Lesson not found.");
		} finally {
			idxSearcher.close();
		}
	}
}
