/*
 * Holds echo, which returns its argument unchanged.
 */
package com.company.plugins.helloworld;

public class HelloWorld {

    public String echo(String value) {
        return value;
    }
}
