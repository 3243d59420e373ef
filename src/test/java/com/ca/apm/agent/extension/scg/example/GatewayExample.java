/*
 * Drives the extension's tracers around real Spring Cloud Gateway objects with no agent present.
 * loadDirectives turns the directives file into one tracer per traced method; send runs one
 * request through the route lookup, then the dispatch, route and filter calls, starting and
 * finishing each tracer around the real method. All invocation data of one request share a single
 * transaction map, as the agent's transaction cache would.
 */
package com.ca.apm.agent.extension.scg.example;

import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncTransactionContext.AsyncComponentInvocation;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;
import org.springframework.cloud.gateway.config.GlobalCorsProperties;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.filter.OrderedGatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractNameValueGatewayFilterFactory.NameValueConfig;
import org.springframework.cloud.gateway.filter.factory.AddRequestHeaderGatewayFilterFactory;
import org.springframework.cloud.gateway.handler.FilteringWebHandler;
import org.springframework.cloud.gateway.handler.RoutePredicateHandlerMapping;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.web.reactive.DispatcherHandler;
import org.springframework.web.server.ServerWebExchange;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the agent's part: reads the extension's directives file, creates its tracers through the
 * stand-in agent API in stubs/, and calls them around real Spring Cloud Gateway objects, in the
 * order the gateway runs the traced methods. Then prints every metric recorded.
 * Run: mvn -B -q test-compile exec:java [-Dintroscope.agent.gateway.route.clamp=2]
 */
public class GatewayExample {
  /**
   * Keys of the map loadDirectives returns: class and method joined by a dot, as the
   * TraceOneMethodOfClass lines give them.
   */
  public static final String LOOKUP = "org.springframework.cloud.gateway.handler.RoutePredicateHandlerMapping.getHandlerInternal";
  public static final String DISPATCH = "org.springframework.web.reactive.DispatcherHandler.handleRequestWith";
  public static final String ROUTE = "org.springframework.cloud.gateway.handler.FilteringWebHandler.handle";
  public static final String FILTER = "org.springframework.cloud.gateway.filter.OrderedGatewayFilter.filter";

  public static void main(String[] args) throws Exception {
    Map<String, ASingleInstanceTracerFactoryHC> tracers = loadDirectives();
    GatewayHandler handler = new GatewayHandler(List.of(new AuditFilter()));
    // The locator yields three routes, each matching paths that start with its prefix, so /users
    // would also take /usersX.
    RoutePredicateHandlerMapping mapping = new RoutePredicateHandlerMapping(handler,
        () -> Flux.just(route("users", "/users", headerFilter()), route("orders", "/orders"), route("billing", "/billing")),
        new GlobalCorsProperties(), new StandardEnvironment());
    // Each pair is a path and the application name written into that request's frontend component
    // name.
    for (String[] request : new String[][] {{"/users/7", "shop"}, {"/orders/1", "shop"}, {"/billing/2", "admin"}}) {
      InvocationData routeTrace = send(tracers, mapping, handler, request[0], request[1]);
      System.out.println("Route trace parameters of " + request[0] + ": " + routeTrace.collectParameters());
    }
    AgentShim.getAgent().IAgent_getDataAccumulatorFactory().getMetrics()
        .forEach((name, value) -> System.out.println(name + " = " + value));
  }

