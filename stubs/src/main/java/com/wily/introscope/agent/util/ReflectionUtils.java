package com.wily.introscope.agent.util;

import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Stand-in for the agent's class of this name: the agent supplies the real one at run time. */
public final class ReflectionUtils {
  private ReflectionUtils() {
  }

  /** Calls the no-argument method of that name on the object's class or a superclass. */
  public static Object invokeMethodOnObject(Object target, String methodName, boolean allowNonPublic,
      IModuleFeedbackChannel log) throws IllegalAccessException, InvocationTargetException, ReflectionLookupException {
    for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
      for (Method method : type.getDeclaredMethods()) {
        if (method.getName().equals(methodName) && method.getParameterCount() == 0
            && (allowNonPublic || Modifier.isPublic(method.getModifiers()))) {
          if (allowNonPublic) {
            method.trySetAccessible();
          }
          return method.invoke(target);
        }
      }
    }
    throw new ReflectionLookupException("no method " + methodName + "() on " + target.getClass().getName());
  }

  /** Calls the public method of exactly that signature. */
  public static Object invokeMethodOnObject(Object target, String methodName, Class<?>[] parameterTypes,
      Object[] arguments) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    return target.getClass().getMethod(methodName, parameterTypes).invoke(target, arguments);
  }

  /** Reads a field declared by that class, private ones too. */
  public static Object getFieldValueOfObject(Class<?> type, Object target, String fieldName)
      throws NoSuchFieldException, IllegalAccessException {
    Field field = type.getDeclaredField(fieldName);
    field.setAccessible(true);
    return field.get(target);
  }
}
