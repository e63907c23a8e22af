/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.pr.software.beppegrillo.network;

public class NetworkManagerFactory {
}
