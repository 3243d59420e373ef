/*
 * Checks that the route tracer takes over the frontend's transaction: it adds the new trace id,
 * the application segment of the frontend's name and the route id as parameters, keeps the old
 * transaction id as a decorated parameter of the frontend component, and puts the new id into the
 * frontend info.
 */
package com.ca.apm.agent.extension.scg;

import static com.ca.apm.agent.extension.scg.Calls.call;
import static com.ca.apm.agent.extension.scg.Calls.exchange;
import static com.ca.apm.agent.extension.scg.Calls.tracer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.agent.extension.scg.example.GatewayExample;
import com.wily.introscope.agent.async.AsyncTransactionContext.AsyncComponentInvocation;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import org.junit.jupiter.api.Test;

import java.util.Map;

class RouterTracerTest {

  /**
   * The frontend info goes into the transaction cache before the start, as the agent's frontend
   * tracer would have put it there.
   */
  private static InvocationData startRouteTrace(RouterTracer tracer, AsyncComponentInvocation frontend) {
    InvocationData data = call(null, exchange("users"));
    AsyncVirtualStack.putAsyncFrontendInfoToTransactionCache(data, frontend);
    tracer.ITracer_startTrace(0, data);
    return data;
  }

  @Test
  void routeTraceTakesOverTheFrontendsTransaction() throws Exception {
    RouterTracer tracer = (RouterTracer) tracer(GatewayExample.ROUTE);
    // The application name shop is the third segment of this component name.
    AsyncComponentInvocation frontend = new AsyncComponentInvocation("Frontends|Apps|shop|URLs|Default", "old-txn");
    InvocationData data = startRouteTrace(tracer, frontend);
    String txnTraceId = tracer.getComponentTracer().getCrossProcessDataCache().getStringParamOut("TxnTraceId");

    assertEquals(Map.of("TxnTraceId", txnTraceId, "Application Name", "shop", "Spring Router Id", "users"),
        data.collectParameters());
    assertEquals("old-txn", AsyncVirtualStack.getInstance(tracer.getAgent())
        .getComponentDecoratedWithParam(data, RouterTracer.TXN_ID_FOR_SCG_FRONTEND, "Frontend component"));
    assertEquals(txnTraceId, AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(data).transactionId);
  }

  @Test
  void frontendWithoutAnApplicationSegmentGetsNothing() throws Exception {
    // With only two segments there is no application name, so no parameters are added and the
    // frontend keeps its old transaction id.
    AsyncComponentInvocation frontend = new AsyncComponentInvocation("Frontends|Apps", "old-txn");
    InvocationData data = startRouteTrace((RouterTracer) tracer(GatewayExample.ROUTE), frontend);
    assertTrue(data.collectParameters().isEmpty());
    assertEquals("old-txn", frontend.transactionId);
  }
}
