/*
 * Keeps the known cluster nodes in memory as a snapshot list and fans each effective change out to
 * the registered selectors. The mutators are synchronized and copy-on-write: they build a new
 * list, swap it into the atomic reference, then call onNodeChange with a fresh copy. Readers of
 * nodeInfosView therefore only ever see a fully built list. Each selector gets its own copy,
 * filters it with select, and receives the result through onSelected.
 */
package com.brivazo.algo.taichi.cluster.api.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMemoryNodeCache implements NodeProvider {

    private static final Logger log = LoggerFactory.getLogger(InMemoryNodeCache.class);

    /**
     * Selectors in registration order, with duplicates (by equals) kept out by addSelector.
     */
    private final List<NodeSelector> nodeSelectors = new ArrayList<>();

    private final AtomicReference<List<NodeInfo>> nodeInfosRef = new AtomicReference<>(new ArrayList<>());

    public List<NodeInfo> nodeInfosView(){
        return new ArrayList<>(nodeInfosRef.get());
    }

    public synchronized void addOrReplaceNodeAtomic(NodeInfo changingNode){
        if(changingNode == null){
            return;
        }
        List<NodeInfo> oldNodes = nodeInfosRef.get();
        final List<NodeInfo> newNodes = new ArrayList<>(oldNodes.size()+1);


        boolean isAdd = true;
        for (NodeInfo oldNode : oldNodes) {
            // Every existing entry with the same id is replaced in place, so list order is kept;
            // an unseen id is appended at the end.
            if(changingNode.getId().equals(oldNode.getId())){
                newNodes.add(changingNode);
                isAdd = false;
            } else {
                newNodes.add(oldNode);
            }
        }

        if(isAdd){
            newNodes.add(changingNode);
        }

        nodeInfosRef.set(newNodes);
        onNodeChange(nodeInfosView());
    }

    public synchronized void removeNodeAtomic(NodeInfo changingNode){
        if(changingNode == null){
            return;
        }
        List<NodeInfo> oldNodes = nodeInfosRef.get();
        final List<NodeInfo> newNodes = new ArrayList<>(oldNodes.size());

        boolean removed = false;
        for (NodeInfo oldNode : oldNodes) {
            if(changingNode.getId().equals(oldNode.getId())){
                removed = true;
            } else {
                newNodes.add(oldNode);
            }
        }

        // Nothing matched, so the snapshot stays as it is and no selector is notified.
        if(!removed){
            return;
        }

        nodeInfosRef.set(newNodes);
        onNodeChange(nodeInfosView());
    }


    @Override
    public synchronized void addSelector(NodeSelector nodeSelector) {
        if(!nodeSelectors.contains(nodeSelector)){
            nodeSelectors.add(nodeSelector);
        }
    }


    @Override
    public void onNodeChange(List<NodeInfo> nodes) {
        for (NodeSelector nodeSelector : nodeSelectors) {
            try {
                List<NodeInfo> selected = nodeSelector.select(new ArrayList<>(nodes));
                nodeSelector.onSelected(selected);
            } catch (Throwable t){
                log.error("trigger onNodeChange error: {}", t.getMessage(), t);
            }
        }
    }


}
