/*
 * Checks the SDK's shared EsSearchClient against the four-document item_search index that
 * ItemIndexFixture loads before the tests. Get and multi-get use the high-level request types,
 * while kNN search uses the typed KnnSearchRequest on the other client. Both tests also show how a
 * missing index is reported: null from single calls and a failed slot in multi-get.
 */
package com.brivazo.algo.taichi.sdk.component.elasticsearch;

import co.elastic.clients.elasticsearch.core.KnnSearchRequest;
import co.elastic.clients.elasticsearch.core.KnnSearchResponse;
import co.elastic.clients.elasticsearch.core.search.Hit;
import com.brivazo.algo.taichi.sdk.component.TaichiComponents;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.get.MultiGetItemResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.brivazo.algo.taichi.sdk.component.elasticsearch.ItemIndexFixture.BLUE_JACKET;
import static com.brivazo.algo.taichi.sdk.component.elasticsearch.ItemIndexFixture.GREEN_SHIRT;
import static com.brivazo.algo.taichi.sdk.component.elasticsearch.ItemIndexFixture.RED_SUMMER_DRESS;
import static com.brivazo.algo.taichi.sdk.component.elasticsearch.ItemIndexFixture.RED_WOOL_DRESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SDK's shared client (7.17 high-level client and the 8.x client on the same low-level
 * client) against the Elasticsearch stand-in holding four items.
 */
class EsSearchClientTest {

    /**
     * ready() does its work only once per JVM, so other test classes that call it do not rebuild
     * the index.
     */
    @BeforeAll
    static void items() throws Exception {
        ItemIndexFixture.ready();
    }

    @Test
    void getAndMultiGetReadTheStoredDocuments() {
        EsSearchClient client = TaichiComponents.getEsSearchClient();
        // Source filtering keeps only title and brand, so the returned map holds exactly those two
        // fields.
        GetResponse shirt = client.get(new GetRequest("item_search", String.valueOf(GREEN_SHIRT))
                .fetchSourceContext(new FetchSourceContext(true, new String[]{"title", "brand"}, null)));
        assertEquals(Map.of("title", "Green linen shirt", "brand", "Zeta"), shirt.getSourceAsMap());
        // An unknown index gives null rather than an exception.
        assertNull(client.get(new GetRequest("no_such_index", "42")));

        MultiGetItemResponse[] items = client.mget(new MultiGetRequest()
                .add("item_search", String.valueOf(BLUE_JACKET))
                .add("no_such_index", "1")).getResponses();
        // Responses follow request order: slot 0 holds the jacket, and slot 1 is failed because
        // its index does not exist.
        assertEquals("Blue denim jacket", items[0].getResponse().getSourceAsMap().get("title"));
        assertTrue(items[1].isFailed());
    }

    @Test
    @SuppressWarnings("unchecked")
    void knnSearchFindsTheNearestVectors() {
        EsSearchClient client = TaichiComponents.getEsSearchClient();
        KnnSearchResponse<Map<String, Object>> nearest = client.knnSearch(KnnSearchRequest.of(r -> r.index("item_search")
                .knn(k -> k.field("vec").queryVector(1f, 0f, 0f).k(2).numCandidates(10))));
        List<Hit<Map<String, Object>>> hits = nearest.hits().hits();
        assertEquals(Arrays.asList(String.valueOf(RED_SUMMER_DRESS), String.valueOf(RED_WOOL_DRESS)),
                hits.stream().map(Hit::id).collect(Collectors.toList()));
        // Cosine similarity is scored as (1 + cos) / 2: [1,0,0] against itself gives 1.0;
        // [0.8,0.2,0] has norm sqrt(0.68) ≈ 0.8246, cos ≈ 0.970 and score ≈ 0.985; the jacket and
        // the shirt have cos 0 and score 0.5, so k = 2 leaves them out.
        assertEquals(1.0, hits.get(0).score(), 1e-6);
        assertEquals((1 + 0.8 / Math.sqrt(0.68)) / 2, hits.get(1).score(), 1e-6);
        assertEquals("Red summer dress", hits.get(0).source().get("title"));

        // kNN on a missing index also yields null.
        assertNull(client.knnSearch(KnnSearchRequest.of(r -> r.index("no_such_index")
                .knn(k -> k.field("vec").queryVector(1f, 0f, 0f).k(1).numCandidates(10)))));
    }
}
