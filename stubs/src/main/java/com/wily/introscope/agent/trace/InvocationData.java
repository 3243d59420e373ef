package com.wily.introscope.agent.trace;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the agent's class of this name: the agent supplies the real one at run time.
 * One traced call: its object, its parameters and the cache of the transaction it belongs to,
 * which the host shares between the calls of one request.
 */
public class InvocationData {
  private final Object invocationObject;
  private final Object[] parameters;
  private final Map<String, Object> transaction;
  private final Map<String, Object> values = new HashMap<>();
  private IInvocationDataParameterCallback parameterCallback;
  private Throwable thrownException;

  public InvocationData(Object invocationObject, Object[] parameters, Map<String, Object> transaction) {
    this.invocationObject = invocationObject;
    this.parameters = parameters;
    this.transaction = transaction;
  }

  public Object get(String key) {
    return values.get(key);
  }

  public void put(String key, Object value) {
    values.put(key, value);
  }

  public Object getInvocationObject() {
    return invocationObject;
  }

  public Object getInvocationParameterAsObject(int index) {
    return parameters[index];
  }

  public long getWallClockFinishTime() {
    return System.currentTimeMillis();
  }

  public Map<String, Object> getTransaction() {
    return transaction;
  }

  public void setParameterCallback(IInvocationDataParameterCallback callback) {
    this.parameterCallback = callback;
  }

  /** The host's side: the trace's component parameters, as the callback adds them. */
  public Map<String, Object> collectParameters() {
    Map<String, Object> map = new LinkedHashMap<>();
    if (parameterCallback != null) {
      parameterCallback.IInvocationDataParameterCallback_addParameters(this, map);
    }
    return map;
  }

  public void IParameterizedMethodTracer_setThrownException(Throwable thrown) {
    this.thrownException = thrown;
  }

  public Throwable getThrownException() {
    return thrownException;
  }
}
