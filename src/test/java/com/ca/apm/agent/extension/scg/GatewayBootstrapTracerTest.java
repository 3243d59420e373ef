/*
 * Checks that route discovery time is measured per exchange from the start time the lookup tracer
 * stores, and that the dispatch tracer stays off until a lookup has run. The agent, its metrics
 * and the lookup's flag last for the JVM's life, so both checks expect no earlier test in the same
 * JVM to have run a lookup or recorded a metric.
 */
package com.ca.apm.agent.extension.scg;

import static com.ca.apm.agent.extension.scg.Calls.call;
import static com.ca.apm.agent.extension.scg.Calls.exchange;
import static com.ca.apm.agent.extension.scg.Calls.metrics;
import static com.ca.apm.agent.extension.scg.Calls.tracer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.agent.extension.scg.example.GatewayExample;
import com.wily.introscope.agent.stat.DataAccumulatorFactory.LongAverage;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import org.junit.jupiter.api.Test;

class GatewayBootstrapTracerTest {

  @Test
  void routeDiscoveryTimeRunsFromTheRouteLookup() throws Exception {
    ASingleInstanceTracerFactoryHC lookup = tracer(GatewayExample.LOOKUP);
    ASingleInstanceTracerFactoryHC dispatch = tracer(GatewayExample.DISPATCH);
    InvocationData request = call(null, exchange("users"));
    // Nothing shown resets the static flag the lookup tracer sets, so this holds only in a JVM
    // where no lookup has started yet.
    assertTrue(dispatch.ITracerFactory_isShutoff(), "off until the gateway's route lookup has run");

    lookup.ITracer_startTrace(0, request);
    assertFalse(dispatch.ITracerFactory_isShutoff());
    dispatch.ITracer_startTrace(0, request);
    LongAverage discovery = (LongAverage) metrics().get("Spring Cloud Gateway|Routes|users:Route Discovery Time (ms)");
    assertEquals(1, discovery.getCount());
    // An elapsed time from the stored start stays small, while one measured from 0 would be the
    // whole epoch time in milliseconds.
    assertTrue(discovery.getAverage() >= 0 && discovery.getAverage() < 1000, "measured from the lookup, not from 0");
    dispatch.ITracer_startTrace(0, call(null, exchange("users")));
    assertEquals(1, discovery.getCount(), "no start time stored for this exchange, so nothing is recorded");

    // The lookup still stores a start time here, but the exchange has no route id to name a metric
    // by, so the test expects the metric count to stay at one.
    InvocationData noRoute = call(null, exchange(null));
    lookup.ITracer_startTrace(0, noRoute);
    dispatch.ITracer_startTrace(0, noRoute);
    assertEquals(1, metrics().size());
  }
}
