/*
 * Formats metric names for filter probes. It puts the route id into the name and replaces any
 * {filter-name} placeholder with the filter name taken from the invocation data. It then passes
 * the result through the gateway node clamp, which may rename the node segment to default.
 */
package com.ca.apm.agent.extension.scg;

import com.ca.apm.agent.extension.scg.utils.Utils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

public class FilterFormatter implements INameFormatter {

  public static final IModuleFeedbackChannel log = Utils.getLogger();
  final IAgent agent;

  public FilterFormatter(IAgent agent){
    this.agent = agent;
  }

  @Override
  public String INameFormatter_format(String componentName, InvocationData invocationData) {
    String methodName = "INameFormatter_format";
    if (log.isDebugEnabled()) {
      log.debug("FilterFormatter"+methodName+"start");
    }
    try {
      if (componentName != null) {

        componentName = Utils.replaceUrlRouteId(componentName, invocationData, agent);

        if (componentName.contains("{filter-name}")) {
          String filterName = Utils.getFilterName(invocationData);
          componentName = StringUtils.replace(componentName, "{filter-name}", filterName);
        }
        componentName = GatewayClampConfiguration.buildNodeMetricClampValidation(componentName, invocationData);
      }
    } catch (Exception e) {
      // A failure is only logged. The name returned is whatever the earlier steps produced, so if
      // the clamp step throws, the name still has the route id and filter name filled in.
      log.error(e.getMessage());
      if(log.isDebugEnabled()){
        log.debug(e.getMessage(),e);
      }
    }
    if (log.isDebugEnabled()) {
      log.debug(methodName+"end");
    }
    return componentName;
  }

}
