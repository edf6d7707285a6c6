/*
 * Runs one full-text search over the configured index and writes one page of results as text
 * lines: the total count, the page number, and then a key line and a highlighted-fragment line for
 * each hit. The query matches the text in the contents or label field and then restricts by owner.
 * It finds the user's own items when both uids match, the browsed user's or public items when the
 * current uid is "0", and otherwise only items that are both the browsed user's and public.
 */
package unnamed;

import java.io.StringReader;
import java.io.Writer;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.store.FSDirectory;

public final class SearchWriter {
	
	/**
	 * Records per page, shared by every call, so changing it shifts paging for all callers.
	 */
	public static int pageSize = 10;
	
	public static void writeResults(
						Writer writer,
						String queryString,
						int page,
						String currentUid,
						String browsingUid)
																		throws Exception{
		
		//in the case that browsing all resources,
		//query parser can not accept uid of ''
		if(browsingUid.equals("")){
			// "0" stands for browsing all resources, so the uid term is never empty.
			browsingUid = "0";
		}

		//create access to index with searcher
		FSDirectory fs = FSDirectory.getDirectory(Config.getValue("directory.search_index"), false);
		IndexSearcher searcher = new IndexSearcher(fs);
		try {
		
		//create parser
		QueryParser parser = new QueryParser("contents", new StemmingAnalyzer());
		// Both parsers use the stemming analyzer, the same one the highlighter tokenizes with
		// below.
		QueryParser labelParser = new QueryParser("label", new StemmingAnalyzer());
		
		//create query terms
		Query aQuery = null;
		Query bQuery = null;
		Query cQuery = null;
		BooleanQuery query = null;
		
		//*****QUERY CONSTRUCTION*****
		//search all your own stuff
		if(currentUid.equals(browsingUid)){
			aQuery = parser.parse(queryString);
			bQuery = labelParser.parse(queryString);
			cQuery = new TermQuery(new Term("uid",browsingUid));
			//construct query
			query = new BooleanQuery();
			BooleanQuery query1 = new BooleanQuery();
			query1.add(aQuery,BooleanClause.Occur.SHOULD);
			query1.add(bQuery,BooleanClause.Occur.SHOULD);
			query.add(query1,BooleanClause.Occur.MUST);
			query.add(cQuery,BooleanClause.Occur.MUST);
			//search someone elses stuff
		}else{
			//search other users resources downline
			if(currentUid.equals("0")){
				aQuery = parser.parse(queryString);
				bQuery = labelParser.parse(queryString);
				cQuery = new TermQuery(new Term("uid",browsingUid));
				Query dQuery = new TermQuery(new Term("scope","pub"));
				//construct query
				query = new BooleanQuery();
				BooleanQuery query1 = new BooleanQuery();
				query1.add(aQuery,BooleanClause.Occur.SHOULD);
				query1.add(bQuery,BooleanClause.Occur.SHOULD);
				query.add(query1,BooleanClause.Occur.MUST);
				BooleanQuery query2 = new BooleanQuery();
				query2.add(cQuery,BooleanClause.Occur.SHOULD);
				//or public resources
				query2.add(dQuery,BooleanClause.Occur.SHOULD);
				query.add(query2,BooleanClause.Occur.MUST);
				//search other users resources upline
			}else{
				aQuery = parser.parse(queryString);
				bQuery = labelParser.parse(queryString);
				cQuery = new TermQuery(new Term("uid",browsingUid));
				Query dQuery = new TermQuery(new Term("scope","pub"));
				//construct query
				query = new BooleanQuery();
				BooleanQuery query1 = new BooleanQuery();
				query1.add(aQuery,BooleanClause.Occur.SHOULD);
				query1.add(bQuery,BooleanClause.Occur.SHOULD);
				query.add(query1,BooleanClause.Occur.MUST);
				BooleanQuery query2 = new BooleanQuery();
				query2.add(cQuery,BooleanClause.Occur.MUST);
				//and public resources
				query2.add(dQuery,BooleanClause.Occur.MUST);
				query.add(query2,BooleanClause.Occur.MUST);
			}
		}
		//*****END QUERY CONSTRUCTION*****

		//search given query
		Hits hits = searcher.search(query);
		writer.write("total:"+hits.length()+"\r\n");
		writer.write("page:"+page+"\r\n");
		
		//get results on page
		int start = (page-1)*pageSize;
		int end = page*pageSize;
		end = end>hits.length() ? hits.length() : end;
		for(int i=start;i<end;i++){
			Document doc = hits.doc(i);
			//write record key
			writer.write(doc.get("uid")+"#"+doc.get("lid")+":"+doc.get("label")+"\r\n");
			//write highlighted content
			String originalText = doc.get("contents");
			// Only the contents query drives highlighting, so matches found through the label are
			// not marked.
			QueryScorer scorer = new QueryScorer(aQuery);
			// Matched terms are wrapped in these marker strings, and up to 4 best fragments are
			// joined with "...".
			SimpleHTMLFormatter formatter = new SimpleHTMLFormatter("[{_yElLoW_}]","[{/_yElLoW_}]");
			Highlighter highlighter = new Highlighter(formatter, scorer);
			String result=highlighter.getBestFragments(
					new StemmingAnalyzer().tokenStream("contents", new StringReader(originalText)),
					originalText,4,"...");
			// Line breaks are removed so each hit takes exactly two output lines.
			String filtered = result.replace("\r","").replace("\n","");
			writer.write(filtered+"\r\n");
		}
		} finally {
			// Closing in finally releases the index even when parsing or writing fails.
			searcher.close();
			fs.close();
		}
		
	}
	
}
