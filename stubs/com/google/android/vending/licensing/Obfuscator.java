// Stand-in for Google Play's licensing library (not served by any registry): what obscures the
// stored licence answers.
package com.google.android.vending.licensing;

public interface Obfuscator {
}
