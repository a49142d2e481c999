/*
 * An empty abstract class with no fields, methods or constructors of its own.
 */
package com.kb.common;

public abstract class CommonBase 
{
	
}
