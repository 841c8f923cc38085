// Stand-in for the core library (com.fpt.ivs.at.core), which no registry serves.
// A keyword parameter type that Gson fills from the step's JSON; no members are called on it.
package com.fpt.ivs.at.core.object;

public class Result {
}
