/*
 * Checks the clamp on how many route ids get a metric name of their own: beyond it a route is
 * named default and its real name is kept under Actual Path, and a hot property change moves the
 * limit at once. The test expects a clamp of five without the property, and it leaves the property
 * at -1 in the agent the JVM shares.
 */
package com.ca.apm.agent.extension.scg;

import static com.ca.apm.agent.extension.scg.Calls.call;
import static com.ca.apm.agent.extension.scg.Calls.exchange;
import static com.ca.apm.agent.extension.scg.Calls.tracer;
import static com.ca.apm.agent.extension.scg.GatewayClampConfiguration.GATEWAY_ROUTE_CLAMP_HOT_PROPERTY_KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.apm.agent.extension.scg.example.GatewayExample;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.hot.ConfigurationManager;
import org.junit.jupiter.api.Test;

class GatewayClampConfigurationTest {
  private static final String ROUTES = "Spring Cloud Gateway|Routes|";

  @Test
  void routesBeyondTheClampAreReportedUnderDefault() throws Exception {
    ASingleInstanceTracerFactoryHC route = tracer(GatewayExample.ROUTE);
    for (String id : new String[] {"r1", "r2", "r3", "r4", "r5"}) {
      assertEquals(ROUTES + id, route.getComponentName(call(null, exchange(id))));
    }
    InvocationData sixth = call(null, exchange("r6"));
    assertEquals(ROUTES + "default", route.getComponentName(sixth));
    assertEquals(ROUTES + "r6", sixth.get("Actual Path"));
    // An id already admitted is not counted again, so it keeps its own name even when the clamp is
    // full.
    assertEquals(ROUTES + "r1", route.getComponentName(call(null, exchange("r1"))), "admitted routes keep their name");

    ConfigurationManager hotProperties = AgentShim.getAgent().IAgent_getConfigurationManager();
    // With room for six, r6 now gets its own name and r7 becomes the one beyond the clamp.
    hotProperties.update(GATEWAY_ROUTE_CLAMP_HOT_PROPERTY_KEY, "6");
    assertEquals(ROUTES + "r6", route.getComponentName(call(null, exchange("r6"))));
    assertEquals(ROUTES + "default", route.getComponentName(call(null, exchange("r7"))));
    hotProperties.update(GATEWAY_ROUTE_CLAMP_HOT_PROPERTY_KEY, "-1");
    assertEquals(ROUTES + "r7", route.getComponentName(call(null, exchange("r7"))), "a negative clamp is no cap");
  }
}
