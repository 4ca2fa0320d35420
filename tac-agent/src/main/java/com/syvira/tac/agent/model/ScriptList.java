package com.syvira.tac.agent.model;

/**
 * Element type of the run's script list (TestRunExecutionData); it carries no data yet.
 */
public class ScriptList {
}
