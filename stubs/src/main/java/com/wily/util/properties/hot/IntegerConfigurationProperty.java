package com.wily.util.properties.hot;

import com.wily.util.StringLocalizer;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

/**
 * Stand-in for the agent's class of this name: the agent supplies the real one at run time.
 * An integer agent property; the ConfigurationManager hands each value to set.
 */
public class IntegerConfigurationProperty {
  private final String key;
  private final int defaultValue;

  public IntegerConfigurationProperty(String key, int defaultValue, String description, String group,
      boolean hot, boolean visible, IModuleFeedbackChannel feedback, Module module, StringLocalizer localizer) {
    this.key = key;
    this.defaultValue = defaultValue;
  }

  public String getKey() {
    return key;
  }

  public int getDefaultValue() {
    return defaultValue;
  }

  /** Receives the property's value, an Integer; subclasses apply it. */
  public void set(Object newValue) {
  }
}
