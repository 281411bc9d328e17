package com.ixronix.ul;

/**
 * Device functions whose scan state can be queried.
 */
enum FunctionType {
	/**
	 * IO_Module.getStatus takes one of these, and the base version throws BADDEVICETYPE.
	 */
	AO, AI, DI, DO
}
