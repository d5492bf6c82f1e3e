/*
 * Holds public string constants, each naming a search index except one that names a field; the
 * class has no methods or state, so callers reference these values directly by constant name.
 */
package com.brivazo.algo.taichi.sdk.entity;

public class ESConstants {
    /**
     * Modifier order varies between final static and static final, but Java treats both alike;
     * each is a compile-time constant copied into callers, so changing a value means recompiling
     * them.
     */
    public final static String INDEX_SITE_SEARCH = "source_search";
    public static final String INDEX_ITEM_WORD_SEARCH = "item_word_info";
    public static final String INDEX_NEW_ITEM_WORD_SEARCH = "new_item_word_info";
    public static final String INDEX_QUERY_TO_CID = "query_to_cid";
    public static final String INDEX_QUERY_NER_RESULT = "query_ner_result";
    public static final String INDEX_LEMMA_ITEM_WORD_SEARCH = "lemmatization_item_word_info";
    public static final String INDEX_ITEM_SEARCH = "item_search";
    /**
     * The only non-index constant: a field name whose value is origin_title, whatever its name
     * suggests.
     */
    public static final String FIELD_ALGO_TITLE = "origin_title";
    public final static String INDEX_ITEM_LIST_SEARCH = "item_list";
    public final static String INDEX_ITEM_LIST_FEED_SEARCH = "item_list_feed";
    public final static String INDEX_USER_BEHAVIOR_SEARCH = "ups";
    public static final String INDEX_THESAURUS_SEARCH = "thesaurus";
    public static final String INDEX_KEYWORD_RELATION_SEARCH = "query_search";
    public static final String INDEX_WEBSITE_RELATION_SEARCH = "website_valid_search";
    public static final String INDEX_CATEGORY_SEARCH = "category_search";
    public static final String INDEX_ALBUM_SEARCH = "album_search";
    public static final String INDEX_RANK_SEARCH = "rank_search";
    public static final String INDEX_SOURCE_SITE_AUDIT_SEARCH = "source_site_audit_search";
    public static final String INDEX_HOT_WORDS = "hot_words_amz123_filter";
    public static final String INDEX_USER_PIN = "user_pin_search";

}
