/*
 * Checks the metric names given to a route, taken from the exchange's route id, and to its
 * filters, named by the global filter's simple class name or by the route filter's factory class
 * name.
 */
package com.ca.apm.agent.extension.scg;

import static com.ca.apm.agent.extension.scg.Calls.call;
import static com.ca.apm.agent.extension.scg.Calls.exchange;
import static com.ca.apm.agent.extension.scg.Calls.tracer;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.apm.agent.extension.scg.example.GatewayExample;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.web.server.ServerWebExchange;

import java.util.List;

class NamingTest {

  @Test
  void routeMetricIsNamedAfterTheRouteId() throws Exception {
    ASingleInstanceTracerFactoryHC route = tracer(GatewayExample.ROUTE);
    assertEquals("Spring Cloud Gateway|Routes|users", route.getComponentName(call(null, exchange("users"))));
    // An exchange with no route falls back to the literal placeholder.
    assertEquals("Spring Cloud Gateway|Routes|{route-id}", route.getComponentName(call(null, exchange(null))));
  }

  @Test
  void filterMetricIsNamedAfterTheGlobalFilterOrItsFactory() throws Exception {
    ASingleInstanceTracerFactoryHC filterTracer = tracer(GatewayExample.FILTER);
    // The gateway sorts the combined list by order, so AuditFilter, order 0, comes before the
    // header filter, order 1, and the indexes below rely on that.
    List<GatewayFilter> filters = new GatewayExample.GatewayHandler(List.of(new GatewayExample.AuditFilter()))
        .getCombinedFilters(GatewayExample.route("users", "/", GatewayExample.headerFilter()));
    ServerWebExchange exchange = exchange("users");
    // Filter names hang under their route's own name.
    String prefix = "Spring Cloud Gateway|Routes|users|Filters|";
    assertEquals(prefix + "AuditFilter", filterTracer.getComponentName(call(filters.get(0), exchange)));
    assertEquals(prefix + "org.springframework.cloud.gateway.filter.factory.AddRequestHeaderGatewayFilterFactory",
        filterTracer.getComponentName(call(filters.get(1), exchange)));
  }
}
