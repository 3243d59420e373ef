/*
 * Formats router metric names. It puts the route id into the name and then passes the name through
 * the gateway node clamp, which reports nodes past the clamp under the default node.
 */
package com.ca.apm.agent.extension.scg;

import com.ca.apm.agent.extension.scg.utils.Utils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.IModuleFeedbackChannel;

public class RouterFormatter implements INameFormatter {

  public static final IModuleFeedbackChannel log = Utils.getLogger();
  final IAgent agent;

  public RouterFormatter(IAgent agent){
    this.agent = agent;
  }

  @Override
  public String INameFormatter_format(String componentName, InvocationData invocationData) {
    String methodName = "INameFormatter_format";
    if (log.isDebugEnabled()) {
      log.debug("RouterFormatter"+methodName+"start");
    }
    try {
      if (componentName != null) {

        componentName = Utils.replaceUrlRouteId(componentName, invocationData, agent);

        componentName = GatewayClampConfiguration.buildNodeMetricClampValidation(componentName, invocationData);
      }
    } catch (Exception e) {
      // Failures are only logged, and the name is returned as far as it was rewritten. A null name
      // skips both steps and is returned as null.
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
