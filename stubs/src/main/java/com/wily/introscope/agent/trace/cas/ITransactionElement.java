package com.wily.introscope.agent.trace.cas;

/** Stand-in for the agent's class of this name: the agent supplies the real one at run time. */
public interface ITransactionElement {
}
