package com.garrelio.util.invoker;

/**
 * This exception is thrown when an invoke request is invalid.
 */
public class InvalidRequestException extends Exception {}
