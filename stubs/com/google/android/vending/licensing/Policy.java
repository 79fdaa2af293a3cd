// Stand-in for Google Play's licensing library (not served by any registry): a licensing policy
// and its answers.
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 256;
    int NOT_LICENSED = 561;
    int RETRY = 291;
}
