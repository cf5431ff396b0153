/*
 * Groups string functions such as LENGTH and SPLIT under OP without adding any behaviour.
 */
package com.telvinia.afengine.executor.expr;

abstract class OPFunction extends OP {
    public OPFunction() {
    }
}
