/*
 * Decrypts a token with a private key built from the given key string, then splits the plaintext
 * into fields.
 */
package com.solronor.util;

public class TokenUtil {

    public static String[] decryptToken(String privateKey, String token){
        // Any failure while building the key or decrypting leaves this empty array, so callers
        // must check its length.
        String[] tokenArray = new String[0];
        try{
            String tokenStr =  RsaUtils.decrypt(token, RsaUtils.getPrivateKey(privateKey));
            tokenArray = tokenStr.split("_");
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return tokenArray;
    }

    public static String[] decryptThirdToken(String privateKey, String token){
        String[] tokenArray = new String[0];
        try{
            String tokenStr =  RsaUtils.decrypt(token, RsaUtils.getPrivateKey(privateKey));
            // Fields are separated by '@' here, not '_'; failures return the empty array without
            // printing anything.
            tokenArray = tokenStr.split("@");
        }
        catch (Exception e){
        }
        return tokenArray;
    }

}
