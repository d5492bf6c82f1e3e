package com.brivazo.algo.taichi.server.common;

import java.util.List;

/**
 * 数据改动的提供者
 * 数据提供者实现类职责：
 * 1.注册Listener，并记录
 * 2.数据变更的时候，聚合变更信息，并且调用 Listener#onChange 方法
 *
 * @param <Data> 最大单位的元信息
 * @param <DataEventType> 该元数据下的事件类型（例如增加、删除、变更）
 */
public interface GenericDataProvider<Data, DataEventType> {

    /**
     * 获取全量数据，使用时需要注意
     */
    public List<Data> getAll();

    public void addListener(GenericDataListener<Data, DataEventType> listener);

    public void removeListener(GenericDataListener<Data, DataEventType> listener);

    /**
     * Call after data changes. Every registered listener receives this event through onChange.
     */
    public void emitChange(EventSource<Data, DataEventType> changeEvent);

}
