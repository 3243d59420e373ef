package com.wily.introscope.agent.trace;

/** Stand-in for the agent's class of this name: the agent supplies the real one at run time. */
public interface INameFormatter {
  String INameFormatter_format(String componentName, InvocationData invocationData);
}
