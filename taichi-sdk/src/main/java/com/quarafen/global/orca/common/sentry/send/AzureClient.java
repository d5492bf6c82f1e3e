/*
 * Wraps an Application Insights TelemetryClient whose context is set to a fixed instrumentation
 * key at construction, and forwards each MetricTelemetry given to send to trackMetric. close
 * performs no release step, so the client stays usable after it.
 */
package com.quarafen.global.orca.common.sentry.send;

import com.microsoft.applicationinsights.TelemetryClient;
import com.microsoft.applicationinsights.telemetry.MetricTelemetry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureClient {
	private static final Logger logger = LoggerFactory.getLogger(AzureClient.class);
	private static final String instrumentationKey="YOUR_INSTRUMENTATION_KEY";
	private TelemetryClient client;
	public AzureClient() {
		TelemetryClient telemetryClient=new TelemetryClient();
		telemetryClient.getContext().
			setInstrumentationKey(instrumentationKey);
		this.client=telemetryClient;
		
	}
	
	public void close()
	{
		
	}
	
	
	public void send(MetricTelemetry mt)
	{
		client.trackMetric(mt);
	}
}
