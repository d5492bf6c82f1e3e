/*
 * Sends search, aggregation, multi-search, suggestion, term-vector and analyze requests through
 * one shared client and turns each response into plain collections. Each of these seven operations
 * comes as a blocking method and a CompletableFuture twin. Both forms hand the raw response to the
 * same private parser, so a caller gets the same shape of result either way. The parsers for
 * search-style responses treat a null response or a non-OK status as "no results". The suggestion
 * parser also merges completion and phrase suggestions and adds its own <em> highlighting, using
 * escapeHtml on the query. The raw client can be fetched separately for calls these wrappers do
 * not cover.
 */
package com.brivazo.algo.taichi.sdk.util;

import com.google.common.collect.Lists;
import com.brivazo.algo.taichi.sdk.component.TaichiComponents;
import com.brivazo.algo.taichi.sdk.component.elasticsearch.EsSearchClient;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.TermVectorsRequest;
import org.elasticsearch.client.core.TermVectorsResponse;
import org.elasticsearch.client.indices.AnalyzeRequest;
import org.elasticsearch.client.indices.AnalyzeResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.suggest.completion.CompletionSuggestion;
import org.elasticsearch.search.suggest.phrase.PhraseSuggestion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the shared search client. Every parse helper turns a null or non-OK response into a new
 * empty mutable collection rather than throwing, so callers see failures only in the error log.
 */
public class EsTool {

    private static final Logger log = LoggerFactory.getLogger(EsTool.class);

    /**
     * Resolved once when the class loads and shared by all calls.
     */
    private static final EsSearchClient esSearchClient = TaichiComponents.getEsSearchClient();

    /**
     * Blocks until the response arrives and parses it on the calling thread.
     */
    public static List<Map<String, Object>> search(TaichiContext taichiContext, SearchRequest searchRequest) {
        // Nothing here catches exceptions, so anything the client throws reaches the caller
        // directly, unlike the future form where it becomes an exceptional completion.
        SearchResponse response = esSearchClient.search(searchRequest);
        // A caller cannot tell a failed search from a query with zero hits, since both come back
        // as an empty list.
        return parseSearchResult(taichiContext, searchRequest, response);
    }

