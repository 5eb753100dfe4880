package com.ibm.pdq.runtime.generator;

/**
 * The parameter handler of generated and XML-described statements: the same contract as
 * com.ibm.pdq.runtime.handlers.ParameterHandler.
 */
public interface ParameterHandler extends com.ibm.pdq.runtime.handlers.ParameterHandler {
}
