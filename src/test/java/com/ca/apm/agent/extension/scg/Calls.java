package com.ca.apm.agent.extension.scg;

import com.ca.apm.agent.extension.scg.example.GatewayExample;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** What the agent hands the extension in the tests: tracers from the directives, calls on real exchanges. */
final class Calls {
  private Calls() {
  }

  /** A new tracer of the directives file for that traced method. */
  static ASingleInstanceTracerFactoryHC tracer(String method) throws Exception {
    return GatewayExample.loadDirectives().get(method);
  }

  /** A request whose exchange holds a real route of that id, or no route when it is null. */
  static MockServerWebExchange exchange(String routeId) {
    MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/"));
    if (routeId != null) {
      exchange.getAttributes().put(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR, GatewayExample.route(routeId, "/"));
    }
    return exchange;
  }

  /** One traced call, in a transaction of its own. */
  static InvocationData call(Object target, Object... parameters) {
    return new InvocationData(target, parameters, new ConcurrentHashMap<>());
  }

  static Map<String, Object> metrics() throws Exception {
    return AgentShim.getAgent().IAgent_getDataAccumulatorFactory().getMetrics();
  }
}