    /**
     * The returned future always ends: with the parsed hits, or exceptionally on transport failure
     * or a parse error.
     */
    public static CompletableFuture<List<Map<String, Object>>> searchWithCompletableFuture(TaichiContext taichiContext, SearchRequest searchRequest) {
        // Starts unfinished and is settled only from inside the listener below, so it may be
        // returned before the search has ended.
        CompletableFuture<List<Map<String, Object>>> completableFuture = new CompletableFuture<>();
        // The future has no timeout of its own; it settles only when the client calls one of the
        // two listener methods.
        esSearchClient.searchAsync(searchRequest, new ActionListener<SearchResponse>() {
            @Override
            public void onResponse(SearchResponse response) {
                try {
                    // Catching Throwable keeps a parse error from leaving the future pending
                    // forever.
                    List<Map<String, Object>> result = EsTool.parseSearchResult(taichiContext, searchRequest, response);
                    completableFuture.complete(result);
                } catch (Throwable ex) {
                    completableFuture.completeExceptionally(ex);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // The client's exception is passed through as is; join and get then report it
                // wrapped, as CompletionException and ExecutionException respectively.
                completableFuture.completeExceptionally(e);
            }
        });
        return completableFuture;
    }

    /**
     * Returns aggregations keyed by name. It is empty on failure or when none were requested.
     */
    public static Map<String, Aggregation> searchAgg(TaichiContext taichiContext, SearchRequest searchRequest) {
        // Aggregations must be requested in the search source, or this returns an empty map even
        // on success.
        SearchResponse response = esSearchClient.search(searchRequest);
        return parseSearchAggResult(taichiContext, searchRequest, response);
    }

    /**
     * Async twin of searchAgg: parse errors and transport failures end the future exceptionally,
     * while a null or non-OK response ends it normally with an empty map.
     */
    public static CompletableFuture<Map<String, Aggregation>> searchAggWithCompletableFuture(TaichiContext taichiContext, SearchRequest searchRequest) {
        CompletableFuture<Map<String, Aggregation>> completableFuture = new CompletableFuture<>();
        esSearchClient.searchAsync(searchRequest, new ActionListener<SearchResponse>() {
            @Override
            public void onResponse(SearchResponse response) {
                try {
                    Map<String, Aggregation> result = EsTool.parseSearchAggResult(taichiContext, searchRequest, response);
                    completableFuture.complete(result);
                } catch (Throwable ex) {
                    completableFuture.completeExceptionally(ex);
                }
            }

            @Override
            public void onFailure(Exception e) {
                completableFuture.completeExceptionally(e);
            }
        });
        return completableFuture;
    }

    /**
     * Returns one list per sub-request, in request order.
     */
    public static List<List<Map<String, Object>>> msearch(TaichiContext taichiContext, MultiSearchRequest multiSearchRequest) {
        // All sub-requests travel in one round trip, and a failing sub-request only empties its
        // own slot instead of failing the whole call.
        MultiSearchResponse response = esSearchClient.msearch(multiSearchRequest);
        return parseMSearchResult(taichiContext, multiSearchRequest, response);
    }

    /**
     * Same completion rules as the single-search future.
     */
    public static CompletableFuture<List<List<Map<String, Object>>>> msearchWithCompletableFuture(
            TaichiContext taichiContext, MultiSearchRequest multiSearchRequest) {
        CompletableFuture<List<List<Map<String, Object>>>> completableFuture = new CompletableFuture<>();
        // onFailure covers the batch request as a whole. Failures of single items arrive inside a
        // normal response and are turned into empty slots by the parser.
        esSearchClient.msearchAsync(multiSearchRequest, new ActionListener<MultiSearchResponse>() {
            @Override
            public void onResponse(MultiSearchResponse response) {
                try {
                    List<List<Map<String, Object>>> result = EsTool.parseMSearchResult(taichiContext, multiSearchRequest, response);
                    completableFuture.complete(result);
                } catch (Throwable ex) {
                    completableFuture.completeExceptionally(ex);
                }
            }

            @Override
            public void onFailure(Exception e) {
                completableFuture.completeExceptionally(e);
            }
        });
        return completableFuture;
    }

    public static List<Map<String, Aggregation>> msearchAgg(TaichiContext taichiContext, MultiSearchRequest multiSearchRequest) {
        // Blocking form: one aggregation map per sub-request, in request order, empty for a failed
        // item or one without aggregations.
        MultiSearchResponse response = esSearchClient.msearch(multiSearchRequest);
        return parseMSearchAggResult(taichiContext, multiSearchRequest, response);
    }

    public static CompletableFuture<List<Map<String, Aggregation>>> msearchAggWithCompletableFuture(
            TaichiContext taichiContext, MultiSearchRequest multiSearchRequest) {
        CompletableFuture<List<Map<String, Aggregation>>> completableFuture = new CompletableFuture<>();
        // Settles like the other futures, with per-item failures again becoming empty maps rather
        // than an exceptional result.
        esSearchClient.msearchAsync(multiSearchRequest, new ActionListener<MultiSearchResponse>() {
            @Override
            public void onResponse(MultiSearchResponse response) {
                try {
                    List<Map<String, Aggregation>> result = EsTool.parseMSearchAggResult(taichiContext, multiSearchRequest, response);
                    completableFuture.complete(result);
                } catch (Throwable ex) {
                    completableFuture.completeExceptionally(ex);
                }
            }

            @Override
            public void onFailure(Exception e) {
                completableFuture.completeExceptionally(e);
            }
        });
        return completableFuture;
    }

    /**
     * queryWords and size drive highlighting and the result cap in parseSearchSuggestResult.
     */
    public static List<Map<String, Object>> searchSuggest(TaichiContext taichiContext, SearchRequest searchRequest, String queryWords, int size) {
        SearchResponse response = esSearchClient.search(searchRequest);
        // The parser reads the response's suggest section, not its hits, so the request needs a
        // suggester named comSuggest, phraseSuggest or both; otherwise the result is empty.
        return parseSearchSuggestResult(taichiContext, searchRequest, queryWords, size, response);
    }

    public static CompletableFuture<List<Map<String, Object>>> searchSuggestWithCompletableFuture(TaichiContext taichiContext,
            SearchRequest searchRequest, String queryWords, int size) {
        CompletableFuture<List<Map<String, Object>>> completableFuture = new CompletableFuture<>();
        // queryWords and size are captured for the listener. A null queryWords that reaches the
        // highlighting steps throws inside the try, ending the future exceptionally, whereas the
        // blocking form throws it to the caller.
        esSearchClient.searchAsync(searchRequest, new ActionListener<SearchResponse>() {
            @Override
            public void onResponse(SearchResponse response) {
                try {
                    List<Map<String, Object>> result = EsTool.parseSearchSuggestResult(taichiContext, searchRequest, queryWords, size, response);
                    completableFuture.complete(result);
                } catch (Throwable ex) {
                    completableFuture.completeExceptionally(ex);
                }
            }

            @Override
            public void onFailure(Exception e) {
                completableFuture.completeExceptionally(e);
            }
        });
        return completableFuture;
    }

    /**
     * Term vectors come back as the response's own list, or an empty one.
     */
    public static List<TermVectorsResponse.TermVector> termVector(TaichiContext taichiContext, TermVectorsRequest termVectorsRequest) {
        TermVectorsResponse termVectorsResponse = esSearchClient.termVectors(termVectorsRequest);
        // Unlike the search parsers, no status check is made for term vectors; only a null
        // response or a null list turns into an empty result.
        return parseTermVectorResult(taichiContext, termVectorsRequest, termVectorsResponse);
    }

    public static CompletableFuture<List<TermVectorsResponse.TermVector>> termVectorWithCompletableFuture(
            TaichiContext taichiContext, TermVectorsRequest termVectorsRequest) {
        CompletableFuture<List<TermVectorsResponse.TermVector>> completableFuture = new CompletableFuture<>();
        // Completes with the same list the blocking form would return, or exceptionally on
        // transport or parse failure.
        esSearchClient.termVectorsAsync(termVectorsRequest, new ActionListener<TermVectorsResponse>() {
            @Override
            public void onResponse(TermVectorsResponse response) {
                try {
                    List<TermVectorsResponse.TermVector> result = EsTool.parseTermVectorResult(taichiContext, termVectorsRequest, response);
                    completableFuture.complete(result);
                } catch (Throwable ex) {
                    completableFuture.completeExceptionally(ex);
                }
            }

            @Override
            public void onFailure(Exception e) {
                completableFuture.completeExceptionally(e);
            }
        });
        return completableFuture;
    }

    /**
     * Analyzer tokens come back as the response's own list, or an empty one.
     */
    public static List<AnalyzeResponse.AnalyzeToken> analyze(TaichiContext taichiContext, AnalyzeRequest analyzeRequest) {
        AnalyzeResponse analyzeResponse = esSearchClient.analyze(analyzeRequest);
        // As with term vectors, there is no status check; a null response or null token list gives
        // an empty list.
        return parseAnalyzeResult(taichiContext, analyzeRequest, analyzeResponse);
    }

    public static CompletableFuture<List<AnalyzeResponse.AnalyzeToken>> analyzeWithCompletableFuture(TaichiContext taichiContext,
            AnalyzeRequest analyzeRequest) {
        CompletableFuture<List<AnalyzeResponse.AnalyzeToken>> completableFuture = new CompletableFuture<>();
        esSearchClient.analyzeAsync(analyzeRequest, new ActionListener<AnalyzeResponse>() {
            @Override
            public void onResponse(AnalyzeResponse response) {
                try {
                    List<AnalyzeResponse.AnalyzeToken> result = EsTool.parseAnalyzeResult(taichiContext, analyzeRequest, response);
                    completableFuture.complete(result);
                } catch (Throwable ex) {
                    completableFuture.completeExceptionally(ex);
                }
            }

            @Override
            public void onFailure(Exception e) {
                completableFuture.completeExceptionally(e);
            }
        });
        return completableFuture;
    }

    /**
     * taichiContext is not read here; the parameter keeps the signature in line with the other
     * parsers.
     */
    private static List<Map<String, Object>> parseSearchResult(
            TaichiContext taichiContext, SearchRequest searchRequest, SearchResponse response) {
        if (response == null) {
            return emptyList();
        }
        // Only status 200 counts as success. Any other status is logged and yields no hits.
        if (!RestStatus.OK.equals(response.status())) {
            // The failure is logged together with the request and then swallowed; nothing is
            // thrown to the caller.
            log.error("search status: [{}] request: [{}]", response.status(), searchRequest);
            return emptyList();
        }
        SearchHits hits = response.getHits();
        // Checks run left to right, so getHits() is read only once the outer hits object is known
        // to be non-null.
        if (hits == null || hits.getHits() == null || hits.getHits().length == 0) {
            return emptyList();
        }
        // Sized to the hit count, so 20 hits allocate capacity 20 and no resizing happens in the
        // loop.
        List<Map<String, Object>> result = new ArrayList<>(hits.getHits().length);
        // Keeps hit order. Each entry is the hit's _source limited to the fetched fields.
        for (SearchHit searchHit : hits.getHits()) {
            // These maps are handed out directly; DebugCompleteTool removes and adds keys in them,
            // so it relies on them being mutable.
            result.add(searchHit.getSourceAsMap());
        }
        return result;
    }

    private static Map<String, Aggregation> parseSearchAggResult(
            TaichiContext taichiContext, SearchRequest searchRequest, SearchResponse response) {
        if (response == null) {
            return emptyMap();
        }
        if (!RestStatus.OK.equals(response.status())) {
            log.error("search status: [{}] request: [{}]", response.status(), searchRequest);
            return emptyMap();
        }
        // A response can succeed yet carry no aggregation section, which also gives an empty map.
        Aggregations aggregations = response.getAggregations();
        if (aggregations == null) {
            return emptyMap();
        }
        // Unlike the empty fallback, this map is whatever the library returns, so callers should
        // not count on being able to modify it.
        return aggregations.getAsMap();
    }

    private static List<List<Map<String, Object>>> parseMSearchResult(
            TaichiContext taichiContext, MultiSearchRequest multiSearchRequest, MultiSearchResponse response) {
        // A null response gives an empty outer list with no slots at all, so code indexing by
        // request position finds nothing.
        if (response == null) {
            return emptyList();
        }
        // A failed item still adds an empty entry, so index i of the result always pairs with
        // request i.
        List<List<Map<String, Object>>> result = new ArrayList<>(response.getResponses().length);
        // Checked only when assertions are enabled.
        assert multiSearchRequest.requests().size() == response.getResponses().length;
        // Example: three requests where the second fails give [hits of request 0, [], hits of
        // request 2].
        for (int i = 0; i < response.getResponses().length; i++) {
            SearchRequest searchRequest = multiSearchRequest.requests().get(i);
            MultiSearchResponse.Item item = response.getResponses()[i];
            // A failed item has no response to parse; its failure message is logged next to the
            // request at the same position.
            if (item.isFailure()) {
                log.error("search failed: [{}] request: [{}]", item.getFailureMessage(), searchRequest);
                result.add(emptyList());
            } else {
                // A successful item still passes the single-search checks, so a non-OK status
                // inside one item also becomes an empty list in its slot.
                List<Map<String, Object>> oneResult = parseSearchResult(
                        taichiContext, searchRequest, item.getResponse());
                result.add(oneResult);
            }
        }
        return result;
    }

    private static List<Map<String, Aggregation>> parseMSearchAggResult(
            TaichiContext taichiContext, MultiSearchRequest multiSearchRequest, MultiSearchResponse response) {
        if (response == null) {
            return emptyList();
        }
        // Same positional rule as parseMSearchResult, with an empty map for a failed item.
        List<Map<String, Aggregation>> result = new ArrayList<>(response.getResponses().length);
        assert multiSearchRequest.requests().size() == response.getResponses().length;
        for (int i = 0; i < response.getResponses().length; i++) {
            SearchRequest searchRequest = multiSearchRequest.requests().get(i);
            MultiSearchResponse.Item item = response.getResponses()[i];
            if (item.isFailure()) {
                log.error("search failed: [{}] request: [{}]", item.getFailureMessage(), searchRequest);
                // Example: two requests where the first fails give [{}, aggregations of request
                // 1].
                result.add(emptyMap());
            } else {
                Map<String, Aggregation> oneResult = parseSearchAggResult(
                        taichiContext, searchRequest, item.getResponse());
                result.add(oneResult);
            }
        }
        return result;
    }

    /**
     * Reads two named suggestions: "comSuggest" (completion) and "phraseSuggest" (phrase).
     * Completion options come first and are all kept, even past size. Phrase options only top the
     * list up.
     */
    private static List<Map<String, Object>> parseSearchSuggestResult(
            TaichiContext taichiContext, SearchRequest searchRequest, String queryWords, int size, SearchResponse response) {
        if (response == null) {
            return emptyList();
        }
        if (!RestStatus.OK.equals(response.status())) {
            log.error("search status: [{}] request: [{}]", response.status(), searchRequest);
            return emptyList();
        }
        // Returns empty when the suggest section is missing or neither named suggestion is
        // present with entries.
        if (response.getSuggest() == null
                || ((response.getSuggest().getSuggestion("comSuggest") == null
                || response.getSuggest().getSuggestion("comSuggest").getEntries() == null)
                && (response.getSuggest().getSuggestion("phraseSuggest") == null
                || response.getSuggest().getSuggestion("phraseSuggest").getEntries() == null))) {
            // Reached, for example, when the request asked only for phraseSuggest and the response
            // has no suggestion under that name.
            return emptyList();
        }
        taichiContext.getTaichiParam();
        // ArrayList初始化时，指定容量
        List<Map<String, Object>> resultList = Lists.newArrayListWithExpectedSize(size);
        // Holds the completion texts, so phrase options repeating one of them are skipped.
        List<String> allWords = new ArrayList<>();
        // comSuggest 主干
        CompletionSuggestion suggest = response.getSuggest().getSuggestion("comSuggest");
        // A missing comSuggest is allowed and becomes an empty entry list, letting the phrase path
        // run on its own.
        List<CompletionSuggestion.Entry> suggestEntries = suggest == null ? emptyList() : suggest.getEntries();
        // A comSuggest that is present with no entries ends the method at once, so phrase
        // suggestions are not read even if they exist.
        if (suggest != null && CollectionUtils.isEmpty(suggestEntries)) {
            return emptyList();
        }
        for (CompletionSuggestion.Entry entry : suggestEntries) {
            List<CompletionSuggestion.Entry.Option> options = entry.getOptions();
            if (CollectionUtils.isEmpty(options)) {
                continue;
            }
            for (CompletionSuggestion.Entry.Option op : options) {
                Map<String, Object> wordMap = new HashMap<>();
                // The option text is kept exactly as returned, both for display and for the
                // duplicate list.
                String temp = op.getText().toString();
                allWords.add(temp);
                // 高亮：自己手动加
                String highlightWord = temp.replaceFirst(Pattern.quote(queryWords.toLowerCase()),
                        Matcher.quoteReplacement("<em>" + escapeHtml(queryWords) + "</em>"));
                // Only the first match of the lowercased query is wrapped, matched literally and
                // case-sensitively. For example, query "Red" and option "red dress" give
                // "<em>Red</em> dress", showing the query's own case, while an option "Red dress"
                // has no lowercase "red" and stays unmarked.
                wordMap.put("suggestWord", temp);
                wordMap.put("highlightWord", highlightWord);
                resultList.add(wordMap);
            }
        }
        // 没查够输出数才查分词
        if (resultList.size() >= size) {
            // Example: with size 5 and six completion options, all six are returned here and
            // phrase suggestions are never read.
            return resultList;
        }
        // phraseSuggest
        PhraseSuggestion phraseSugg = response.getSuggest().getSuggestion("phraseSuggest");
        // A missing phraseSuggest yields null, which CollectionUtils.isEmpty treats the same as an
        // empty list.
        List<PhraseSuggestion.Entry> phraseSuggList = phraseSugg == null ? null : phraseSugg.getEntries();
        if (CollectionUtils.isEmpty(phraseSuggList)) {
            // Completion results alone are returned when there are no phrase entries to top them
            // up.
            return resultList;
        }
        // The non-greedy group removes each <em>…</em> span separately, leaving only the
        // unhighlighted words.
        String pattern = "(<em>)(.*?)(</em>)";
        for (PhraseSuggestion.Entry entry : phraseSuggList) {
            List<PhraseSuggestion.Entry.Option> options = entry.getOptions();
            if (CollectionUtils.isEmpty(options)) {
                continue;
            }
            for (PhraseSuggestion.Entry.Option op : options) {
                // This duplicate check covers completion texts only, not earlier phrase options.
                if (!allWords.contains(op.getText().toString())) {
                    // The request must ask for phrase highlighting with <em> tags: the highlighted
                    // text is used directly here, and the pattern above looks for <em> spans.
                    String highlightWord = op.getHighlighted().toString();
                    String temp = op.getText().toString();
                    // Splits on single spaces, so doubled spaces give empty strings, which the
                    // length test ignores.
                    String[] highlightWordList = highlightWord.replaceAll(pattern, "").split(" ");
                    // 去掉未高亮部分中长度不少于10的词
                    for (String word : highlightWordList) {
                        // Unhighlighted words of 10 or more characters are removed from both
                        // strings, wherever they occur. For example, "<em>red</em> dress
                        // abcdefghijk" becomes "<em>red</em> dress", and the plain text becomes
                        // "red dress".
                        if (word.length() >= 10) {
                            // trim only clears the ends, so removing a word from the middle leaves
                            // a double space. For example, "red abcdefghijk dress" becomes "red
                            // dress".
                            highlightWord = highlightWord.replace(word, "").trim();
                            temp = temp.replace(word, "").trim();
                        }
                    }
                    // temp 包含query，还得把temp的query单独加上高亮
                    if (temp.contains(queryWords.toLowerCase())) {
                        // The suggester's markup is dropped and rebuilt from temp, marking every
                        // match, not just the first as in the completion branch. For example,
                        // query "red" and temp "red red dress" give "<em>red</em> <em>red</em>
                        // dress".
                        highlightWord = temp.replace(queryWords.toLowerCase(), "<em>" + escapeHtml(queryWords) + "</em>");
                    }
                    // 塞进resultList
                    Map<String, Object> wordMap = new HashMap<>();
                    // When temp does not contain the query, highlightWord keeps the suggester's
                    // own markup, minus any long words removed above.
                    wordMap.put("suggestWord", temp);
                    wordMap.put("highlightWord", highlightWord);
                    resultList.add(wordMap);
                    // The break ends only this entry's options. Each later entry can still add one
                    // option before this check stops it.
                    if (resultList.size() >= size) {
                        break;
                    }
                }
            }
        }
        // Order is completion options first, then phrase options in entry order.
        return resultList;
    }

    private static List<TermVectorsResponse.TermVector> parseTermVectorResult(
            TaichiContext taichiContext, TermVectorsRequest termVectorsRequest, TermVectorsResponse response) {
        if (response == null) {
            return emptyList();
        }
        // No status check applies here; the list is returned as the library hands it back.
        List<TermVectorsResponse.TermVector> termVectorsList = response.getTermVectorsList();
        if (termVectorsList == null) {
            return emptyList();
        }
        return termVectorsList;
    }

    private static List<AnalyzeResponse.AnalyzeToken> parseAnalyzeResult(
            TaichiContext taichiContext, AnalyzeRequest analyzeRequest, AnalyzeResponse response) {
        if (response == null) {
            return emptyList();
        }
        // Token order is kept exactly as the response gives it.
        List<AnalyzeResponse.AnalyzeToken> tokens = response.getTokens();
        if (tokens == null) {
            return emptyList();
        }
        return tokens;
    }

    /**
     * Escapes the five HTML-special characters so the query can sit inside <em> markup. For
     * example, "a<b" becomes "a&lt;b". A null text throws.
     */
    private static String escapeHtml(String text) {
        // The capacity starts at the input length and grows as entities expand. For example, "a&b"
        // (3 chars) becomes "a&amp;b" (7 chars).
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Every other character, including non-ASCII, is copied unchanged.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns a fresh mutable list each time, so callers may add to any result.
     */
    private static <T> List<T> emptyList() {
        // Starts with capacity 2 and grows on add like any ArrayList.
        return new ArrayList<>(2);
    }

    private static <T> Map<String, T> emptyMap() {
        // Like emptyList, a new HashMap on each call, so one caller's additions never appear in
        // another caller's result.
        return new HashMap<>(2);
    }

    /**
     * Goes through EsSearchClient's static accessor rather than the cached esSearchClient field.
     */
    public static RestHighLevelClient getEsSearchClient(){
        // Callers using the raw client skip this class's parsers and get none of their null or
        // status handling.
        return EsSearchClient.getRestHighLevelClient();
    }

}
