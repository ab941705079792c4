package com.belvivio.teltape.util;

import com.belvivio.teltape.openudid.DeviceIdHelper;

/**
 * Builds hex-free request tokens by hashing the salt concatenated with the given values; order of
 * appended values changes the result.
 */
public class TokenBuilder {
    private static String secretPrefix = "YOUR_TOKEN_SALT";
    private static String checksum = "YOUR_CHECKSUM";

    public static String buildToken(String... params) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(secretPrefix);
        // Params are appended with no separator, so "ab"+"c" and "a"+"bc" hash the same.
        for (String param : params){
            buffer.append(param);
        }
        return HashHelper.hash(buffer.toString());
    }

    // Hashes the salt, timestamp, user id (when set) and device id, followed by any extra params.
    public static String buildToken(int userId, Long timestamp, String... params){
        String deviceId = DeviceIdHelper.getDeviceId();
        StringBuffer buffer = new StringBuffer();
        // A userId of zero or less leaves the user id out of the hashed string.
        if(userId > 0){
            buffer.append(secretPrefix+timestamp+userId+deviceId);
        }else{
            buffer.append(secretPrefix+timestamp+deviceId);
        }
        for (String param : params){
            buffer.append(param);
        }
        return HashHelper.hash(buffer.toString());
    }

    // Hashes the checksum, timestamp and price; the server sends the same value with an order.
    public static String buildMoneyToken(String timestamp, String price) {
        return HashHelper.hash(checksum + timestamp + price);
    }
}
