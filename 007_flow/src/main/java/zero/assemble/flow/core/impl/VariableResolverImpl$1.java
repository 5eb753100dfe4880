package zero.assemble.flow.core.impl;

/*synthetic*/ class VariableResolverImpl$1 {
}
