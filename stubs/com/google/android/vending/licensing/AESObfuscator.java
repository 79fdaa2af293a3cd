// Stand-in for Google Play's licensing library (not served by any registry). No licence answer is
// ever stored here, so nothing is obscured.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
