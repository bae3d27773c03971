/*
 * Reads an Alipay authorization result map. resultStatus is copied as it is, and the result string
 * is split on "&" into key=value pairs, of which only result_code and auth_code are kept; a later
 * duplicate key overwrites an earlier one.
 */
package com.pelrovel.towerdefense;

import android.text.TextUtils;

import java.util.Map;

/**
 * 支付宝授权结果；result 为以 & 连接的 key=value，取 result_code 与 auth_code。
 */
public class AuthResult
{
    private String resultStatus;
    private String resultCode;
    private String authCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets)
    {
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        // With no result text, resultCode and authCode stay null and only resultStatus is set.
        if (TextUtils.isEmpty(result)) {
            return;
        }
        for (String pair : result.split("&")) {
            // Splitting at the first '=' keeps any later '=' in the value, so auth_code=a=b gives
            // a=b; a pair with no '=' is skipped.
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            // 去掉值两端的引号
            if (removeBrackets && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            if (key.equals("result_code")) {
                resultCode = value;
            } else if (key.equals("auth_code")) {
                authCode = value;
            }
        }
    }

    public String getResultStatus()
    {
        return resultStatus;
    }

    public String getResultCode()
    {
        return resultCode;
    }

    public String getAuthCode()
    {
        return authCode;
    }
}
