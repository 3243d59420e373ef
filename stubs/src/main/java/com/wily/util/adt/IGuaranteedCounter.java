package com.wily.util.adt;

/** Stand-in for the agent's class of this name: the agent supplies the real one at run time. */
public interface IGuaranteedCounter {
  /** Counts one more and returns the new value; the first call returns 1. */
  int next();

  /** Undoes one next(). */
  int prev();
}
