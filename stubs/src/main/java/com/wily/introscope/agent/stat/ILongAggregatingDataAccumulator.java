package com.wily.introscope.agent.stat;

/** Stand-in for the agent's class of this name: the agent supplies the real one at run time. */
public interface ILongAggregatingDataAccumulator {
  void ILongAggregatingDataAccumulator_recordDataPoint(long value);
}
