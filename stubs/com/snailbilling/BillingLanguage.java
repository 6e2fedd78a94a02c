// Stand-in for the Snail billing SDK, which is not here: the languages its pages can show.
package com.snailbilling;

public enum BillingLanguage {
    ENGLISH, KOREAN, THAI, INDONESIAN, CHINESE_TRADITIONAL, CHINESE_SIMPLIFIED, JAPANESE
}
