package com.wily.util.feedback;

/**
 * Stand-in for the agent's class of this name: the agent supplies the real one at run time.
 * Prefixes each line with the module's name.
 */
public class DelegatingFeedbackChannel implements IModuleFeedbackChannel {
  private final IModuleFeedbackChannel channel;
  private final String prefix;

  public DelegatingFeedbackChannel(IModuleFeedbackChannel channel, Module module) {
    this.channel = channel;
    this.prefix = "[" + module.getName() + "] ";
  }

  public boolean isDebugEnabled() {
    return channel.isDebugEnabled();
  }

  public void debug(String message) {
    channel.debug(prefix + message);
  }

  public void debug(String message, Throwable throwable) {
    channel.debug(prefix + message, throwable);
  }

  public void warn(String message) {
    channel.warn(prefix + message);
  }

  public void error(String message) {
    channel.error(prefix + message);
  }
}
