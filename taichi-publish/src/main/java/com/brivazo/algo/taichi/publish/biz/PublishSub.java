/*
 * Subscriber side of publishing. It joins the cluster with roles from configuration, defaulting to
 * server, and reads every latest entry of a type in one environment. It also registers a handler
 * per type name that decodes incoming JSON notices into change events, passes each to the listener
 * and returns the listener's result as JSON to the notifying node.
 */
package com.brivazo.algo.taichi.publish.biz;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.cluster.api.domain.NodeInfo;
import com.brivazo.algo.taichi.cluster.api.domain.NoticeHandler;
import com.brivazo.algo.taichi.cluster.api.domain.NoticeRequest;
import com.brivazo.algo.taichi.common.domain.InvokeRet;
import com.brivazo.algo.taichi.publish.domain.ContentChangedEvent;
import com.brivazo.algo.taichi.publish.store.URIBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishSub extends Endpoint implements Client {

    private static final Logger log = LoggerFactory.getLogger (PublishSub.class);
    public PublishSub () {
        super (getNodeRole ());
    }

    /**
     * Same parsing as the admin variant except for the default: an unset role list means server.
     */
    public static Set<String> getNodeRole () {
        String nodeRoles = getNodeRoleFromEnv ();
        if (StringUtils.isEmpty (nodeRoles)) {
            nodeRoles = NODE_ROLE_SERVER;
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
     * 节点角色。 多个角色逗号隔开
     *
     * @return
     */
    protected static String getNodeRoleFromEnv () {
        // Static method that hides Endpoint's identical lookup; getNodeRole above resolves to this
        // one.
        String nodeRoles = System.getenv ("TAICHI_CLUSTER_NODE_ROLES");
        if (StringUtils.isNotEmpty (nodeRoles)) {
            nodeRoles = nodeRoles.trim ();
        }
        if (StringUtils.isEmpty (nodeRoles)) {
            nodeRoles = System.getProperty ("TAICHI_CLUSTER_NODE_ROLES");
        }
        if (StringUtils.isNotEmpty (nodeRoles)) {
            nodeRoles = nodeRoles.trim ();
        }
        return nodeRoles;
    }

    @Override
    public Map<String, String> getContents (String env, String typeName) throws Exception {
        URIBuilder uriBuilder = getStore ().getURIBuilder ();
        // Unlike the admin side, a null env is accepted here and means online.
        if("pre".equals(env)){
            uriBuilder = getStore ().getPreEnvBuilder ();
        }
        String lastest = uriBuilder.lastest (typeName);
        Map<String, String> result = new HashMap<> ();
        // Each child name under the type's latest path becomes a map key, with its value read from
        // the latest path plus "/" plus that name; a null or empty child list yields an empty map.
        List<String> keys = getStore ().list (lastest);
        log.info ("getContents typeName#{} path#{} keys.size#{}",typeName,lastest,null==keys ? 0:keys.size ());
        if (keys == null || keys.isEmpty ()) {
            return result;
        }
        for (String key : keys) {
            result.put (key, getStore ().read (lastest + "/" + key));
        }
        return result;
    }

    @Override
    public void addContentListerner (String typeName, ContentListener contentListener) {
        /**
         * pub cluster type and listener mapping
         */
        getCluster ().registerNoticeHandler (typeName,new NoticeHandler (){
            @Override
            public String handle (NodeInfo triggerNode, NoticeRequest noticeRequest) throws Exception {
                //TODO 需要做安全检查，或者请求类型检查
                ContentChangedEvent event = JSON.parseObject (noticeRequest.getContent (),
                        ContentChangedEvent.class);
                // The listener's InvokeRet is serialized as the reply, which the admin side parses
                // for "ret" and "msg".
                InvokeRet ret = contentListener.contentChanged (event);
                return JSONObject.toJSONString (ret);
            }
        });

    }
}