  /** One tracer per traced method of the directives file, by "class.method". */
  public static Map<String, ASingleInstanceTracerFactoryHC> loadDirectives() throws Exception {
    IAgent agent = AgentShim.getAgent();
    Map<String, String> tracerClasses = new HashMap<>();
    Map<String, AttributeListing> parameters = new HashMap<>();
    Map<String, ASingleInstanceTracerFactoryHC> tracers = new HashMap<>();
    // The file is read from the classpath root; a missing resource gives a null stream, which
    // fails in the reader's constructor.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        GatewayExample.class.getResourceAsStream("/spring-cloud-gateway.pbd"), StandardCharsets.UTF_8))) {
      for (String line; (line = reader.readLine()) != null; ) {
        // At most five words, so the last keeps any spaces; a blank line gives one empty word and,
        // like any unknown directive, falls to the default branch.
        String[] words = line.trim().split("\\s+", 5);
        switch (words[0]) {
          case "SetTracerClassMapping:" -> tracerClasses.put(words[1], words[2]);
          case "SetTracerParameter:" -> parameters.computeIfAbsent(words[1], name -> new AttributeListing()).put(words[2], words[3]);
          // Class mappings and parameters are looked up as this line is read, so they must come
          // earlier: a missing mapping makes Class.forName fail on null, and missing parameters
          // give an empty listing. For class C, method m, tracer T and name "X|Y", this builds T's
          // class with probe name X|Y under key C.m. Each call makes new instances, and a repeated
          // key keeps the last.
          case "TraceOneMethodOfClass:" -> tracers.put(words[1] + "." + words[2], (ASingleInstanceTracerFactoryHC)
              Class.forName(tracerClasses.get(words[3]))
                  .getConstructor(IAgent.class, AttributeListing.class, ProbeIdentification.class, Object.class)
                  .newInstance(agent, parameters.getOrDefault(words[3], new AttributeListing()),
                      new ProbeIdentification(words[4].replace("\"", "")), null));
          default -> { }
        }
      }
    }
    return tracers;
  }

  public static Route route(String id, String pathPrefix, GatewayFilter... filters) {
    return Route.async().id(id).uri("http://localhost:8080")
        .predicate(exchange -> exchange.getRequest().getPath().value().startsWith(pathPrefix)).filters(filters).build();
  }

  /** A route filter from a gateway filter factory, ordered as the gateway's route locator does. */
  public static GatewayFilter headerFilter() {
    NameValueConfig header = new NameValueConfig().setName("X-Traced").setValue("yes");
    // Order 1 places it after AuditFilter, order 0, once the gateway sorts a route's combined
    // filters.
    return new OrderedGatewayFilter(new AddRequestHeaderGatewayFilterFactory().apply(header), 1);
  }

  /** Sends one request through the gateway's objects; returns the route trace's invocation data. */
  static InvocationData send(Map<String, ASingleInstanceTracerFactoryHC> tracers, RoutePredicateHandlerMapping mapping,
      GatewayHandler handler, String path, String application) {
    MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get(path));
    // One map per request stands for the transaction cache that every invocation data below
    // shares.
    Map<String, Object> transaction = new ConcurrentHashMap<>();
    InvocationData lookup = new InvocationData(mapping, new Object[] {exchange}, transaction);
    // As the agent's frontend tracer would have done for the incoming request.
    AsyncVirtualStack.putAsyncFrontendInfoToTransactionCache(lookup,
        new AsyncComponentInvocation("Frontends|Apps|" + application + "|URLs|Default", "frontend-txn-" + path));
    // The real lookup sets the route attribute that the route trace reads later; its tracer starts
    // first, so the start time it stores comes before the dispatch.
    trace(tracers.get(LOOKUP), lookup, () -> mapping.getHandler(exchange).block());
    InvocationData routeTrace = new InvocationData(handler, new Object[] {exchange}, transaction);
    // The route trace runs inside the dispatch trace, so the dispatch tracer starts first and
    // finishes last.
    trace(tracers.get(DISPATCH), new InvocationData(new DispatcherHandler(), new Object[] {exchange, handler}, transaction),
        () -> trace(tracers.get(ROUTE), routeTrace, () -> {
          // Throws if the lookup matched no route; every path main sends matches one.
          Route route = exchange.getRequiredAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
          // A chain that ends at once, so each filter runs alone and the loop, not the chain,
          // moves on to the next.
          GatewayFilterChain end = done -> Mono.empty();
          for (GatewayFilter filter : handler.getCombinedFilters(route)) {
            InvocationData filterCall = new InvocationData(filter, new Object[] {exchange, end}, transaction);
            // Only OrderedGatewayFilter instances get the filter tracer; with a null tracer the
            // call runs untraced.
            trace(filter instanceof OrderedGatewayFilter ? tracers.get(FILTER) : null, filterCall,
                () -> filter.filter(exchange, end).block());
          }
        }));
    return routeTrace;
  }

  private static void trace(ASingleInstanceTracerFactoryHC tracer, InvocationData data, Runnable method) {
    // Shutoff is read once before the call, so a tracer that turns on during it is neither started
    // nor finished; if the method throws, finishTrace is skipped.
    boolean traced = tracer != null && !tracer.ITracerFactory_isShutoff();
    if (traced) {
      tracer.ITracer_startTrace(0, data);
    }
    method.run();
    if (traced) {
      tracer.ITracer_finishTrace(0, data);
    }
  }

  /** The gateway's web handler; the subclass reaches its protected list of a route's filters. */
  public static class GatewayHandler extends FilteringWebHandler {
    public GatewayHandler(List<GlobalFilter> globalFilters) {
      super(globalFilters);
    }

    @Override
    public List<GatewayFilter> getCombinedFilters(Route route) {
      return super.getCombinedFilters(route);
    }
  }

  public static class AuditFilter implements GlobalFilter, Ordered {
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
      return chain.filter(exchange);
    }

    @Override
    public int getOrder() {
      // Order 0 puts this global filter ahead of the route's header filter.
      return 0;
    }
  }
}
