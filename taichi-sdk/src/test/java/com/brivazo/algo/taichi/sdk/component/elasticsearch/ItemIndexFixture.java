/*
 * Starts a local Elasticsearch server on the configured port and rebuilds the item_search index
 * with four known items for tests that read from it. ready() must run before those tests. It is
 * synchronized, and a static flag set only after the bulk load succeeds means the work runs at
 * most once per JVM, while a setup that throws is tried again on the next call.
 */
package com.brivazo.algo.taichi.sdk.component.elasticsearch;

import com.brivazo.algo.taichi.sdk.config.ConfigManager;
import com.brivazo.algo.taichi.stubs.elasticsearch.ElasticsearchStandIn;

import java.net.BindException;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;

/**
 * Starts the Elasticsearch stand-in on the port of the elasticsearch.* settings (once per JVM; one
 * already listening there is used as is) and puts a fresh "item_search" index into it.
 */
public final class ItemIndexFixture {

    /**
     * Each document's _id and tradeItemId equal these ids, so tests can match hits by id.
     */
    public static final long RED_SUMMER_DRESS = 12000000001L;
    public static final long BLUE_JACKET = 12000000002L;
    public static final long RED_WOOL_DRESS = 12000000003L;
    public static final long GREEN_SHIRT = 12000000004L;

    /**
     * Read and written only inside the synchronized ready(), under the class lock.
     */
    private static boolean ready;

    private ItemIndexFixture() {
    }

    public static synchronized void ready() throws Exception {
        if (ready) {
            return;
        }
        try {
            // A BindException means the port is already taken; that is treated as the server
            // already running, and that server is used as is.
            ElasticsearchStandIn.start(ConfigManager.getSystemConfiguration().getInt("elasticsearch.port"));
        } catch (BindException alreadyRunning) {
            // the stand-in started from the README answers on this port
        }
        // The low-level client beneath the SDK's high-level client is used so raw REST JSON can be
        // sent.
        RestClient client = EsSearchClient.getRestHighLevelClient().getLowLevelClient();
        try {
            // Deleting first keeps no stale documents or mapping from an earlier run; any error
            // response is ignored, which covers an index that does not exist.
            client.performRequest(new Request("DELETE", "/item_search"));
        } catch (ResponseException absent) {
            // nothing to delete
        }
        Request create = new Request("PUT", "/item_search");
        // Only suggest (completion) and vec (3 dimensions, cosine similarity) are mapped
        // explicitly; the kNN scores checked in the tests rely on the cosine setting.
        create.setJsonEntity("{\"mappings\":{\"properties\":{"
                + "\"suggest\":{\"type\":\"completion\"},"
                + "\"vec\":{\"type\":\"dense_vector\",\"dims\":3,\"similarity\":\"cosine\"}}}}");
        client.performRequest(create);
        Request bulk = new Request("POST", "/_bulk");
        // refresh=true makes the documents searchable as soon as the bulk call returns, so tests
        // that run right after see them.
        bulk.addParameter("refresh", "true");
        // The documents vary the suggest form (an array with weight, a single input with weight, a
        // plain string) and the image form; the shirt has no image.
        bulk.setJsonEntity(doc(RED_SUMMER_DRESS, "{\"tradeItemId\":" + RED_SUMMER_DRESS + ",\"title\":\"Red summer dress\",\"brand\":\"Acme\","
                        + "\"image\":\"https://img.example/items/1.jpg?w=200\",\"algo_update_product\":1,"
                        + "\"suggest\":{\"input\":[\"red dress\",\"summer dress\"],\"weight\":5},\"vec\":[1,0,0]}")
                + doc(BLUE_JACKET, "{\"tradeItemId\":" + BLUE_JACKET + ",\"title\":\"Blue denim jacket\",\"brand\":\"Acme\","
                        + "\"image\":\"items/2.jpg\",\"suggest\":{\"input\":\"red jacket\",\"weight\":2},\"vec\":[0,1,0]}")
                + doc(RED_WOOL_DRESS, "{\"tradeItemId\":" + RED_WOOL_DRESS + ",\"title\":\"Red wool dress\",\"brand\":\"Zeta\","
                        + "\"image\":\"/items/3.jpg\",\"suggest\":\"red wool dress\",\"vec\":[0.8,0.2,0]}")
                + doc(GREEN_SHIRT, "{\"tradeItemId\":" + GREEN_SHIRT + ",\"title\":\"Green linen shirt\",\"brand\":\"Zeta\","
                        + "\"suggest\":\"green shirt\",\"vec\":[0,0,1]}"));
        client.performRequest(bulk);
        ready = true;
    }

    /**
     * A bulk pair is an action line naming index and _id, then the source line, each ending in a
     * newline as the bulk format requires.
     */
    private static String doc(long id, String source) {
        return "{\"index\":{\"_index\":\"item_search\",\"_id\":\"" + id + "\"}}\n" + source + "\n";
    }
}
