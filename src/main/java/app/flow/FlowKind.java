/*
 * Names the two kinds of flow: a scenario or a chain.
 */
package app.flow;

public enum FlowKind {
    SCENARIO,
    CHAIN
}
