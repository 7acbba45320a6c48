/*
 * Groups the small callback types the SDK's classes accept, so lambdas can be passed for them;
 * comm.Http reports through HttpCallback and AppConfig.CheckVersion through AppConfigCallback.
 */
package com.meltafen;

/**
 * The callback interfaces of the SDK.
 */
public class GMInterface {

    public interface AppConfigCallback {
        void OnSuccess();
        void OnError();
    }

    public interface HttpCallback {
        /**
         * success is true only for HTTP 200; result is the body that was read, or "" when nothing
         * could be read.
         */
        void Result(boolean success, String result);
    }

    public interface LoginCallback {
        void onSuccess(String userId, String userSign, EnumDT.ENUserType userType);
    }

    public interface OnForcedUpdateListener {
        void run(boolean isUpdate);
    }

    public interface OnShareListener {
        void run(boolean isFinish);
    }

    public interface PayCallback {
        void onSuccess(String order);
        void onError(String msg);
    }

    public interface PrivacyCallback {
        void Agree();
    }

    public interface onResult {
        void onSuccess(int code, Object msg);
        void onError(int code, String msg);
    }

    public interface MainThreadCallback {
        void run();
    }

    public interface SDKBrowserCallback {
        void onClose();
    }

    public interface WelcomeCallback {
        void onAction(String type);
    }
}
