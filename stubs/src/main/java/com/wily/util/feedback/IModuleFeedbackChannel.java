package com.wily.util.feedback;

/** Stand-in for the agent's class of this name: the agent supplies the real one at run time. */
public interface IModuleFeedbackChannel {
  boolean isDebugEnabled();

  void debug(String message);

  void debug(String message, Throwable throwable);

  void warn(String message);

  void error(String message);
}
