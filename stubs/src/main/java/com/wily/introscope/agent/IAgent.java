package com.wily.introscope.agent;

import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.StringLocalizer;
import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.hot.ConfigurationManager;

/** Stand-in for the agent's class of this name: the agent supplies the real one at run time. */
public interface IAgent {
  DataAccumulatorFactory IAgent_getDataAccumulatorFactory();

  ConfigurationManager IAgent_getConfigurationManager();

  IModuleFeedbackChannel IAgent_getModuleFeedback();

  Module IAgent_getModule();

  StringLocalizer IAgent_getStringLocalizer();

  /** A new counter on each call. */
  IGuaranteedCounter IAgent_getGuaranteedCounter();
}
