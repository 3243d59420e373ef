package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;

/**
 * Stand-in for the agent's class of this name: the agent supplies the real one at run time.
 * Keeps the frontend and the parameters of a transaction's components in its cache.
 */
public class AsyncVirtualStack {
  private static final String FRONTEND_INFO = "AsyncFrontendInfo";
  private static final AsyncVirtualStack INSTANCE = new AsyncVirtualStack();

  public static AsyncVirtualStack getInstance(IAgent agent) {
    return INSTANCE;
  }

  public static AsyncTransactionContext.AsyncComponentInvocation getAsyncFrontendInfoFromTransactionCache(
      InvocationData data) {
    return (AsyncTransactionContext.AsyncComponentInvocation) data.getTransaction().get(FRONTEND_INFO);
  }

  public static void putAsyncFrontendInfoToTransactionCache(
      InvocationData data, AsyncTransactionContext.AsyncComponentInvocation frontendInfo) {
    data.getTransaction().put(FRONTEND_INFO, frontendInfo);
  }

  public void decorateComponentWithParam(InvocationData data, String key, String value, String componentType) {
    data.getTransaction().put(componentType + "|" + key, value);
  }

  public String getComponentDecoratedWithParam(InvocationData data, String key, String componentType) {
    return (String) data.getTransaction().get(componentType + "|" + key);
  }
}
