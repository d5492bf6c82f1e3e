/*
 * A provider whose getSource never returns source: every call throws SourceAccessException with a
 * not-implemented message.
 */
package com.brivazo.algo.taichi.beans.source.impl.provider;

import com.brivazo.algo.taichi.beans.source.impl.ISourceProvider;
import com.brivazo.algo.taichi.beans.source.impl.exception.SourceAccessException;

public class LocalShareSourceProvider implements ISourceProvider {

    @Override
    public String getSource(String sourceName) throws SourceAccessException {
        throw new SourceAccessException("LocalShareSourceProvider 暂未实现");
    }
}
