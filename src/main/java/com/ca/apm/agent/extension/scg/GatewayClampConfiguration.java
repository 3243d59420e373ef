/*
 * Limits how many distinct node names get their own metrics; the node name is the third
 * pipe-separated segment of a metric name. Names past the limit are reported under a default node.
 * The limit comes from a hot configuration property whose setter updates the static clampValue,
 * and init registers that property and takes the agent's guaranteed counter on first use. Admitted
 * nodes are kept in a shared concurrent map, and the counter tracks how many have been admitted,
 * so checkNodeClamp reserves a slot before a new node is put in the map.
 */
package com.ca.apm.agent.extension.scg;

import com.ca.apm.agent.extension.scg.utils.Utils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.properties.hot.IntegerConfigurationProperty;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class GatewayClampConfiguration {
  public static final IModuleFeedbackChannel log = Utils.getLogger();

  public static final String GATEWAY_ROUTE_CLAMP_HOT_PROPERTY_KEY =
    "introscope.agent.gateway.route.clamp";
  public static final int GATEWAY_ROUTE_CLAMP_HOT_PROPERTY_DEFAULT_VALUE = 5;
  public static final String METRIC_SPLITTER = "\\|";
  public static final String DEFAULT = "default";
  /**
   * Only the keys are read; the stored value is always an empty string.
   */
  private static final ConcurrentMap<String, String> nodesMap = new ConcurrentHashMap<String, String>();
  private static IAgent fAgent;
  private static boolean initialized = false;
  /**
   * Holds 0 until setClampValue is first called.
   */
  private static int clampValue;
  private static IGuaranteedCounter fNodeCounter;

  private GatewayClampConfiguration() {
  }

  public static int getClampValue() {
    return clampValue;
  }

  public static void setClampValue(int clampValue) {
    GatewayClampConfiguration.clampValue = clampValue;
  }

  /**
   * fAgent is refreshed on every call, but the counter lookup and property registration happen
   * only on the first call.
   */
  public static void init() {
    fAgent = Utils.getAgent();
    if (!initialized) {
      fNodeCounter = fAgent.IAgent_getGuaranteedCounter();
      initialize();
      initialized = true;
    }
  }

  private static void initialize() {
    ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();
    IntegerConfigurationProperty gatewayClampProperty =
      new IntegerConfigurationProperty(

        GATEWAY_ROUTE_CLAMP_HOT_PROPERTY_KEY,
        GATEWAY_ROUTE_CLAMP_HOT_PROPERTY_DEFAULT_VALUE,
        "Metric clamp for number of urls",
        "",
        true,
        true,
        fAgent.IAgent_getModuleFeedback(),
        fAgent.IAgent_getModule(),
        fAgent.IAgent_getStringLocalizer()) {

        /**
         * @see com.wily.util.properties.hot.IntegerConfigurationProperty#set(java.lang.Object)
         */
        @Override
        public void set(Object newValue) {
          // Each change of the property replaces the clamp that checkNodeClamp reads.
          setClampValue(((Integer) newValue).intValue());

        }
      };

    configManager.add(gatewayClampProperty, true);
  }

  public static String buildNodeMetricClampValidation(String componentName, InvocationData invocationData) {
    // METRIC_SPLITTER is a regex that matches a literal pipe, so 'Frontends|Apps|orders|URLs'
    // gives four segments with the node name 'orders'.
    String[] metricDetails = componentName.split(METRIC_SPLITTER);
    //There should be a node name in the expected format, if not the original agent considers it as default and thus
    //Clamp validation does not have to be done
    if (metricDetails.length >= 3) {
      String nodeName = metricDetails[2];
      // A node admitted earlier keeps its name and does not touch the counter.
      if (nodesMap.containsKey(nodeName)) {
        return componentName;
      }
      if (!checkNodeClamp()) {
        // The unclamped name is kept on the invocation under 'Actual Path' before it is rewritten.
        invocationData.put("Actual Path", componentName);
        // Only the node segment is renamed, even where its name also appears in other segments.
        int nodeStart = metricDetails[0].length() + metricDetails[1].length() + 2;
        // With 'Frontends|Apps|orders|URLs', nodeStart is 9 + 4 + 2 = 15, which gives
        // 'Frontends|Apps|default|URLs'.
        componentName = componentName.substring(0, nodeStart) + DEFAULT + componentName.substring(nodeStart + nodeName.length());
      } else {
        String previous = nodesMap.putIfAbsent(nodeName, "");
        // Another thread added the same node after the containsKey check, so the slot reserved in
        // checkNodeClamp is given back and each node is counted once.
        if (previous != null) {
          fNodeCounter.prev();
        }
      }
    }
    return componentName;
  }


  /**
   * Reserves a counter slot for a new node and returns whether the node may be admitted; a
   * negative clamp turns the limit off. A count equal to clampValue logs the warning and still
   * admits that node. A higher count releases the reserved slot and returns false, so the caller
   * renames the node to default.
   */
  private static boolean checkNodeClamp() {
    init();
    if (getClampValue() >= 0) {
      int operationCount = fNodeCounter.next();
      if (operationCount >= clampValue) {
        if (operationCount == clampValue) {
          log.warn("Gateway node metric clamp of " + clampValue + " reached, metrics for new routes " +
            "will not be created. All new routes will be reported under default node. If you wish to increase " +
            "the clamp value, change the property -" + GATEWAY_ROUTE_CLAMP_HOT_PROPERTY_KEY);
          return true;
        }

        fNodeCounter.prev();
        return false;
      }
    }

    return true;
  }


}
