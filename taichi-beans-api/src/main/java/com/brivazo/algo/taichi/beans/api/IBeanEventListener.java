/*
 * Callback that receives a BeanLifeCycleEvent together with the lastBean and newBean objects.
 */
package com.brivazo.algo.taichi.beans.api;

public interface IBeanEventListener {

    void onEvent(BeanLifeCycleEvent event, Object lastBean, Object newBean);

}
