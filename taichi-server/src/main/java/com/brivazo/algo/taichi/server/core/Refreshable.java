/*
 * Serves as the base for Spring beans that mirror published contents grouped by type name. On
 * startup, afterPropertiesSet creates a PublishSub and, for each watched type in array order,
 * registers this bean as its listener, reads the current contents and passes them to initialize.
 * Later change events arrive at contentChanged, which dispatches them to onDelete or onModify. Any
 * Throwable raised there is logged with its stack trace and turned into a failed InvokeRet, so the
 * listener never throws to the publisher.
 */
package com.brivazo.algo.taichi.server.core;

import com.google.common.base.Throwables;
import com.brivazo.algo.taichi.common.domain.InvokeRet;
import com.brivazo.algo.taichi.publish.biz.ContentListener;
import com.brivazo.algo.taichi.publish.biz.PublishSub;
import com.brivazo.algo.taichi.publish.domain.ContentChangedEvent;
import com.brivazo.algo.taichi.server.config.TaichiServerProperty;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public abstract class Refreshable implements InitializingBean, ContentListener {
	private static final Logger log = LoggerFactory.getLogger(Refreshable.class);

	private PublishSub publishSub;

	protected abstract String[] watchedTypeNames();

	protected abstract void initialize(String typeName, Map<String, String> items);

	protected abstract InvokeRet onModify(String typeName, String key, String config) throws Exception;

	protected abstract InvokeRet onDelete(String typeName, String key, String config) throws Exception;

	@Override
	public void afterPropertiesSet() throws Exception {
		// Read first: loading TaichiServerProperty sets the TAICHI_CLUSTER_NODE_ROLES that PublishSub joins with.
		String dataEnv = TaichiServerProperty.PUBLISH_DATA_ENV;
		publishSub = new PublishSub();

		for(String typeName : watchedTypeNames()){
			publishSub.addContentListerner(typeName, this);
			Map<String, String> items = this.getPublishSub().getContents(dataEnv, typeName);
			log.info("start init {}", typeName);
			// Types are initialized one after another, so a subclass can rely on an earlier type
			// being loaded before a later one.
			initialize(typeName, items);
			log.info("init {} finish", typeName);
		}
	}

	@Override
	public InvokeRet contentChanged(ContentChangedEvent event) {
		try {
			// Event types other than DELETED and MODIFIED get a failed result naming the type.
			switch (event.getEventType()) {
				case DELETED:
					return onDelete(event.getTypeName(), event.getKey(), event.getContent());
				case MODIFIED:
					return onModify(event.getTypeName(), event.getKey(), event.getContent());
				default:
					return new InvokeRet(false, "unknow event type " + event.getEventType().name());
			}
		} catch (Throwable e) {
			log.error("{}@{} {} failed, content:\n{}\n{}",
					event.getTypeName(), event.getKey(), event.getEventType(), event.getContent(), Throwables.getStackTraceAsString(e));
			return new InvokeRet(false, e.getMessage());
		}
	}

	public PublishSub getPublishSub() {
		return publishSub;
	}
}
