/*
 * Tokenizes like the standard analyzer, then reduces each token to its Porter stem, so "searching"
 * and "searched" both become "search".
 */
package unnamed;

import java.io.Reader;

import org.apache.lucene.analysis.PorterStemFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

public final class StemmingAnalyzer extends StandardAnalyzer{

	@Override
	public final TokenStream tokenStream(String field,Reader reader){
		TokenStream stream = super.tokenStream(field,reader);
		return new PorterStemFilter(stream);
	}
	
}
