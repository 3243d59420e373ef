package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.util.properties.AttributeListing;

/**
 * Stand-in for the agent's class of this name: the agent supplies the real one at run time.
 * One tracer per directive; the host calls ITracer_startTrace and ITracer_finishTrace around the
 * traced method.
 */
public abstract class ASingleInstanceTracerFactoryHC {
  private final IAgent agent;
  private final String metricName;
  private final INameFormatter nameFormatter;

  public ASingleInstanceTracerFactoryHC(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
      Object sampleTracedObject) {
    this.agent = agent;
    this.metricName = probe.getMetricName();
    String formatterClass = parameters.get("nameformatter");
    try {
      this.nameFormatter = formatterClass == null ? null
          : (INameFormatter) Class.forName(formatterClass).getConstructor(IAgent.class).newInstance(agent);
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("nameformatter " + formatterClass, e);
    }
  }

  public IAgent getAgent() {
    return agent;
  }

  /** The probe's metric name, through the nameformatter when the directives name one. */
  public String getComponentName(InvocationData invocationData) {
    return nameFormatter == null ? metricName : nameFormatter.INameFormatter_format(metricName, invocationData);
  }

  public abstract void ITracer_startTrace(int tracerIndex, InvocationData invocationData);

  public abstract void ITracer_finishTrace(int tracerIndex, InvocationData invocationData);

  public abstract ReentrancyLevel ITracerFactory_getReentrancyLevel();

  public abstract boolean ITracerFactory_isShutoff();

  protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {
  }

  public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
  }

  public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
  }
}
