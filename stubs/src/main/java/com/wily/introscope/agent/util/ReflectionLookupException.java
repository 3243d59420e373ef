package com.wily.introscope.agent.util;

/** Stand-in for the agent's class of this name: the agent supplies the real one at run time. */
public class ReflectionLookupException extends Exception {
  public ReflectionLookupException(String message) {
    super(message);
  }
}
