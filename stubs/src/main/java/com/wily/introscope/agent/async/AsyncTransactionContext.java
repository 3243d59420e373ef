package com.wily.introscope.agent.async;

/** Stand-in for the agent's class of this name: the agent supplies the real one at run time. */
public class AsyncTransactionContext {

  /** A component of the transaction, such as its frontend. */
  public static class AsyncComponentInvocation {
    public String componentName;
    public String transactionId;

    public AsyncComponentInvocation(String componentName, String transactionId) {
      this.componentName = componentName;
      this.transactionId = transactionId;
    }
  }
}
