package com.wily.introscope.agent.trace;

import java.util.Map;

/** Stand-in for the agent's class of this name: the agent supplies the real one at run time. */
public interface IInvocationDataParameterCallback {
  void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map map);
}
