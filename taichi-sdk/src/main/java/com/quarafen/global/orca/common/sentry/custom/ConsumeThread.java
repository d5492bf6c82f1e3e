/*
 * Runs a repeating task on a caller-supplied scheduler that, each second, calls Consume on every
 * collector in the content's collector map and then on the default collector held by
 * CommonResource. start and stop are synchronized and share the turnOn flag and the scheduled
 * future, so the task is scheduled at most once until stopped. If either constructor argument is
 * null, the content and scheduler are left unset, so start needs both to have been given.
 */
package com.quarafen.global.orca.common.sentry.custom;

import com.quarafen.global.orca.common.sentry.collector.CollectorContent;
import com.quarafen.global.orca.common.sentry.collector.impl.BaseCollector;
import com.quarafen.global.orca.common.sentry.util.CommonResource;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumeThread {
	private static final Logger logger = LoggerFactory.getLogger(ConsumeThread.class);
	private ScheduledExecutorService runService=null;
	private boolean turnOn=false;
	private CollectorContent content;
	private String appName;
	private ScheduledFuture<?>  future=null;
	public ConsumeThread(String appName,CollectorContent content,ScheduledExecutorService runService) {
		this.appName=appName;
		if(content==null || runService==null)
		{
			logger.error("Sentry-Client: this content is empty,"
					+ " so create ConsumeThread is failure");
			return;
		}
		this.content=content;
		this.runService=runService;
	}
	public synchronized void start()
	{
		// The flag makes repeated start calls only log, without adding a second schedule.
		if(turnOn==false)
		{
			turnOn=true;
			// The first pass runs at once, then one runs every second.
			future = runService.scheduleAtFixedRate(new CollectThread(),
									0,1,TimeUnit.SECONDS);
		}
		logger.info("Sentry-Client: add task to ConsumeThread");
	}
	
	public synchronized void stop()
	{
		if(turnOn==true)
		{
			turnOn=false;
			if(future!=null){
				// Passing true interrupts a pass that is running at the moment of cancellation.
				future.cancel(true);
				future=null;
			}
			logger.info("Sentry-Client: ConsumeThread close ");
		}
	}
	class CollectThread implements Runnable{

		@Override
		public void run() {
			// A scheduled task that throws is never run again by scheduleAtFixedRate, so catching
			// here ends only this pass and keeps the once-a-second schedule alive.
			try{
				Map<String,BaseCollector> collectors=content.getCollectorMap();
				if(collectors!=null && !collectors.isEmpty())
					for(Map.Entry<String,BaseCollector> col :collectors.entrySet())
					{
							col.getValue().Consume();
					}
				
				// The default collector is drained on every pass, even when the map is null or
				// empty.
				CommonResource.getInstance().getDefaultCollector().Consume();
			
			}catch(Exception e){
				logger.error("ConsumeThread exception,reason is "+e.getMessage());

			}
		}
		
	}
	
	
}
