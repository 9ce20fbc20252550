package com.jalvedex.core;

/**
 * The social SDK's data whose change DataStateListeners are told of.
 */
public class DataState {
}
