// Stand-in for the Alipay SDK's PayTask (stubs/), a billing service that is not rebuilt here.
// Every payment answers unpaid (resultStatus 6001, cancelled) unless a test sets another answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** For tests only: the resultStatus that the next payments answer with. */
    public static void setResultStatusForTest(String status) {
        resultStatus = status;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", resultStatus);
        result.put("result", "");
        result.put("memo", "9000".equals(resultStatus) ? "" : "unpaid");
        return result;
    }
}
