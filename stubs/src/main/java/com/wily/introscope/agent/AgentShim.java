package com.wily.introscope.agent;

import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.StringLocalizer;
import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.hot.ConfigurationManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the agent's class of this name: the agent supplies the real one at run time.
 * Hands out the one stand-in agent of this JVM. Debug lines show with -Dagent.standin.debug=true.
 */
public final class AgentShim {
  private static final IAgent AGENT = new StandInAgent();

  private AgentShim() {
  }

  public static IAgent getAgent() throws AgentNotAvailableException {
    return AGENT;
  }

  private static final class StandInAgent implements IAgent {
    private final DataAccumulatorFactory dataAccumulatorFactory = new DataAccumulatorFactory();
    private final ConfigurationManager configurationManager = new ConfigurationManager();
    private final Module module = new Module("Agent");
    private final StringLocalizer stringLocalizer = new StringLocalizer();
    private final IModuleFeedbackChannel feedback = new IModuleFeedbackChannel() {
      public boolean isDebugEnabled() {
        return Boolean.getBoolean("agent.standin.debug");
      }

      public void debug(String message) {
        if (isDebugEnabled()) {
          System.err.println("[DEBUG] " + message);
        }
      }

      public void debug(String message, Throwable throwable) {
        debug(message + " " + throwable);
      }

      public void warn(String message) {
        System.err.println("[WARN] " + message);
      }

      public void error(String message) {
        System.err.println("[ERROR] " + message);
      }
    };

    public DataAccumulatorFactory IAgent_getDataAccumulatorFactory() {
      return dataAccumulatorFactory;
    }

    public ConfigurationManager IAgent_getConfigurationManager() {
      return configurationManager;
    }

    public IModuleFeedbackChannel IAgent_getModuleFeedback() {
      return feedback;
    }

    public Module IAgent_getModule() {
      return module;
    }

    public StringLocalizer IAgent_getStringLocalizer() {
      return stringLocalizer;
    }

    public IGuaranteedCounter IAgent_getGuaranteedCounter() {
      AtomicInteger count = new AtomicInteger();
      return new IGuaranteedCounter() {
        public int next() {
          return count.incrementAndGet();
        }

        public int prev() {
          return count.decrementAndGet();
        }
      };
    }
  }
}
