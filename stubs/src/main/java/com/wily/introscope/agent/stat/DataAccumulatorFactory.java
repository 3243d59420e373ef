package com.wily.introscope.agent.stat;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Stand-in for the agent's class of this name: the agent supplies the real one at run time.
 * Keeps every metric by name, where the host reads them back.
 */
public class DataAccumulatorFactory {
  private final Map<String, Object> metrics = new ConcurrentSkipListMap<>();

  /** The same accumulator for the same name. */
  public ILongAggregatingDataAccumulator safeGetLongAverageDataAccumulator(String name) {
    return (ILongAggregatingDataAccumulator) metrics.computeIfAbsent(name, n -> new LongAverage());
  }

  public void safeGetStringConstantDataAccumulator(String name, String value) {
    metrics.put(name, value);
  }

  /** The host's side: every metric recorded, sorted by name. */
  public Map<String, Object> getMetrics() {
    return metrics;
  }

  public static class LongAverage implements ILongAggregatingDataAccumulator {
    private long count;
    private long total;

    public synchronized void ILongAggregatingDataAccumulator_recordDataPoint(long value) {
      count++;
      total += value;
    }

    public synchronized long getCount() {
      return count;
    }

    public synchronized long getAverage() {
      return count == 0 ? 0 : total / count;
    }

    @Override
    public String toString() {
      return "average " + getAverage() + " over " + getCount();
    }
  }
}
