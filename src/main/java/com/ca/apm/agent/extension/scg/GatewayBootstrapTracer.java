package com.ca.apm.agent.extension.scg;

import com.ca.apm.agent.extension.scg.utils.Utils;
import com.wily.introscope.agent.IAgent;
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
 * Runs on the gateway's route lookup, RoutePredicateHandlerMapping.getHandlerInternal. That class
 * exists only in Spring Cloud Gateway, so its first start marks the SCG environment. Each start
 * stores the start time that DispatchHandlerTracer measures route discovery from.
 */
public class GatewayBootstrapTracer extends ASingleInstanceTracerFactoryHC {
  public static final IModuleFeedbackChannel log = Utils.getLogger();
  private static volatile boolean scgEnv = false;

  /**
   * Constructor
   */
  public GatewayBootstrapTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probId, Object sampleTracedObj) {
    super(agent, parameters, probId, sampleTracedObj);
  }

  /**
   * False until the route lookup has first run.
   */
  public static boolean isSCGEnv() {
    return scgEnv;
  }

  @Override
  protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {

  }

  @Override
  public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {

  }

  @Override
  public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
    scgEnv = true;
    Object attributesMap = Utils.getAttributesMap(invocationData);
    if (attributesMap != null) {
      // Stored as a Long, the type DispatchHandlerTracer casts it to.
      ((Map) attributesMap).put(Utils.START_TIME_KEY, Long.valueOf(System.currentTimeMillis()));
    } else if (log.isDebugEnabled()) {
      log.debug("no exchange attributes to store the start time in");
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
    return false;
  }
}
