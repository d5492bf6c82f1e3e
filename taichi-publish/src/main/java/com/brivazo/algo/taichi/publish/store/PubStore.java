/*
 * A store of string content addressed by path. It supports copy, listing, existence checks and
 * delete, and offers two URI builders, one for the online environment and one for pre.
 */
package com.brivazo.algo.taichi.publish.store;

import java.util.List;

public interface PubStore {
    
    URIBuilder getPreEnvBuilder();

    URIBuilder getURIBuilder();

    void copy(String src, String des) throws Exception;

    List<String> list(String path) throws Exception;

    void write(String path, String content) throws Exception;

    String read(String path) throws Exception;

    boolean exists(String path) throws Exception;

    void delete(String path) throws Exception;

    void destroy();

}
