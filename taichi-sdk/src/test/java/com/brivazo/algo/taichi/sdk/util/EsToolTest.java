/*
 * Calls each EsTool method through one shared TaichiContext against an item_search index of four
 * items set up by ItemIndexFixture. The tests cover plain and future-based search with fetched
 * sources, and terms aggregations in single and multi search. They also cover completion plus
 * phrase suggestions under a result limit, and term vectors and analyzer tokens. A last test
 * checks the empty result or exception each method gives when Elasticsearch rejects the request.
 */
package com.brivazo.algo.taichi.sdk.util;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.core.TermVectorsRequest;
import org.elasticsearch.client.core.TermVectorsResponse;
import org.elasticsearch.client.indices.AnalyzeRequest;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.suggest.SuggestBuilder;
import org.elasticsearch.search.suggest.SuggestBuilders;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.brivazo.algo.taichi.sdk.component.elasticsearch.ItemIndexFixture.BLUE_JACKET;
import static com.brivazo.algo.taichi.sdk.component.elasticsearch.ItemIndexFixture.GREEN_SHIRT;
import static com.brivazo.algo.taichi.sdk.component.elasticsearch.ItemIndexFixture.RED_SUMMER_DRESS;
import static com.brivazo.algo.taichi.sdk.component.elasticsearch.ItemIndexFixture.RED_WOOL_DRESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * EsTool through the SDK's shared client against the Elasticsearch stand-in holding four items.
 */
class EsToolTest {

    private static TaichiContext context;

    @BeforeAll
    static void items() throws Exception {
        com.brivazo.algo.taichi.sdk.component.elasticsearch.ItemIndexFixture.ready();
        TaichiParam param = new TaichiParam();
        param.setCode("search");
        context = new TaichiContext();
        context.initParam(param);
    }

    private static SearchRequest items(SearchSourceBuilder source) {
        return new SearchRequest("item_search").source(source);
    }

    private static Map<String, Object> item(long id, String brand) {
        Map<String, Object> item = new HashMap<>();
        item.put("tradeItemId", id);
        item.put("brand", brand);
        return item;
    }

    /**
     * Turns a terms aggregation into a map from bucket key to doc count; Collectors.toMap would
     * throw on a repeated key, and terms buckets carry distinct keys.
     */
    private static Map<String, Long> counts(Aggregation aggregation) {
        return ((Terms) aggregation).getBuckets().stream().collect(Collectors.toMap(Terms.Bucket::getKeyAsString, Terms.Bucket::getDocCount));
    }

    @Test
    void searchGivesTheFetchedSourcesOfTheMatchingItemsSyncAndAsync() throws Exception {
        // Matches the title term red, keeps only items that have an image and fetches just
        // tradeItemId and brand; the sync and the future-based call must give the same two maps in
        // the same order.
        SearchRequest redWithImage = items(new SearchSourceBuilder()
                .query(QueryBuilders.boolQuery().must(QueryBuilders.termQuery("title", "red")).filter(QueryBuilders.existsQuery("image")))
                .fetchSource(new String[]{"tradeItemId", "brand"}, null));
        List<Map<String, Object>> expected = Arrays.asList(item(RED_SUMMER_DRESS, "Acme"), item(RED_WOOL_DRESS, "Zeta"));
        assertEquals(expected, EsTool.search(context, redWithImage));
        assertEquals(expected, EsTool.searchWithCompletableFuture(context, redWithImage).get(10, TimeUnit.SECONDS));
    }

    @Test
    void aggregationsAndMultiSearchAnswerEachRequestInOrder() {
        // size(0) returns no hits, only the aggregation; across all four items the brands split
        // Acme 2 and Zeta 2.
        SearchRequest allBrands = items(new SearchSourceBuilder().size(0).aggregation(AggregationBuilders.terms("brands").field("brand.keyword")));
        // Limiting the terms to one bucket over the red items keeps just the top brand, so the
        // answer is Acme 1.
        SearchRequest redBrands = items(new SearchSourceBuilder().size(0).query(QueryBuilders.termQuery("title", "red"))
                .aggregation(AggregationBuilders.terms("brands").field("brand.keyword").size(1)));
        assertEquals(Map.of("Acme", 2L, "Zeta", 2L), counts(EsTool.searchAgg(context, allBrands).get("brands")));
        // Answers come back as a list in the order the requests were added.
        List<Map<String, Aggregation>> aggs = EsTool.msearchAgg(context, new MultiSearchRequest().add(allBrands).add(redBrands));
        assertEquals(Map.of("Acme", 2L, "Zeta", 2L), counts(aggs.get(0).get("brands")));
        assertEquals(Map.of("Acme", 1L), counts(aggs.get(1).get("brands")));

        // The middle request names a missing index; its slot becomes an empty list, while the
        // third request still answers at index 2 with three maps holding only tradeItemId.
        MultiSearchRequest searches = new MultiSearchRequest()
                .add(items(new SearchSourceBuilder().query(QueryBuilders.idsQuery().addIds(String.valueOf(GREEN_SHIRT))).fetchSource("brand", null)))
                .add(new SearchRequest("no_such_index"))
                .add(items(new SearchSourceBuilder().query(QueryBuilders.matchAllQuery()).size(3).fetchSource("tradeItemId", null)));
        assertEquals(Arrays.asList(
                Arrays.asList(Map.of("brand", "Zeta")),
                Arrays.asList(),
                Arrays.asList(Map.of("tradeItemId", RED_SUMMER_DRESS), Map.of("tradeItemId", BLUE_JACKET), Map.of("tradeItemId", RED_WOOL_DRESS))),
                EsTool.msearch(context, searches));
    }

