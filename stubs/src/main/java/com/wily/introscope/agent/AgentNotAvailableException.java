package com.wily.introscope.agent;

/** Stand-in for the agent's class of this name: the agent supplies the real one at run time. */
public class AgentNotAvailableException extends Exception {
}
