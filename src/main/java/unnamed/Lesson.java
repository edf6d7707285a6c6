package unnamed;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public final class Lesson {

	public String profileId;       /** Related profile */
	public String lessonId;        /** Item id */
	public String lastUpdateOn;    /** Last updated on */
	public String createdOn;       /** Created on */
	public String label;           /** Label */
	private String contents;       /** Contents */
	public String scope;           /** Indicates under which access level (public/private) the item is */
	
	/** 
	 * Constructor
	 * */
	private Lesson() {
		
	}
	
	/**
	 * Constructor
	 * @param doc input a document and create an lesson object
	 * @throws Exception
	 */
	public Lesson(Document doc) throws Exception {
		profileId = doc.get("uid");
		lessonId = doc.get("lid");
		lastUpdateOn = doc.get("modified");
		createdOn = doc.get("created");
		label = doc.get("label");
		contents = doc.get("contents");
		scope = doc.get("scope");
		
		if (profileId == null) throw new Exception("[uid] is not set in document passed.");
		if (lessonId == null) throw new Exception("[lid] is not set in document passed.");
		return;
	}


	public Lesson(String profileId, String lessonId) {
		this.profileId = profileId;
		this.lessonId = lessonId;
	}
	
	
	/** 
	 * Indicates the visibility of an item (public or private)
	 * @param rootNode the root node for which we are retrieving the privacy info
	 * @return "pub" for root node 1, "pri" for root node 2
	 * @throws Exception
	 */
	public static String toAccessScope(String rootNode) throws Exception {
		if (rootNode.equals("1")) {
			return "pub";
		} else if (rootNode.equals("2")) {
			return "pri";
		}
		throw new Exception("Access scope for upper root " +
				"node [" + rootNode + "] does not exist.");
	}
	
	
	/** set contents 
	 * @param html input contents to be indexed
	 * @throws Exception
	 */
	public final void setContents(String html) throws Exception {
		if (html == null) {
			contents = "";
		} else {
			contents = (new HtmlTextExtractor()).htmlToText(html);
			if (contents == null) contents = "";
		} 
	}
	
	
	/** 
	 * convert the item to a document
	 * @return the Lucene document of this item
	 * @throws Exception
	 */
	public final Document toDocument() throws Exception {
		Document doc = new Document();
		
		if (profileId == null || lessonId == null)
			throw new Exception("ProfileID and/or LessonID are not set, please set.");
		doc.add(new Field("uid", profileId, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("lid", lessonId, Field.Store.YES, Field.Index.UN_TOKENIZED));
		doc.add(new Field("ulid", profileId + "#" + lessonId, Field.Store.YES, Field.Index.UN_TOKENIZED));
		
		if (lastUpdateOn != null)
			doc.add(new Field("modified", lastUpdateOn, Field.Store.YES, Field.Index.UN_TOKENIZED));
		if (createdOn != null)
			doc.add(new Field("created", createdOn, Field.Store.YES, Field.Index.UN_TOKENIZED));
		if (label != null)
			doc.add(new Field("label", label, Field.Store.YES, Field.Index.TOKENIZED));
		if (contents != null)
			doc.add(new Field("contents", contents, Field.Store.YES, Field.Index.TOKENIZED));
		if (scope != null)
			doc.add(new Field("scope", scope, Field.Store.YES, Field.Index.UN_TOKENIZED));

		return doc;
	}
}