    @Test
    void suggestionsTakeEveryCompletionThenTopUpWithPhraseCorrections() {
        // Completion on prefix Red asks for up to five entries, and the phrase suggester corrects
        // the misspelt title text, with its highlight wrapped in em tags.
        SearchRequest suggest = items(new SearchSourceBuilder().size(0).suggest(new SuggestBuilder()
                .addSuggestion("comSuggest", SuggestBuilders.completionSuggestion("suggest").prefix("Red").size(5))
                .addSuggestion("phraseSuggest", SuggestBuilders.phraseSuggestion("title").text("red linen shrt").highlight("<em>", "</em>"))));
        List<String> words = Arrays.asList("red dress", "red jacket", "red wool dress", "red linen shirt");
        // Each expected entry pairs the word with its highlighted form; for example red dress
        // gives <em>Red</em> dress.
        List<Map<String, Object>> expected = words.stream()
                .map(w -> Map.<String, Object>of("suggestWord", w, "highlightWord", w.replace("red", "<em>Red</em>")))
                .collect(Collectors.toList());
        // With limit 5 the three completions come first and one phrase correction tops the list up
        // to four; with limit 3 the completions alone fill it.
        assertEquals(expected, EsTool.searchSuggest(context, suggest, "Red", 5));
        assertEquals(expected.subList(0, 3), EsTool.searchSuggest(context, suggest, "Red", 3));

        SearchRequest completionOnly = items(new SearchSourceBuilder().size(0).suggest(new SuggestBuilder()
                .addSuggestion("comSuggest", SuggestBuilders.completionSuggestion("suggest").prefix("Red").size(5))));
        // Without a phrase suggestion only the three completions remain, and with only the phrase
        // suggestion the single correction is returned.
        assertEquals(expected.subList(0, 3), EsTool.searchSuggest(context, completionOnly, "Red", 5));
        SearchRequest phraseOnly = items(new SearchSourceBuilder().size(0).suggest(new SuggestBuilder()
                .addSuggestion("phraseSuggest", SuggestBuilders.phraseSuggestion("title").text("red linen shrt").highlight("<em>", "</em>"))));
        assertEquals(expected.subList(3, 4), EsTool.searchSuggest(context, phraseOnly, "Red", 5));
    }

    @Test
    void termVectorsAndAnalyzerTokensComeFromTheText() {
        // Term vectors of the summer dress title, with term statistics turned on so each term
        // carries its doc frequency.
        TermVectorsRequest request = new TermVectorsRequest("item_search", String.valueOf(RED_SUMMER_DRESS));
        request.setFields("title");
        request.setTermStatistics(true);
        List<TermVectorsResponse.TermVector> vectors = EsTool.termVector(context, request);
        assertEquals(1, vectors.size());
        assertEquals(4, vectors.get(0).getFieldStatistics().getDocCount());
        // Each term is shown as term:docFreq:startOffset of its first token; offsets 0, 4 and 11
        // fit a title reading red summer dress, and red and dress each occur in two items.
        assertEquals(Arrays.asList("dress:2:11", "red:2:0", "summer:1:4"), vectors.get(0).getTerms().stream()
                .map(t -> t.getTerm() + ":" + t.getDocFreq() + ":" + t.getTokens().get(0).getStartOffset())
                .collect(Collectors.toList()));

        // The standard analyzer lowercases and splits at hyphen, comma and space, so Red-Dress, 2
        // pcs yields red, dress, 2 and pcs at positions 0 to 3.
        List<String> tokens = EsTool.analyze(context, AnalyzeRequest.withGlobalAnalyzer("standard", "Red-Dress, 2 pcs"))
                .stream().map(t -> t.getTerm() + "@" + t.getPosition()).collect(Collectors.toList());
        assertEquals(Arrays.asList("red@0", "dress@1", "2@2", "pcs@3"), tokens);
    }

    @Test
    void failedCallsGiveEmptyResults() {
        // Every synchronous call against a missing index or analyzer gives an empty collection
        // instead of throwing.
        SearchRequest missing = new SearchRequest("no_such_index");
        assertTrue(EsTool.search(context, missing).isEmpty());
        assertTrue(EsTool.searchAgg(context, missing).isEmpty());
        assertTrue(EsTool.searchSuggest(context, missing, "red", 5).isEmpty());
        assertTrue(EsTool.termVector(context, new TermVectorsRequest("no_such_index", "1")).isEmpty());
        assertTrue(EsTool.analyze(context, AnalyzeRequest.withGlobalAnalyzer("no_such_analyzer", "red")).isEmpty());
        // The future-based search fails instead; get wraps the cause in ExecutionException, and
        // the cause's message must name the missing index.
        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> EsTool.searchWithCompletableFuture(context, missing).get(10, TimeUnit.SECONDS));
        assertTrue(failed.getCause().getMessage().contains("no such index"), failed.getCause().getMessage());
    }
}
