/*
 * Looks up a bean's source text by name and reports failure with SourceAccessException.
 */
package com.brivazo.algo.taichi.beans.source.impl;

import com.brivazo.algo.taichi.beans.source.impl.exception.SourceAccessException;

/**
 * @desc source提供者
 */
public interface ISourceProvider {

    String getSource(String beanName) throws SourceAccessException;
}
