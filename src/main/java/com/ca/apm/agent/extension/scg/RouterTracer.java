/*
 * Adds to the router's blame-point tracing: after the normal start, the router component gets the
 * transaction trace id, the application name and the route id as parameters. The async frontend
 * entry in the transaction cache is then pointed at the new transaction trace id. The application
 * name is the third pipe-separated segment of the frontend component name read from that cache.
 * Without it, no parameters are added and the cache is left unchanged. The entry's old transaction
 * id is put on the component before it is replaced.
 */
package com.ca.apm.agent.extension.scg;

import com.ca.apm.agent.extension.scg.utils.Utils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public class RouterTracer extends BlamePointTracer {

    public static final String TXN_ID_FOR_SCG_FRONTEND = "txnIdForSCGFrontend";
    public static final IModuleFeedbackChannel log = Utils.getLogger();
    public static final String APPLICATION_KEY = "Application Name";
    /**
     * May be null, in which case updateAsyncFrontendTransactionId does nothing.
     */
    private final AsyncVirtualStack asyncStack;

    /**
     * Constructor
     */
    public RouterTracer(
        IAgent agent, AttributeListing parameters, ProbeIdentification probId, Object sampleTracedObj) {
        super(agent, parameters, probId, sampleTracedObj);
        this.asyncStack = AsyncVirtualStack.getInstance(agent);
    }

    private void updateAsyncFrontendTransactionId(final InvocationData invocationData) {
        if (asyncStack == null) {
            return;
        }

        // Read once at trace start; the callback below reports this captured value rather than
        // reading the cache again later.
        final String txnTraceId = this.getComponentTracer().getCrossProcessDataCache().getStringParamOut("TxnTraceId");
        final String applicationName = getAppName(invocationData);
        if(applicationName == null) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug(applicationName);
        }

        final IAgent agent = getAgent();
        // The trace id and application name come from the values captured above. The route id is
        // looked up only when the callback is invoked.
        invocationData.setParameterCallback(new IInvocationDataParameterCallback() {
            @Override
            public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map map) {
                map.put("TxnTraceId", txnTraceId);
                map.put(APPLICATION_KEY, applicationName);
                String routeId = Utils.getRouteIdFromLocal(invocationData, agent);
                map.put("Spring Router Id",routeId);

            }
        });

        AsyncTransactionContext.AsyncComponentInvocation frontendInfo = AsyncVirtualStack.
            getAsyncFrontendInfoFromTransactionCache(invocationData);
        // Both an existing frontend entry and a trace id are needed; otherwise the cache is left
        // as it is.
        if(frontendInfo != null && txnTraceId != null) {
            // Keep the frontend transaction id as a component parameter,
            // then overwrite the cached frontend info with the new transaction trace id
            asyncStack.decorateComponentWithParam(invocationData, TXN_ID_FOR_SCG_FRONTEND, frontendInfo.transactionId, "Frontend component");
            frontendInfo.transactionId = txnTraceId;
            asyncStack.putAsyncFrontendInfoToTransactionCache(invocationData, frontendInfo);
        }
    }

    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {

    }

    @Override
    public void ITracer_startTrace(int id, InvocationData invocationData){
        if (log.isDebugEnabled()) {
          log.debug("RouterTracer start");
        }
        // The normal blame-point start runs before the parameter callback is set and the cache
        // entry is changed.
        super.ITracer_startTrace(id, invocationData);
        updateAsyncFrontendTransactionId(invocationData);
    }

    /**
     * Returns the node segment, so 'Frontends|Apps|orders|URLs' gives 'orders'. It returns null
     * for a null invocation, for no cached frontend entry, or for a name with fewer than three
     * segments.
     */
    private String getAppName(InvocationData invocationData) {
        String appName = null;
        if (invocationData == null) {
            return null;
        }

        // get component name from the async transaction cache
        String componentName = getComponentNameFromStack(invocationData);
        if (componentName == null) {
            return appName;
        }
        String[] parts = componentName.split(GatewayClampConfiguration.METRIC_SPLITTER);
        if (parts.length >= 3) {
            appName = parts[2];
        }
        return appName;
    }

    /**
     * Returns the component name of the async frontend entry in the transaction cache, or null
     * when there is no entry.
     */
    public String getComponentNameFromStack(InvocationData invocationData) {
        AsyncTransactionContext.AsyncComponentInvocation frontendInfo = AsyncVirtualStack.
            getAsyncFrontendInfoFromTransactionCache(invocationData);
        String name = null;
        if(frontendInfo != null) {
            name =  frontendInfo.componentName;
            if (log.isDebugEnabled()) {
                log.debug("componentName" + name);
            }
        }
        return name;
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        // Never reports itself shut off, so this tracer stays active whatever the environment.
        return false;
    }
}
