// Stand-in for the Snail billing SDK, which is not here: the account the game said is playing.
package com.snailbilling.data;

public final class AccountManager {
    private static String currentAccount;

    private AccountManager() {
    }

    public static String getCurrentAccount() {
        return currentAccount;
    }

    public static void setCurrentAccount(String account) {
        currentAccount = account;
    }
}
