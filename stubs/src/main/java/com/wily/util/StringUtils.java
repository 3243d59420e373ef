package com.wily.util;

/** Stand-in for the agent's class of this name: the agent supplies the real one at run time. */
public final class StringUtils {
  private StringUtils() {
  }

  /** Replaces every literal occurrence of oldText. */
  public static String replace(String text, String oldText, String newText) {
    return text.replace(oldText, newText);
  }
}
