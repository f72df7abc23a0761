// Stand-in for the decoder of the app's hidden strings. It decodes nothing: it always throws,
// so every caller's own catch gives "" (the hidden values stay hidden).
package service;

public class AESHelper {
    public static String decrypt(String seed, String encrypted) throws Exception {
        throw new Exception("the app's hidden strings are not decoded here");
    }
}
