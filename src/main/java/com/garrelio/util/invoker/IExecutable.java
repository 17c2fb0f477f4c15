package com.garrelio.util.invoker;

/**
* Represents an executable statement, which strictly speaking means an instance 
* which supports the "execute" method that can take a list of arguments and 
* return an object. 
* 
*/
public interface IExecutable {
	/**
	* Execute the statement
	* 
	* @param args Represents any arguments passed in to the statement
	*/
	public Object execute(Object[] args) throws Throwable;
}
