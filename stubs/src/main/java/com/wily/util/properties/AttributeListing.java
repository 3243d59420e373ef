package com.wily.util.properties;

import java.util.HashMap;

/** Stand-in for the agent's class of this name: a tracer's parameters from the directives, by name. */
public class AttributeListing extends HashMap<String, String> {
}
