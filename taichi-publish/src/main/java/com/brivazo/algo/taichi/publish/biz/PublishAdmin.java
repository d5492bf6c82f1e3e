/*
 * Admin node logic over the shared store. Versioned bodies are written once under a history path,
 * copied to a per-key latest path, and broadcast to cluster nodes selected by role, whose replies
 * are then checked. Each store operation uses the online URI builder unless env equals "pre",
 * which selects the pre-environment builder; the one-argument overloads pass "online". publish
 * writes, copies and sends a MODIFIED event carrying the latest body, while delete removes the
 * latest path and sends a DELETED event.
 */
package com.brivazo.algo.taichi.publish.biz;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.brivazo.algo.taichi.cluster.api.domain.NodeSelector;
import com.brivazo.algo.taichi.cluster.api.domain.NodeSelectors;
import com.brivazo.algo.taichi.cluster.api.domain.NoticeResponse;
import com.brivazo.algo.taichi.publish.common.Keys;
import com.brivazo.algo.taichi.publish.domain.Content;
import com.brivazo.algo.taichi.publish.domain.ContentChangedEvent;
import com.brivazo.algo.taichi.publish.domain.EventType;
import com.brivazo.algo.taichi.publish.domain.Header;
import com.brivazo.algo.taichi.publish.domain.PubResult;
import com.brivazo.algo.taichi.publish.store.URIBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishAdmin extends Endpoint implements Admin {
    private static final Logger log = LoggerFactory.getLogger (PublishAdmin.class);

    /**
     * Holder idiom: the JVM initializes this class, and so builds the single PublishAdmin and
     * joins the cluster, on the first call to getInstance.
     */
    public static class PublishAdminInstance {
        private static final PublishAdmin publishAdmin = new PublishAdmin ();
    }

    public static final PublishAdmin getInstance () {
        return PublishAdminInstance.publishAdmin;
    }

    private PublishAdmin () {
        super (getNodeRole ());
    }

    /**
     * Splits roles on commas and skips empty pieces; with nothing configured the node is an admin.
     * For example "admin,,server" gives {admin, server}, but pieces are not trimmed one by one, so
     * "admin, server" yields "admin" and " server".
     */
    public static Set<String> getNodeRole () {
        String nodeRoles = getNodeRoleFromEnv ();
        if (StringUtils.isEmpty (nodeRoles)) {
            nodeRoles = NODE_ROLE_ADMIN;
        }
        Set<String> roles = new HashSet<> ();
        String roleNames[] = nodeRoles.split (",");
        for (String t : roleNames) {
            if (!StringUtils.isEmpty (t)) {
                roles.add (t);
            }
        }
        return roles;
    }

    /**
     * Only the latest entry is removed, and that happens before any notice is sent; history
     * versions stay in the store.
     */
    public PubResult delete (Set<String> roles, Header header, long timeMillis, String env) throws Exception {
        ContentChangedEvent event = preparedDeletedEvent (header, env);
        return publish (roles, event, timeMillis);
    }

    @Override
    public void store (Content content) throws Exception {
        store (content, "online");
    }

    @Override
    public void store (Content content, String env) throws Exception {
        // Body and version must be set, or IllegalArgumentException is thrown.
        Preconditions.checkArgument (content.getBody () != null);
        Preconditions.checkArgument (content.getHeader ().getVersion () != null);
        URIBuilder uriBuilder = getStore ().getURIBuilder ();
        // env is dereferenced here and in the other env overloads, so it must be non-null; any
        // value other than "pre" means online.
        if (env.equals ("pre")) {
            uriBuilder = getStore ().getPreEnvBuilder ();
        }
        Header header = content.getHeader ();
        String history = uriBuilder
                .history (header.getTypeName (), header.getVersion (), header.getKeys ());
        // Write-once: an existing version keeps its stored body even if the new body differs.
        if (!getStore ().exists (history)) {
            getStore ().write (history, content.getBody ());
        }
    }

    @Override
    public void copyToLatest (Header header) throws Exception {
        copyToLatest (header, "online");
    }

    @Override
    public void copyToLatest (Header header, String env) throws Exception {
        URIBuilder uriBuilder = getStore ().getURIBuilder ();
        if (env.equals ("pre")) {
            uriBuilder = getStore ().getPreEnvBuilder ();
        }
        String lastest = uriBuilder.lastest (header.getTypeName (), header.getKeys ());
        String history = uriBuilder
                .history (header.getTypeName (), header.getVersion (), header.getKeys ());
        // The version must have been stored before it can become latest.
        if (!getStore ().exists (history)) {
            throw new RuntimeException (history + " not exists");
        }
        getStore ().copy (history, lastest);
    }

    @Override
    public boolean exists (Header header) throws Exception {
        return exists (header, "online");
    }

    @Override
    public boolean exists (Header header, String env) throws Exception {
        URIBuilder uriBuilder = getStore ().getURIBuilder ();
        if (env.equals ("pre")) {
            uriBuilder = getStore ().getPreEnvBuilder ();
        }
        String history = uriBuilder
                .history (header.getTypeName (), header.getVersion (), header.getKeys ());
        return getStore ().exists (history);
    }

    @Override
    public String get (Header header) throws Exception {
        return get (header, "online");
    }

    @Override
    public String get (Header header, String env) throws Exception {
        URIBuilder uriBuilder = getStore ().getURIBuilder ();
        if (env.equals ("pre")) {
            uriBuilder = getStore ().getPreEnvBuilder ();
        }
        String history = uriBuilder
                .history (header.getTypeName (), header.getVersion (), header.getKeys ());
        // A missing version yields an empty string rather than null or an exception.
        if (getStore ().exists (history)) {
            String res = getStore ().read (history);
            // Only one trailing newline is removed, so "a\n\n" becomes "a\n"; getLatest returns
            // the body without this trimming.
            if (res.endsWith ("\n")) {
                res = res.substring (0, res.length () - 1);
            }
            return res;
        }
        return "";
    }

    @Override
    public String getLatest (Header header) throws Exception {
        return getLatest (header, "online");
    }

    @Override
    public String getLatest (Header header, String env) throws Exception {
        URIBuilder uriBuilder = getStore ().getURIBuilder ();
        if (env.equals ("pre")) {
            uriBuilder = getStore ().getPreEnvBuilder ();
        }
        String lastest = uriBuilder.lastest (header.getTypeName (), header.getKeys ());
        if (getStore ().exists (lastest)) {
            return getStore ().read (lastest);
        }
        return "";
    }

    /**
     * Uses the same write-once rule as store, then copies to latest unconditionally, so
     * republishing an existing version still moves latest to it. The time taken by each of the two
     * steps is logged.
     */
    private ContentChangedEvent preparedModifiedEvent (Content content, String env) throws Exception {
        Preconditions.checkArgument (content.getBody () != null);
        URIBuilder uriBuilder = getStore ().getURIBuilder ();
        if (env.equals ("pre")) {
            uriBuilder = getStore ().getPreEnvBuilder ();
        }
        Header header = content.getHeader ();
        String history = uriBuilder
                .history (header.getTypeName (), header.getVersion (), header.getKeys ());
        long startTime = System.currentTimeMillis ();
        if (!getStore ().exists (history)) {
            getStore ().write (history, content.getBody ());
        }
        long historyTime = System.currentTimeMillis ();
        log.info ("zk write history time cost:: " + (historyTime - startTime) + "ms");

        String lastest = uriBuilder.lastest (header.getTypeName (), header.getKeys ());
        getStore ().copy (history, lastest);
        long copyTime = System.currentTimeMillis ();
        log.info ("zk copy history to latest time cost:: " + (copyTime - historyTime) + "ms");

        ContentChangedEvent event = new ContentChangedEvent ();
        // Subscribers receive both the latest path and the body it now holds, so they need not read
        // the store.
        event.setKey (Keys.marshal (header.getKeys ()));
        event.setUri (lastest);
        event.setEventType (EventType.MODIFIED);
        event.setTypeName (header.getTypeName ());
        // Latest is read back instead of using content.getBody(), so if the version already
        // existed with a different body, subscribers receive the stored one.
        event.setContent (getStore ().read (lastest));
        return event;
    }

    private ContentChangedEvent preparedDeletedEvent (Header header, String env) throws Exception {
        URIBuilder uriBuilder = getStore ().getURIBuilder ();
        if (env.equals ("pre")) {
            uriBuilder = getStore ().getPreEnvBuilder ();
        }
        // The event carries no uri and an empty content.
        String uri = uriBuilder.lastest (header.getTypeName (), header.getKeys ());
        // Because deletion comes before the notice, a failed notify still leaves the entry
        // removed.
        getStore ().delete (uri);
        ContentChangedEvent event = new ContentChangedEvent ();
        event.setKey (Keys.marshal (header.getKeys ()));
        event.setEventType (EventType.DELETED);
        event.setTypeName (header.getTypeName ());
        event.setContent ("");
        return event;
    }

    @Override
    public PubResult publish (Set<String> roles, Content content, long timeMillis, String env) {
        // Errors from storing or building the event become a failed PubResult carrying the
        // message, and notify errors are caught in the private publish, so this method does not
        // throw.
        try {
            // 获取到通知信息 这里如果获取不到事件信息，也应该返回失败
            ContentChangedEvent event = preparedModifiedEvent (content, env);
            return publish (roles, event, timeMillis);
        } catch (Exception e) {
            log.error ("publish failed, msg: {}", e.getMessage ());
            log.error ("publish failed,", e);
            return new PubResult (false, "发布失败。" + e.getMessage ());
        }
    }

    /**
     * Notifies the nodes whose roles match, using timeMillis both as the cluster timeout and as
     * the wait on the future. It succeeds only when at least one response arrives, every response
     * is successful and each reply's "ret" is true; the first false "ret" stops the loop and its
     * "msg" becomes the error. Example: with three responses, one unsuccessful and two with ret
     * true, successCount is 2, not 3, so the result is "can't get enough response".
     */
    private PubResult publish (Set<String> roles, ContentChangedEvent event, long timeMillis) {
        PubResult pubResult = new PubResult (true, "success");
        NodeSelector nodeSelector =  NodeSelectors.roleSelector (roles);
        try {
            // The event goes out as JSON under its type name, which is the key subscribers
            // register their handlers on.
            String notifyMsg = JSONObject.toJSONString (event);
            CompletableFuture<List<NoticeResponse>> completableFuture = getCluster ().notify (nodeSelector,
                    event.getTypeName (), notifyMsg, timeMillis);
            List<NoticeResponse> noticeResponses = completableFuture.get (timeMillis, TimeUnit.MILLISECONDS);
            if (null == noticeResponses || noticeResponses.size () == 0) {
                return new PubResult (false, "can't find any target service nodes");
            }
            int successCount = 0;
            for (NoticeResponse noticeResponse : noticeResponses) {
                if (noticeResponse.isSuccess ()) {
                    String data = noticeResponse.getData ();
                    JSONObject retJson = JSONObject.parseObject (data);
                    // A reply without "ret" unboxes a null Boolean and throws
                    // NullPointerException, and data that is not JSON also fails; both end in the
                    // catch as a failed result.
                    boolean ret = retJson.getBoolean ("ret");
                    if (!ret) {
                        pubResult.setSuccess (false);
                        pubResult.setErrorMsg (retJson.getString ("msg"));
                        return pubResult;
                    }
                    successCount++;
                }
            }
            if (successCount != noticeResponses.size ()) {
                pubResult = new PubResult (false, "can't get enough response");
                return pubResult;
            }
        } catch (Exception e) {
            // A timeout, an interruption or a failed future also lands here as a failed result
            // with the exception message.
            log.error ("notify node failed, ", e);
            pubResult = new PubResult (false, e.getMessage ());
        }
        return pubResult;
    }

}
