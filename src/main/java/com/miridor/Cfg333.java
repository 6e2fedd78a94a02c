/*
 * Holds one package-private string constant, K, and nothing else.
 */
package com.miridor;

final class Cfg333 {
    static final String K = "YOUR_KEY_HERE";

    private Cfg333() {}
}
