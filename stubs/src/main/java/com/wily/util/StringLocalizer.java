package com.wily.util;

/** Stand-in for the agent's class of this name: the agent supplies the real one at run time. */
public class StringLocalizer {
}
