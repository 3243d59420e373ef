package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the agent's class of this name: the agent supplies the real one at run time.
 * Gives each trace a new transaction trace id and records its "Average Response Time (ms)".
 */
public class BlamePointTracer extends ASingleInstanceTracerFactoryHC {
  private static final String START_NANOS = "BlamePointTracer.startNanos";
  private final ThreadLocal<ComponentTracer> componentTracer = new ThreadLocal<>();

  public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sample) {
    super(agent, parameters, probe, sample);
  }

  /** The trace this thread last started. */
  public ComponentTracer getComponentTracer() {
    return componentTracer.get();
  }

  @Override
  public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
    componentTracer.set(new ComponentTracer(UUID.randomUUID().toString()));
    invocationData.put(START_NANOS, System.nanoTime());
  }

  @Override
  public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
    long elapsedMillis = (System.nanoTime() - (Long) invocationData.get(START_NANOS)) / 1_000_000;
    getAgent().IAgent_getDataAccumulatorFactory()
        .safeGetLongAverageDataAccumulator(getComponentName(invocationData) + ":Average Response Time (ms)")
        .ILongAggregatingDataAccumulator_recordDataPoint(elapsedMillis);
  }

  @Override
  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return ReentrancyLevel.kNone;
  }

  @Override
  public boolean ITracerFactory_isShutoff() {
    return false;
  }

  public static class ComponentTracer {
    private final CrossProcessDataCache crossProcessDataCache = new CrossProcessDataCache();

    ComponentTracer(String txnTraceId) {
      crossProcessDataCache.paramsOut.put("TxnTraceId", txnTraceId);
    }

    public CrossProcessDataCache getCrossProcessDataCache() {
      return crossProcessDataCache;
    }
  }

  /** The parameters a trace hands on to the processes it calls. */
  public static class CrossProcessDataCache {
    private final Map<String, String> paramsOut = new HashMap<>();

    public String getStringParamOut(String key) {
      return paramsOut.get(key);
    }
  }
}
