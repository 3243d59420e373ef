package com.wily.util.feedback;

/** Stand-in for the agent's class of this name: the agent supplies the real one at run time. */
public class Module {
  private final String name;

  public Module(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
