// Stand-in for the AppsFlyer SDK's event parameter names (ad attribution service): the names used, as plain strings.
package com.appsflyer;

public class AFInAppEventParameterName {
    public static final String CUSTOMER_USER_ID = "af_customer_user_id";
    public static final String REGSITRATION_METHOD = "af_registration_method";
    public static final String REVENUE = "af_revenue";
    public static final String CONTENT_TYPE = "af_content_type";
    public static final String CONTENT_ID = "af_content_id";
    public static final String ORDER_ID = "af_order_id";
    public static final String CURRENCY = "af_currency";
}
