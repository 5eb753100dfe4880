package com.ibm.pdq.runtime.generator;

/**
 * Base of the parameter handlers that the generator writes into an implementation class.
 */
public abstract class BaseParameterHandler implements ParameterHandler {
}
