/*
 * Callback given each decoded change event; the result it returns is sent back to the notifying
 * node.
 */
package com.brivazo.algo.taichi.publish.biz;

import com.brivazo.algo.taichi.common.domain.InvokeRet;
import com.brivazo.algo.taichi.publish.domain.ContentChangedEvent;

public interface ContentListener {
    InvokeRet contentChanged(ContentChangedEvent contentChangedEvent);
}
