package com.brivazo.algo.taichi.sdk.entity;

import lombok.Data;

/**
 * The answer of the Faiss search service, parsed from JSON.
 */
@Data
public class FaissResult {

    private FaissValue data;

}
