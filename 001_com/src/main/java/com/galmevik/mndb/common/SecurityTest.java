/*
 * Unit tests for the Security helper, covering a hex round trip, fixed-vector encryption and
 * decryption in ECB and CBC modes, and a user-bound password round trip. Each encryption case runs
 * through test_encrypt and each decryption case through test_decrypt. All of them share one
 * 32-byte key, and both helpers turn any thrown exception into a plain failed assertion.
 */
package com.galmevik.mndb.common;

import java.util.Arrays;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class SecurityTest {

    @Test
    void testHex() {
        String[] testStrings = {"5e50f405ace6cbdf17379f4b9f2b0c9f4144c5e380ea0b9298cb02ebd8ffe511", "ae00b1", "0123d2"};

        for (int i = 0; i < testStrings.length; i++) {
            String hex = testStrings[i];
            byte[] bytes = Security.hexToBytes(hex);
            String hex2 = Security.bytesToHex(bytes);
            // The comparison is exact, so the round trip passes only if bytesToHex emits lowercase
            // digits of the same length, because every input here is lowercase with an even
            // length.
            Assertions.assertEquals(hex2, hex);
        }
    }

    public static void test_encrypt(String aText, byte[] aKey, Security.Mode aMode, byte[] aTarget) {
        try {
            // The IV is taken from the last 16 bytes of the expected output, so each target must
            // be at least 16 bytes long, and encrypt must reproduce those bytes exactly for the
            // arrays to match.
            byte[] iv = Arrays.copyOfRange(aTarget, aTarget.length - 16, aTarget.length);

            byte[] encrypted = Security.encrypt(aText, aKey, iv, aMode);
            Assertions.assertArrayEquals(aTarget, encrypted);
        } catch (Exception ex) {
            // Any exception fails the test here without its message or stack trace being reported.
            Assertions.assertTrue(false);
        }
    }

    public static void test_decrypt(byte[] aText, byte[] aKey, Security.Mode aMode, String aTarget) {
        try {
            // No IV is passed, so decrypt must work from the ciphertext, key and mode alone.
            String decrypted = Security.decrypt(aText, aKey, aMode);
            Assertions.assertEquals(aTarget, decrypted);
        } catch (Exception ex) {
            Assertions.assertTrue(false);
        }
    }

    @Test
    void testEncrypt() {

        byte[] key = Security.hexToBytes("5e50f405ace6cbdf17379f4b9f2b0c9f4144c5e380ea0b9298cb02ebd8ffe511");
        byte[] target = Security.hexToBytes("4c5f88cdbf1d48c08c9772ee3a8960dd0b5454adfd7a4c5a9d6044c0be4b6912");
        // A 3-character text gives a 32-byte target here, while the 16-character text below gives
        // 48 bytes.
        test_encrypt("abc",key, Security.Mode.ECB, target);

        target = Security.hexToBytes("bd4ecd066b5356df9b109379f047bdef0804cb76750f6384c9ed6a7d52319743a3db6ff9891845fab7ba70ca72fa16a4");
        test_encrypt("abc abc abc abc1",key, Security.Mode.ECB, target);

        target = Security.hexToBytes("f293c26af2bb617ff094702e62ce3cc73acd32455515408ea733e0ac06dab9ac");
        test_encrypt("abc",key, Security.Mode.CBC, target);

        target = Security.hexToBytes("647d7c1aace26f3dbbfd6f4faf84970e8cf5b9e4bc2efc7756535694dbfe41da3acd32455515408ea733e0ac06dab9ac");
        test_encrypt("abc abc abc abc1",key, Security.Mode.CBC, target);
    }

    @Test
    void testDecrypt() {

        byte[] key = Security.hexToBytes("5e50f405ace6cbdf17379f4b9f2b0c9f4144c5e380ea0b9298cb02ebd8ffe511");

        byte[] text = Security.hexToBytes("4c5f88cdbf1d48c08c9772ee3a8960dd0b5454adfd7a4c5a9d6044c0be4b6952");
        test_decrypt(text,key, Security.Mode.ECB, "abc");

        text = Security.hexToBytes("bd4ecd066b5356df9b109379f047bdef0804cb76750f6384c9ed6a7d52319743a3db6ff9891845fab7ba70ca72fa16a4");
        test_decrypt(text,key, Security.Mode.ECB, "abc abc abc abc1");

        text = Security.hexToBytes("f293c26af2bb617ff094702e62ce3cc73acd32455515408ea733e0ac06dab9ac");
        test_decrypt(text,key, Security.Mode.CBC, "abc");

        text = Security.hexToBytes("647d7c1aace26f3dbbfd6f4faf84970e8cf5b9e4bc2efc7756535694dbfe41da3acd32455515408ea733e0ac06dab9ac");
        test_decrypt(text,key, Security.Mode.CBC, "abc abc abc abc1");
    }

    @Test
    void testEncryptDecryptPW() {

        String user = "Test";
        String pw = "database";
        // encryptPW returns a String, and decrypting it with the same user name must give back the
        // original password.
        String encrypted = Security.encryptPW(user,pw);
        String decrypted = Security.decryptPW(user,encrypted);
        Assertions.assertEquals(pw,decrypted);

    }
}
