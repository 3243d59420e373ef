package com.wily.util.properties.hot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the agent's class of this name: the agent supplies the real one at run time.
 * Agent properties come from the system properties of the same key.
 */
public class ConfigurationManager {
  private final Map<String, IntegerConfigurationProperty> properties = new ConcurrentHashMap<>();

  /** Registers the property and, when applyNow, sets its value: the system property, else its default. */
  public void add(IntegerConfigurationProperty property, boolean applyNow) {
    properties.put(property.getKey(), property);
    if (applyNow) {
      property.set(Integer.getInteger(property.getKey(), property.getDefaultValue()));
    }
  }

  /** The host's side: a hot update of a registered property while the agent runs. */
  public void update(String key, String value) {
    IntegerConfigurationProperty property = properties.get(key);
    if (property != null) {
      property.set(Integer.valueOf(value.trim()));
    }
  }
}
