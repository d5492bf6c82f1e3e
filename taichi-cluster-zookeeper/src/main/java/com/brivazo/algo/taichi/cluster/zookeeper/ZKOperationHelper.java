/*
 * Static helpers over a Curator client for the cluster's ZooKeeper layout. `/nodes/<id>` holds
 * each node's JSON record as an ephemeral node. `/notice/<id>` is a persistent mailbox directory
 * whose children are request and response notices named by notice id. The start helpers must run
 * in order: startSafe, then toAsyncClient. The async helpers only build and return futures; the
 * caller decides whether to join them or chain on them.
 */
package com.brivazo.algo.taichi.cluster.zookeeper;

import com.brivazo.algo.taichi.cluster.api.domain.NodeInfo;
import com.brivazo.algo.taichi.cluster.api.domain.NoticeRequest;
import com.brivazo.algo.taichi.cluster.api.domain.NoticeResponse;

import java.util.Collections;
import java.util.EnumSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.x.async.AsyncCuratorFramework;
import org.apache.curator.x.async.AsyncStage;
import org.apache.curator.x.async.api.CreateOption;
import org.apache.curator.x.async.api.DeleteOption;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZKOperationHelper {

    private static final Logger log = LoggerFactory.getLogger(ZKOperationHelper.class);

    /**
     * Parent of the node registry; each child is named by a node id and holds that node's record
     * as JSON bytes.
     */
    public static final String NODES_PATH = "/nodes";

    /**
     * Parent of the per-node mailboxes; nodeNoticePath builds each mailbox path under it.
     */
    public static final String NOTICE_PATH = "/notice";

    /**
     * Starts only from LATENT, so a second call throws instead of restarting. It then waits up to
     * 60 s and throws on timeout. An interrupt is kept on the thread and throws as well.
     */
    public static void startSafe(CuratorFramework curator) {
        if (!CuratorFrameworkState.LATENT.equals(curator.getState())) {
            throw new IllegalStateException("curator is already started!");
        }
        curator.start();
        try {
            if (!curator.blockUntilConnected(60, TimeUnit.SECONDS)) {
                throw new RuntimeException("connect zookeeper timeout in 60s");
            }
        } catch (InterruptedException e) {
            log.warn("waiting zookeeper connection interrupted!");
            Thread.currentThread().interrupt();
            throw new RuntimeException("waiting zookeeper connection interrupted", e);
        }
    }

    /**
     * Accepts only a STARTED client, so it belongs after startSafe; a latent or closed client
     * throws.
     */
    public static AsyncCuratorFramework toAsyncClient(CuratorFramework curator) {
        if (!CuratorFrameworkState.STARTED.equals(curator.getState())) {
            throw new IllegalStateException("curator is not started!");
        }
        return AsyncCuratorFramework.wrap(curator);
    }

    /**
     * The check is true only when /nodes exists and has at least one child. checkExists yields a
     * null Stat when the path is absent, so a cluster that never registered a node reports false
     * rather than failing.
     */
    public static boolean isCusterAlive(CuratorFramework curator) throws Exception {

        Stat stat = curator.checkExists().forPath(NODES_PATH);

        if (stat == null) {
            return false;
        }

        return stat.getNumChildren() > 0;

    }

    /**
     * Ephemeral, so the record disappears when the creating session ends. Because this is a plain
     * create, it fails if a record with the same id already exists.
     */
    public static CompletableFuture<String> saveNodeInfo(AsyncCuratorFramework async, NodeInfo nodeInfo) {

        String nodePath = NODES_PATH + "/" + nodeInfo.getId();

        return async.create()
                .withMode(CreateMode.EPHEMERAL)
                .forPath(nodePath, nodeInfo.toJSONBytes())
                .toCompletableFuture();
    }

    public static String nodeNoticePath(NodeInfo nodeInfo) {
        return NOTICE_PATH + "/" + nodeInfo.getId();
    }

    /**
     * Persistent, with parents created, so /notice need not exist beforehand. A directory that is
     * already there, as when a new session starts listening again, is kept.
     */
    public static CompletableFuture<String> initNoticePath(AsyncCuratorFramework async, String noticePath) {
        return async.create()
                .withOptions(
                    EnumSet.of(CreateOption.createParentsIfNeeded, CreateOption.setDataIfExists),
                    CreateMode.PERSISTENT)
                .forPath(noticePath)
                .toCompletableFuture();
    }

    /**
     * Plain delete without the children option, so ZooKeeper refuses it while the mailbox still
     * holds notices.
     */
    public static CompletableFuture<Void> deleteNoticePath(
                    AsyncCuratorFramework async, String noticePath) {
        return async.delete()
                    .forPath(noticePath)
                    .toCompletableFuture();
    }

    /**
     * setData requires the record to exist already. The completed value is the new Stat rendered
     * as text, not the node path.
     */
    public static CompletableFuture<String> updateNodeInfo(AsyncCuratorFramework async, NodeInfo nodeInfo) {

        String nodePath = NODES_PATH + "/" + nodeInfo.getId();

        return async.setData()
                .forPath(nodePath, nodeInfo.toJSONBytes())
                .toCompletableFuture()
                .thenApply(Stat::toString);
    }

    /**
     * A request goes into the target node's mailbox, named by its notice id. It is persistent so
     * it survives the sender's session. Parents are not created, so the create fails if the
     * target's mailbox does not exist. A second request with the same notice id also fails.
     */
    public static CompletableFuture<String> saveRequest(
                        AsyncCuratorFramework async, NodeInfo toNode,
                        NoticeRequest noticeRequest) {

        String noticePath = nodeNoticePath(toNode)
                + "/" + noticeRequest.getNoticeId();

        return async.create()
            .withMode(CreateMode.PERSISTENT)
            .forPath(noticePath, noticeRequest.toJSONBytes())
            .toCompletableFuture();
    }

    /**
     * A response goes into the requester's mailbox under the original request's notice id, so the
     * requester can match it. The same failure cases as saveRequest apply.
     */
    public static CompletableFuture<String> saveResponse(
                        AsyncCuratorFramework async, NodeInfo fromNode,
                        NoticeResponse noticeResponse) {

        String noticePath = nodeNoticePath(fromNode)
                + "/" + noticeResponse.getNoticeRequest().getNoticeId();

        return async.create()
            .withMode(CreateMode.PERSISTENT)
            .forPath(noticePath, noticeResponse.toJSONBytes())
            .toCompletableFuture();
    }

    /**
     * Deletes the notice together with any children it may have.
     */
    public static CompletableFuture<Void> deleteNotice(
                        AsyncCuratorFramework async, String noticePath) {
        return async.delete()
                    .withOptions(Collections.singleton(DeleteOption.deletingChildrenIfNeeded))
                    .forPath(noticePath)
                    .toCompletableFuture();
    }
}
