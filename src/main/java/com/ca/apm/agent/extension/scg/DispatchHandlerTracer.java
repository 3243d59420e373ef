package com.ca.apm.agent.extension.scg;

import com.ca.apm.agent.extension.scg.utils.Utils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.stat.ILongAggregatingDataAccumulator;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

/**
 * Records a "Route Discovery Time (ms)" average per flow path. A value is recorded only when a
 * route id resolves, the attributes map holds the start time and a component name is available.
 */
public class DispatchHandlerTracer extends ASingleInstanceTracerFactoryHC {
  public static final IModuleFeedbackChannel log = Utils.getLogger();

  /**
   * Constructor
   */
  public DispatchHandlerTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probId, Object sampleTracedObj) {
    super(agent, parameters, probId, sampleTracedObj);
  }

  @Override
  protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {

  }

  @Override
  public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {

  }

  /**
   * All the work happens at trace start. The finish side does nothing, so every data point comes
   * from this method.
   */
  @Override
  public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
    Map attributesMap = null;
    String routeId = Utils.getRouteIdFromLocal(invocationData, getAgent());

    if(routeId != null){
      if (log.isDebugEnabled()) {
        log.debug("routerId matched is " + routeId);
      }
      /** get end time from agent, start time is set as attribute  in
       * probe and compute the time difference here **/
      long finishTime = invocationData.getWallClockFinishTime();
        attributesMap = (Map) Utils.getAttributesMap(invocationData);
      // Without the attributes map or its start time there is nothing to compare against, so
      // nothing is recorded.
      if(attributesMap == null || attributesMap.get(Utils.START_TIME_KEY) == null){
        return;
      }
        // This unboxing cast needs the attribute to be stored as a Long. Any other boxed type
        // throws ClassCastException.
        long startTime = (long) attributesMap.get(Utils.START_TIME_KEY);
        long diff =  finishTime - startTime;
        if (log.isDebugEnabled()) {
          log.debug("diff time"+diff);
        }
        DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
        String flowPath = getComponentName(invocationData);
        // A null component name gives no metric name, so the measured time is dropped.
        if(flowPath!=null){
          ILongAggregatingDataAccumulator discoveryTimeAccumulator =
            factory.safeGetLongAverageDataAccumulator(flowPath + Utils.METRIC_SEPARATOR + Utils.ROUTE_DISCOVERY_TIME_MS);
          discoveryTimeAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(diff);

        }
    }else{
      if (log.isDebugEnabled()) {
        log.debug("route not matched");
      }
    }
  }

  @Override
  public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {

  }

  @Override
  public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
  }

  @Override
  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return ReentrancyLevel.kNone;
  }

  @Override
  public boolean ITracerFactory_isShutoff() {
    // Off unless the gateway bootstrap has detected an SCG environment.
    return !GatewayBootstrapTracer.isSCGEnv();
  }
}
