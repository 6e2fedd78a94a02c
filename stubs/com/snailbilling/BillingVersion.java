// Stand-in for the Snail billing SDK, which is not here: the store flavour it runs as.
package com.snailbilling;

public enum BillingVersion {
    GOOGLE
}
