package com.brivazo.algo.taichi.admin.service.common.publish;

import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;
import java.util.stream.Collectors;

/**
 * What one publish request carries through the state machine: the business (which picks the
 * action), the ids of its rows, the comment and the user.
 */
@Data
@Accessors(chain = true)
public class PublishContext {

    private String business;

    private List<Long> ids;

    private String comment;

    private String userName;

    /**
     * The ids as Integer, for the tables keyed by Integer.
     */
    public List<Integer> fetchListIds() {
        return ids.stream().map(Long::intValue).collect(Collectors.toList());
    }
}
