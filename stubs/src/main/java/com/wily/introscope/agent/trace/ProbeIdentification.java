package com.wily.introscope.agent.trace;

/** Stand-in for the agent's class of this name: the agent supplies the real one at run time. */
public class ProbeIdentification {
  private final String metricName;

  public ProbeIdentification(String metricName) {
    this.metricName = metricName;
  }

  public String getMetricName() {
    return metricName;
  }
}
