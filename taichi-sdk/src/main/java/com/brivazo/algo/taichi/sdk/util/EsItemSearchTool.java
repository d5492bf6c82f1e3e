/*
 * Builds an Elasticsearch request against the item_search index that fetches documents by id.
 * itemDetailQuery wraps an ids query in a bool filter and optionally adds an exists filter for
 * each required field. It sizes the page to the number of ids and limits the returned source to
 * the fl fields.
 */
package com.brivazo.algo.taichi.sdk.util;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;

import java.util.List;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsItemSearchTool {

    private static final Logger log = LoggerFactory.getLogger(EsItemSearchTool.class);

    public static SearchRequest itemDetailQuery(
            TaichiContext taichiContext, List<String> itemIds, String[] fl, String[] mustExistsFields) {
        QueryBuilder productIdsQuery = QueryBuilders.idsQuery().addIds(itemIds.toArray(new String[0]));
        // Filter context is used, so matches are not scored.
        BoolQueryBuilder query = QueryBuilders.boolQuery().filter(productIdsQuery);
        // A null or empty mustExistsFields adds no extra filter; otherwise every listed field must
        // be present for a document to match.
        if (mustExistsFields != null && mustExistsFields.length > 0) {
            for (String mustExistsField : mustExistsFields) {
                query.filter(QueryBuilders.existsQuery(mustExistsField));
            }
        }
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();

        sourceBuilder.query(query);
        sourceBuilder.from(0);
        // The size equals the id count so one page can hold every requested document; for example,
        // 20 ids ask for up to 20 hits.
        sourceBuilder.size(itemIds.size());
        // fl is the include list with no excludes, so only those fields come back in each hit's
        // source.
        sourceBuilder.fetchSource(fl, null);

        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }
}
