/*
 * Runs the example end to end and checks that the users route got exactly its four metrics, each
 * recorded once.
 */
package com.ca.apm.agent.extension.scg.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.stat.DataAccumulatorFactory.LongAverage;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

class GatewayExampleTest {

  @Test
  void directivesWireEachRouteAndFilterMetric() throws Exception {
    GatewayExample.main(new String[0]);
    String users = "Spring Cloud Gateway|Routes|users";
    Map<String, Object> metrics = AgentShim.getAgent().IAgent_getDataAccumulatorFactory().getMetrics();
    // The metrics map is sorted by name, so this list comes out in the order expected below.
    List<String> recorded = metrics.keySet().stream().filter(name -> name.startsWith(users)).toList();
    assertEquals(List.of(
        users + ":Average Response Time (ms)",
        users + ":Route Discovery Time (ms)",
        users + "|Filters|AuditFilter:Average Response Time (ms)",
        users + "|Filters|org.springframework.cloud.gateway.filter.factory.AddRequestHeaderGatewayFilterFactory"
            + ":Average Response Time (ms)"), recorded);
    // A count of one expects no other run in this JVM to have recorded these names in the shared
    // agent.
    recorded.forEach(name -> assertEquals(1, ((LongAverage) metrics.get(name)).getCount(), name));
  }
}
